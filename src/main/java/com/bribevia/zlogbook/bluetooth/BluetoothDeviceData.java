/*
 * Turns a scanned Bluetooth device, and optionally its manufacturer advertising bytes, into a
 * snapshot of device state, and answers questions about that snapshot, such as whether it counts
 * as connected or expired and which firmware and map resources apply. Instances come only from the
 * private Builder, through fromAdvertising (hex-encodes the bytes, then checks a marker, the
 * length and a CRC through BluetoothMessageBuilder) or fromDevice (name only). The constructor
 * stamps lastSeenTime, disconnect refreshes it, and isExpired measures against it. Equality and
 * hashing use the Bluetooth address.
 */
package com.bribevia.zlogbook.bluetooth;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BluetoothDeviceData implements Serializable {
    // Age limit for isExpired: an entry that is not connected and was last seen more than 60 000
    // ms ago counts as expired.
    private static final long MAX_AGE_IN_MILLIS = 60 * 1000;

    // Names listed here get expected version 17 from getExpectedVersion whatever their prefix.
    private static final Set<String> sardisatBuoys = new HashSet<>();
    static {sardisatBuoys.add("DMS006685");}

    // Set only when an advertisement passed the CRC check, and null otherwise. When present,
    // isConnected and isLoggedIn use the version and password checks instead of the connected
    // flag. BluetoothDeviceManager.add compares it to decide whether to replace a stored entry.
    public final String rawAdvertisingString;

    // Needs 16 hex digits (8 bytes) followed by a fixed 3-byte marker and then any hex digits.
    // find() may match anywhere in the string.
    private final static Pattern ZUNISOS_PATTERN = Pattern.compile("[0-9A-F]{16}424F58[0-9A-F]*");

    // Low 7 bits of advertising byte 16, or 0 when no advertisement was parsed.
    public int deviceVersion;

    public final BluetoothDevice device;
    // Taken from the device name. Both factories build only after checking that the name is
    // non-null, so isType, getDeviceType and toString can rely on it.
    public final String isn;
    // Changed only by connect and disconnect. While true, isExpired never reports expiry.
    private boolean connected;

    public int mapArea;
    public int mapVersion;
    public boolean isAckEnabled;
    public boolean isFlashEnabled;
    public boolean isEmergencySosEnabled;
    public final boolean hasMessages;
    // Two-bit level from 0 to 3, taken from bits 8–9 of the flag word.
    public int batteryStatus;

    // Private because the accessor also reports true for old firmware versions.
    private boolean isLogBookEnabled;
    public final boolean isBuoyShuttingDown;
    public boolean isLightsEnabled;
    public final boolean exitedEez;
    public boolean isBreakdownSosEnabled;
    public boolean isAttackSosEnabled;
    public final boolean isNextToEez;
    // Unsigned big-endian value of advertising bytes 28 and 29.
    public int availableMessages;

    /**
     * Last message sent, as read from the advertising data; -1 when not available.
     */
    public int lastMessageSent;
    /**
     * elapsed realtime in milliseconds for the last time this Bluetooth device was seen.
     */
    public long lastSeenTime;
    /** elapsed realtime in milliseconds for the last time this Bluetooth device was disconnected */
    public long lastDisconnection;

    // Copies every builder field, then stamps lastSeenTime with the monotonic elapsed-realtime
    // clock, so each new snapshot starts its expiry window fresh.
    private BluetoothDeviceData(Builder builder) {
        rawAdvertisingString = builder.rawAdvertisingString;
        deviceVersion = builder.deviceVersion;

        device = builder.device;
        isn = builder.isn;
        connected = builder.connected;

        mapArea = builder.mapArea;
        mapVersion = builder.mapVersion;
        isAckEnabled = builder.isAckEnabled;
        isFlashEnabled = builder.isFlashEnabled;
        isEmergencySosEnabled = builder.isEmergencySosEnabled;
        hasMessages = builder.hasMessages;
        batteryStatus = builder.batteryStatus;
        isLogBookEnabled = builder.isLogBookEnabled;
        isBuoyShuttingDown = builder.isBuoyShuttingDown;
        isLightsEnabled = builder.isLightsEnabled;
        exitedEez = builder.exitedEez;
        isBreakdownSosEnabled = builder.isBreakdownSosEnabled;
        isAttackSosEnabled = builder.isAttackSosEnabled;
        isNextToEez = builder.isNextToEez;
        availableMessages = builder.availableMessages;
        lastMessageSent = builder.lastMessageSent;
        lastSeenTime = SystemClock.elapsedRealtime();
    }

    // Returns empty when BLUETOOTH_CONNECT is missing, when the name does not match, or when a
    // payload containing the marker fails the size, length or CRC checks. A matching name without
    // the marker still yields a bare entry with no raw string and connected false.
    public static Optional<BluetoothDeviceData> fromAdvertising(Context context, BluetoothDevice device, byte[] manufacturerData) {
        // On Android 12 and later, BluetoothDevice.getName requires BLUETOOTH_CONNECT, so the scan
        // result is dropped when that permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            return Optional.empty();
        final String name = device.getName();
        // Accepts a three-letter prefix followed by exactly six digits, for example "BTK000123",
        // or any name starting with "NINA-B1-".
        if(name != null &&
                (name.matches("^(SOS|BTK|DMS|dms)[0-9]{6}$") || device.getName().startsWith("NINA-B1-"))) {
            Log.d("BDD_PARSE_0", name);
            // Each byte becomes two hex characters, so characters 2k and 2k+1 hold byte k.
            String content = BluetoothMessageBuilder.byteArrayToHexString(manufacturerData);
            final Matcher matcher = ZUNISOS_PATTERN.matcher(content);
            if(!matcher.find()) {
                return Optional.of(new BluetoothDeviceData(new Builder()
                        .setDevice(device)
                        .setIsn(device.getName())
                        .setIsConnected(false)
                ));
            } else {
                Log.d("BDD_PARSE_1", name);
                // At least 30 bytes are required because the builder chain below reads indices up
                // to 29.
                if (content.isEmpty() || manufacturerData.length < 30) {
                    return Optional.empty();
                }
                Log.d("BDD_PARSE_2",
                        name + " - " +
                        content.length() + " < " +
                        "16 + " + Integer.parseInt(content.substring(14, 16), 16) * 2 + " - " +
                                content);
                // Characters 14–15 are byte 7, a length L. The check needs L ≥ 1 and enough
                // characters for bytes 8 through 7+L. Without it, the substrings below could throw
                // StringIndexOutOfBoundsException. Example: L = 0x16 = 22 needs at least 60
                // characters.
                if (Integer.parseInt(content.substring(14, 16), 16) < 1 ||
                        content.length() < 16 + Integer.parseInt(content.substring(14, 16), 16) * 2) {
                    return Optional.empty();
                }
                // The payload is characters 16 to 14+2L, that is bytes 8 through 6+L (L−1 bytes).
                // With L = 22 these are characters 16–58, bytes 8–28.
                byte[] payload = BluetoothMessageBuilder.hexStringToByteArray(content.substring(16, 14 + Integer.parseInt(content.substring(14, 16), 16) * 2));
                // The CRC is the single byte right after the payload, characters 14+2L to 16+2L.
                // With L = 22 that is byte 29, characters 58–60. It is compared as text with
                // calculateCRC's output.
                String receivedCRC = content.substring(14 + Integer.parseInt(content.substring(14, 16), 16) * 2, 16 + Integer.parseInt(content.substring(14, 16), 16) * 2);
                Log.d("BDD_PARSE_3", name + " - " +
                        BluetoothMessageBuilder.calculateCRC(payload).equals(receivedCRC)
                );
                // Example flag word 0x0651: battery (0x06 & 3) = 2, attack on, breakdown off,
                // lights on, logbook on, shutdown off, has messages (0x400) on, emergency (0x800)
                // off. For the message counts, "%02X" prints a byte's unsigned bit pattern, so
                // bytes 0x01, 0x2C give "+012C", which parseInt reads as 300.
                if (BluetoothMessageBuilder.calculateCRC(payload).equals(receivedCRC)) {
                    // bytes 20 and 21 hold the status flags as one 16-bit value
                    return Optional.of(new BluetoothDeviceData(new Builder()
                            .setRawAdvertisingString(content)
                            .setDeviceVersion(manufacturerData[16] & 0x7F)
                            .setDevice(device)
                            .setIsn(device.getName())
                            .setMapArea(manufacturerData[22] & 0xFF)
                            .setMapVersion(manufacturerData[23] & 0xFF)

                            .setBatteryLevel(((manufacturerData[20] & 0xFF) << 8 | (manufacturerData[21] & 0xFF)) >> 8 & 0x3)
                            .setIsAttackSosEnabled((((manufacturerData[20] & 0xFF) << 8 | (manufacturerData[21] & 0xFF)) & 0x1) == 0x1)
                            .setIsBreakdownSosEnabled((((manufacturerData[20] & 0xFF) << 8 | (manufacturerData[21] & 0xFF)) & 0x2) == 0x2)
                            .setExitedEez((manufacturerData[17] & 0x80) == 0x80)
                            .setIsLightsEnabled((((manufacturerData[20] & 0xFF) << 8 | (manufacturerData[21] & 0xFF)) & 0x10) == 0x10)
                            .setIsLogBookEnabled((((manufacturerData[20] & 0xFF) << 8 | (manufacturerData[21] & 0xFF)) & 0x40) == 0x40)
                            .setIsBuoyShuttingDown((((manufacturerData[20] & 0xFF) << 8 | (manufacturerData[21] & 0xFF)) & 0x20) == 0x20)
                            .setIsNextToEez((((manufacturerData[20] & 0xFF) << 8 | (manufacturerData[21] & 0xFF)) & 0x80) == 0x80)
                            .setHasMessages((((manufacturerData[20] & 0xFF) << 8 | (manufacturerData[21] & 0xFF)) & 0x400) == 0x400)
                            .setIsEmergencySosEnabled((((manufacturerData[20] & 0xFF) << 8 | (manufacturerData[21] & 0xFF)) & 0x800) == 0x800)
                            .setIsFlashEnabled((((manufacturerData[20] & 0xFF) << 8 | (manufacturerData[21] & 0xFF)) & 0x1000) == 0x1000)
                            .setIsAckEnabled((((manufacturerData[20] & 0xFF) << 8 | (manufacturerData[21] & 0xFF)) & 0x2000) == 0x2000)

                            .setAvailableMessages(Integer.parseInt(
                                    String.format(Locale.ROOT, "+%02X%02X",
                                            manufacturerData[28], manufacturerData[29]), 16))
                            .setLastMessageSent(Integer.parseInt(
                                    String.format(Locale.ROOT, "+%02X%02X",
                                            manufacturerData[25], manufacturerData[26]), 16))
                    ));
                }
            }
        }
        // Reached on a name mismatch or a CRC mismatch.
        return Optional.empty();
    }

    // Unlike fromAdvertising, this returns null rather than an empty Optional, and it also accepts
    // names starting with "ZUNI". The entry has no raw string and connected false, so isConnected
    // stays false until connect() is called.
    public static BluetoothDeviceData fromDevice(Context context, Activity activity, BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            return null;
        if(device.getName() != null &&
                (device.getName().startsWith("ZUNI") ||
                device.getName().matches("^(SOS|BTK|DMS|dms)[0-9]{6}$") ||
                device.getName().startsWith("NINA-B1-"))
        ) {
            return new BluetoothDeviceData(new Builder()
                    .setDevice(device)
                    .setIsn(device.getName())
            );
        }
        return null;
    }

    // Affects isConnected only for entries without advertising data, but for every entry it stops
    // isExpired from firing.
    public void connect() {
        this.connected = true;
    }

    // Refreshing lastSeenTime gives the entry a full 60 s before it expires.
    // BluetoothDeviceManager.add ignores changed advertisements for 5 s after lastDisconnection.
    public void disconnect() {
        lastSeenTime = SystemClock.elapsedRealtime();
        lastDisconnection = SystemClock.elapsedRealtime();
        this.connected = false;
    }

    // Compares only addresses, so two snapshots of one device are equal even when their advertised
    // states differ. hashCode matches this.
    @Override
    public boolean equals(Object o) {
        if(o instanceof BluetoothDeviceData) {
            BluetoothDeviceData other = (BluetoothDeviceData) o;
            return Objects.equals(device.getAddress(), other.device.getAddress());
        }
        return false;
    }

    public String getAddress() {
        return device != null ? device.getAddress() : null;
    }

    public BluetoothDevice getDevice() {return device;}

    public int getDeviceVersion() {return deviceVersion;}

    public String getIsn() {return isn;}

    public boolean isHasMessages() {return hasMessages;}

    // First three characters of the name as written, for example "BTK" or "dms". isType, by
    // contrast, ignores case.
    public String getDeviceType() {
        return isn.substring(0, 3);
    }

    // Example: "dms123456" expects 14, and "BTK000001" expects 17.
    public int getExpectedVersion() {
        int expectedVersion = this.isType("DMS") ? 14 : 17;
        if (sardisatBuoys.contains(this.isn)) expectedVersion = 17;

        return expectedVersion;
    }

    // Returns -1 for names in sardisatBuoys. The type is taken as getExpectedVersion() takes it.
    public int getLatestFirmwareResource() {
        if (sardisatBuoys.contains(this.isn)) return -1;
        else if (this.isType("DMS")) {
            return R.raw.dms_firmware_resource;
        } else {
            return R.raw.btk_firmware_resource;
        }
    }

    // Area 0 maps to the mapset only for names starting with uppercase "BTK" at version 15 or
    // later (startsWith, case-sensitive). Area 1 always maps to it, and every other case returns
    // 0. Example: BTK at area 0 and version 16 gets the mapset, while version 14 gets 0.
    public int getLatestMapResource() {
        if (this.mapArea == 0 && isn.startsWith("BTK") && deviceVersion >= 15) return R.raw.china_mapset_resource;

        switch(this.mapArea) {
            case 1: return R.raw.china_mapset_resource;
        }

        return 0;
    }

    public int getMapAreaName() {
        switch(this.mapArea) {
            case 0: return R.string.asian_pacific_map;
            case 1: return R.string.chinese_map;
            case 2: return R.string.indian_map;
            default: return R.string.unknown_map;
        }
    }
    // Returns false in every case, so isFirmwareUpdateMandatory also returns false.
    public boolean canUpdateFirmware() {
        return false;
    }

    public boolean canUpdateMaps() {
        return false;
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }

    public boolean isAnySosEnabled() {
        return isAttackSosEnabled || isEmergencySosEnabled || isBreakdownSosEnabled;
    }

    // Without advertising data this returns the connected flag. With it, this needs a version no
    // higher than expected (or a DMS device at 17), a password stored for the device, and a
    // non-expired entry. Example: DMS at version 17 passes the version test, and BTK at version 18
    // fails it.
    public boolean isConnected() {
        if(rawAdvertisingString == null || rawAdvertisingString.isEmpty()) return connected;

        int expectedVersion = getExpectedVersion();
        return (deviceVersion <= expectedVersion || (isType("DMS") && deviceVersion == 17)) &&
                MainActivity.messagesDb.getStoredPassword(device) != null &&
                !isExpired();
    }

    // Skips entries never stamped (lastSeenTime 0). Example: last seen at 100 000 ms and now 161
    // 000 ms gives 61 000 > 60 000, so the entry is expired.
    public boolean isExpired() {
        return !connected && lastSeenTime > 0 && (SystemClock.elapsedRealtime() - lastSeenTime) > MAX_AGE_IN_MILLIS;
    }

    // Would be true for versions 1–11, and never for 0 (no advertisement parsed).
    public boolean isFirmwareUpdateMandatory() {
        return canUpdateFirmware() && deviceVersion > 0 && deviceVersion < 12;
    }

    // Version 13 and below always report true, and that includes 0, which entries built without
    // advertising data carry.
    public boolean isLogBookEnabled() {
        return isLogBookEnabled || deviceVersion <= 13;
    }

    // With advertising data, only a stored password is needed; version and expiry are not checked.
    public boolean isLoggedIn() {
        if(rawAdvertisingString == null || rawAdvertisingString.isEmpty()) return connected;

        return MainActivity.messagesDb.getStoredPassword(device) != null;
    }

    // Uses Locale.ROOT so that case mapping does not change with the device locale.
    public boolean isType(String prefix) {
        return this.isn.toUpperCase(Locale.ROOT).startsWith(prefix.toUpperCase(Locale.ROOT));
    }

    public void setAckEnabled(boolean isAckEnabled) {this.isAckEnabled = isAckEnabled;}

    public void setAttackSosEnabled(boolean isAttackSosEnabled) {this.isAttackSosEnabled = isAttackSosEnabled;}

    // Clamps to 0–3, for example 5 becomes 3 and −1 becomes 0. The Builder setter does not clamp.
    public void setBatteryLevel(int batteryStatus) {this.batteryStatus = Math.min(3, Math.max(0, batteryStatus));}

    public void setBreakdownSosEnabled(boolean isBreakdownSosEnabled) {this.isBreakdownSosEnabled = isBreakdownSosEnabled;}

    // Negative versions become 0.
    public void setDeviceVersion(int deviceVersion) {this.deviceVersion = Math.max(0, deviceVersion);}

    public void setEmergencySosEnabled(boolean isEmergencySosEnabled) {this.isEmergencySosEnabled = isEmergencySosEnabled;}

    public void setFlashEnabled(boolean isFlashEnabled) {this.isFlashEnabled = isFlashEnabled;}

    public void setLightsEnabled(boolean isLightsEnabled) {this.isLightsEnabled = isLightsEnabled;}

    @Override
    public String toString() {
        return isn;
    }

    // Its constructor is private, so instances come only from the two factories. Unset fields keep
    // Java defaults, apart from lastMessageSent.
    public static class Builder {
        private String rawAdvertisingString;

        private int deviceVersion;
        private BluetoothDevice device;
        private String isn;
        private boolean connected;

        public int mapArea;
        public int mapVersion;
        private boolean isAckEnabled;
        private boolean isFlashEnabled;
        private boolean isEmergencySosEnabled;
        private boolean hasMessages;
        private int batteryStatus;
        private boolean isLogBookEnabled;
        private boolean isBuoyShuttingDown;
        private boolean isLightsEnabled;
        private boolean exitedEez;
        private boolean isBreakdownSosEnabled;
        private boolean isAttackSosEnabled;
        private boolean isNextToEez;
        private int availableMessages;
        /**
         * −1 marks "not available" for entries not parsed from advertising data.
         */
        private int lastMessageSent = -1;

        private Builder() {
        }

        public Builder setAvailableMessages(int availableMessages) {
            this.availableMessages = availableMessages;
            return this;
        }

        public Builder setBatteryLevel(int batteryLevel) {
            this.batteryStatus = batteryLevel;
            return this;
        }

        public Builder setDevice(BluetoothDevice device) {
            this.device = device;
            return this;
        }

        public Builder setDeviceVersion(int version) {
            this.deviceVersion = version;
            return this;
        }

        public Builder setExitedEez(boolean exitedEez) {
            this.exitedEez = exitedEez;
            return this;
        }

        public Builder setHasMessages(boolean hasMessages) {
            this.hasMessages = hasMessages;
            return this;
        }

        public Builder setIsAckEnabled(boolean isAckEnabled) {
            this.isAckEnabled = isAckEnabled;
            return this;
        }

        public Builder setIsAttackSosEnabled(boolean isAttackSosEnabled) {
            this.isAttackSosEnabled = isAttackSosEnabled;
            return this;
        }

        public Builder setIsBreakdownSosEnabled(boolean isBreakdownSosEnabled) {
            this.isBreakdownSosEnabled = isBreakdownSosEnabled;
            return this;
        }

        public Builder setIsBuoyShuttingDown(boolean isBuoyShuttingDown) {
            this.isBuoyShuttingDown = isBuoyShuttingDown;
            return this;
        }

        public Builder setIsConnected(boolean isConnected) {
            this.connected = isConnected;
            return this;
        }

        public Builder setIsEmergencySosEnabled(boolean isEmergencySosEnabled) {
            this.isEmergencySosEnabled = isEmergencySosEnabled;
            return this;
        }

        public Builder setIsFlashEnabled(boolean isFlashEnabled) {
            this.isFlashEnabled = isFlashEnabled;
            return this;
        }

        public Builder setIsLightsEnabled(boolean isLightsEnabled) {
            this.isLightsEnabled = isLightsEnabled;
            return this;
        }

        public Builder setIsLogBookEnabled(boolean isLogBookEnabled) {
            this.isLogBookEnabled = isLogBookEnabled;
            return this;
        }

        public Builder setIsn(String isn) {
            this.isn = isn;
            return this;
        }

        public Builder setLastMessageSent(int lastMessageSent) {
            this.lastMessageSent = lastMessageSent;
            return this;
        }

        public Builder setMapArea(int mapArea) {
            this.mapArea = mapArea;
            return this;
        }

        public Builder setMapVersion(int mapVersion) {
            this.mapVersion = mapVersion;
            return this;
        }

        public Builder setIsNextToEez(boolean nextToEez) {
            this.isNextToEez = nextToEez;
            return this;
        }

        public Builder setRawAdvertisingString(String rawAdvertisingString) {
        this.rawAdvertisingString = rawAdvertisingString;
        return this;
    }
    }
}
