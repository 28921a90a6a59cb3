/*
 * Holds a request as raw bytes plus a response-type string, and implements Parcelable so that
 * commands can be written to and rebuilt from an Android Parcel.
 */
package com.bribevia.zlogbook.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

public class BluetoothCommand implements Parcelable {
    /**
     * The byte-array constructor stores the caller's array itself, so later changes to that array
     * show up in the command.
     */
    public final byte[] request;
    public final String responseType;
    public static final Parcelable.Creator<BluetoothCommand> CREATOR = new Parcelable.Creator<BluetoothCommand>() {
        @Override
        public BluetoothCommand createFromParcel(Parcel source) {
            return new BluetoothCommand(source);
        }

        @Override
        public BluetoothCommand[] newArray(int size) {
            return new BluetoothCommand[size];
        }
    };

    public BluetoothCommand(final String request, final String response) {
        // String requests are encoded as UTF-8, so "é" becomes two bytes.
        this(request.getBytes(StandardCharsets.UTF_8), response);
    }

    public BluetoothCommand(final byte[] request, final String response) {
        this.request = request;
        this.responseType = response;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor reads the fields in this same order, and changing one order
        // without the other breaks the rebuilt command.
        dest.writeByteArray(this.request);
        dest.writeString(this.responseType);
    }

    private BluetoothCommand(Parcel parcel) {
        byte[] aux = parcel.createByteArray();
        // createByteArray returns null when a null array was written, so such a command reads back
        // with an empty request instead.
        if (aux == null) {
            aux = new byte[0];
        }
        this.request = aux;
        this.responseType = parcel.readString();
    }
}
