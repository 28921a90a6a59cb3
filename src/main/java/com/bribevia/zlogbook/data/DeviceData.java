/*
 * Holds one paired device as an immutable, parcelable value: its MAC address, a display name and
 * an optional password, all taken from a BluetoothDeviceData plus the caller. writeToParcel writes
 * mac, displayName and password in that order, and the private Parcel constructor reads them back
 * in the same order, so the two must always change together. equals compares all three fields by
 * value, and a null in a field matches only null.
 */
package com.bribevia.zlogbook.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

import java.util.Objects;

public class DeviceData implements Parcelable {
    private final String           displayName;
    private final String           mac;
    private final String           password;

    public DeviceData(@NonNull BluetoothDeviceData deviceData) {
        // The password is left null for devices built this way.
        this(deviceData, null);
    }
    public DeviceData(@NonNull BluetoothDeviceData deviceData, @Nullable String password) {
        this.mac = deviceData.getAddress();
        // The display name comes from the source's `isn` field, while the MAC comes from
        // getAddress().
        this.displayName = deviceData.isn;
        this.password = password;
    }
    /**
     * The read order must match writeToParcel: mac, then displayName, then password.
     */
    private DeviceData(@NonNull Parcel in) {
        mac = in.readString();
        displayName = in.readString();
        password = in.readString();
    }
    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof DeviceData)) return false;

        DeviceData deviceData = (DeviceData) obj;
        return Objects.equals(mac, deviceData.mac) &&
               Objects.equals(displayName, deviceData.displayName) &&
               Objects.equals(password, deviceData.password);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public String getDisplayName() {
        return displayName;
    }
    public String getMac() {
        return mac;
    }
    public String getPassword() {
        return password;
    }
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(displayName);
        dest.writeString(password);
    }

    /**
     * Android calls this to rebuild instances from a Parcel. It goes through the private
     * constructor, so all three fields come back exactly as written.
     */
    public static final Creator<DeviceData> CREATOR = new Creator<DeviceData>() {
        @NonNull
        @Override
        public DeviceData createFromParcel(Parcel in) {
            return new DeviceData(in);
        }
        @Override
        public DeviceData[] newArray(int size) {
            return new DeviceData[size];
        }
    };
}
