/*
 * Builds the text commands sent to a buoy and checks the lines it sends back. Most commands are
 * "@FF," plus a two-digit hex code, optional arguments, a two-digit XOR checksum of everything
 * after the '@', and CRLF. Each is paired in a BluetoothCommand with the reply prefix ":FF,<code>"
 * that answers it. Devices below version 14 get different codes, or extra trailing status requests
 * (code 4B), compared with version 14 and later. Hex helpers encode payloads, while isMessageValid
 * and sanitizeMessage clean and check incoming lines with the same checksum routine.
 */
package com.bribevia.zlogbook.bluetooth;

import com.bribevia.zlogbook.data.FishData;
import com.bribevia.zlogbook.data.SetData;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Locale;

import java.time.ZoneId;

public class BluetoothMessageBuilder {
    private static final String EMPTY_STRING = "";
    /**
     * Lookup table for byteArrayToHexString: a nibble value 0-15 picks its uppercase hex digit.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final int MAX_MESSAGE_LENGTH = 250;

    /**
     * Shared command with no bytes and no expected reply, returned where a device needs nothing
     * sent, such as requestStatus on version 14 or later and sendSos with no flags set.
     */
    public static final BluetoothCommand EMPTY_COMMAND = new BluetoothCommand(new byte[0], EMPTY_STRING);

    /**
     * Devices below version 14 get a fixed run of '@' characters and later versions an empty
     * command; both carry an empty expected response.
     */
    public static BluetoothCommand activation(BluetoothDeviceData deviceData) {
        boolean legacy = deviceData.deviceVersion < 14;
        String command = legacy ? "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@" : EMPTY_STRING;
        String response = EMPTY_STRING;

        return new BluetoothCommand(command, response);
    }

    /**
     * The password goes between double quotes exactly as given, with no checksum appended;
     * isMessageValid accepts the ":FF,50," reply without a checksum check.
     */
    public static BluetoothCommand authentication(CharSequence password) {
        String command = "@FF,50,\"" + password + "\"\r\n";
        String response = ":FF,50";

        return new BluetoothCommand(command, response);
    }

    /**
     * Older devices get two commands in one string, code 48 then the status request 4B, and the
     * expected reply is the one to 4B; version 14 and later get EMPTY_COMMAND.
     */
    public static BluetoothCommand requestStatus(BluetoothDeviceData deviceData) {
        BluetoothCommand command;

        if (deviceData.deviceVersion < 14) {
            command = new BluetoothCommand(
                    "@FF,48," + calculateCRC("FF,48,") + "\r\n" +
                            "@FF,4B," + calculateCRC("FF,4B,") + "\r\n",
                    ":FF,4B");
        } else {
            command = EMPTY_COMMAND;
        }

        return command;
    }

    /**
     * Requests the SOS state.
     */
    public static BluetoothCommand requestSosState() {
        // Worked checksum: the XOR of "FF,41," is 0x46^0x46^0x2C^0x34^0x31^0x2C = 0x05, so the
        // command is "@FF,41,05" followed by CRLF.
        String command = "@FF,41," + calculateCRC("FF,41,") + "\r\n";
        String response = ":FF,41";

        return new BluetoothCommand(command, response);
    }

    /**
     * The flag becomes the argument "FFFF," or "0000,", which is included in its checksum; a
     * status request (4B) follows, so the expected reply is ":FF,4B" rather than one to code 47.
     */
    public static BluetoothCommand setFlashEnabled(boolean enabled) {
        String command =
                "@FF,47," + (enabled ? "FFFF," : "0000,") + calculateCRC("FF,47," + (enabled ? "FFFF," : "0000,")) + "\r\n@FF,4B," +
                        calculateCRC("FF,4B,") + "\r\n";
        String response = ":FF,4B";

        return new BluetoothCommand(command, response);
    }

    /**
     * @param numMessage message number; only the low 16 bits (0-FFFFh) are sent.
     */
    public static BluetoothCommand checkMessageState(int numMessage) {
        // Masking keeps the value to four hex digits: 26 becomes "001A" and 0x12345 becomes
        // "2345".
        String hexNumMessage = String.format("%04X", numMessage & 0xFFFF);
        String command =
                String
                        .join("", String.join("", "@FF,43,", hexNumMessage, ","),
                                calculateCRC(String.join("", "FF,43,", hexNumMessage, ",")), "\r\n");
        String response = ":FF,43";

        return new BluetoothCommand(command, response);
    }

    /**
     * Request all pending messages
     */
    public static BluetoothCommand requestMessages() {
        String command = "@FF,46," + calculateCRC("FF,46,") + "\r\n";
        String response = ":FF,46";

        return new BluetoothCommand(command, response);
    }

    public static BluetoothCommand refreshGPS() {
        String command = "@FF,45," + calculateCRC("FF,45,") + "\r\n";
        String response = ":FF,45";

        return new BluetoothCommand(command, response);
    }

    /**
     * Version 14 and later send only code 4C and expect its reply; older devices also get a status
     * request 4B, and the expected reply is the one to 4B.
     */
    public static BluetoothCommand deleteLastMessage(BluetoothDeviceData deviceData) {
        boolean version14OrLater = deviceData.deviceVersion >= 14;
        String command =
                new StringBuilder("@FF,4C,").append(calculateCRC("FF,4C,")).append("\r\n")
                        .append(version14OrLater ? EMPTY_STRING : String.join("",
                                new StringBuilder("@FF,4B,"), calculateCRC("FF,4B,"),
                                "\r\n")).toString();
        String response = version14OrLater ? ":FF,4C" : ":FF,4B";

        return new BluetoothCommand(command, response);
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; for example {0x0A, (byte)
     * 0xF3} gives "0AF3".
     */
    public static String byteArrayToHexString(byte... bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF keeps negative bytes in 0-255; without it, (byte) 0xF3 would shift
            // to a huge value and index past hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reverses byteArrayToHexString, reading two hex digits per byte in upper or lower case; the
     * string must have even length, because each pass also reads s.charAt(i + 1).
     */
    public static byte[] hexStringToByteArray(String s) {
        if (EMPTY_STRING.equals(s)) {
            return new byte[0];
        }

        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] =
                    (byte)((Character.digit(s.charAt(i), 16) << 4)
                            + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Requests the GPS data.
     */
    public static BluetoothCommand requestGPS() {
        String command = "@FF,44," + calculateCRC("FF,44,") + "\r\n";
        String response = ":FF,44";

        return new BluetoothCommand(command, response);
    }

    /**
     * Request the lights to turn on / off.
     */
    public static BluetoothCommand lightsModeEnabled(boolean enabled) {
        // The state becomes the argument "01," or "00,", and the checksum covers it.
        String command =
                String
                        .join("",
                                new StringBuilder().append("@FF,4D,").append(enabled ? "01," : "00,"),
                                (calculateCRC("FF,4D," + (enabled ? "01," : "00,"))), "\r\n");
        String response = ":FF,4D";

        return new BluetoothCommand(command, response);
    }

    /**
     * Sends a free text message to the buoy.
     */
    public static BluetoothCommand sendFreeMessage(String message, BluetoothDeviceData deviceData) {
        BluetoothCommand command;

        // The text is sent inside double quotes as "00" plus the hex of message.getBytes(), which
        // uses the platform default charset, and the checksum covers the quotes too. Devices below
        // version 14 use code 42; later ones use 3B while any SOS is enabled and 3D otherwise,
        // each expecting the reply of the same code.
        if (deviceData.deviceVersion < 14) {
            command = new BluetoothCommand(String.join("",
                    new StringBuilder().append("@FF,42,\"00").append(byteArrayToHexString(message.getBytes())).append("\","),
                    (calculateCRC("FF,42,\"00" + byteArrayToHexString(message.getBytes()) + "\",")), "\r\n"
            ), ":FF,42");
        } else {
            if (deviceData.isAnySosEnabled()) {
                command = new BluetoothCommand(String.join("",
                        new StringBuilder().append("@FF,3B,\"00").append(byteArrayToHexString(message.getBytes())).append(
                                "\","),
                        (calculateCRC("FF,3B,\"00" + byteArrayToHexString(message.getBytes()) + "\",")), "\r\n"
                ), ":FF,3B");
            } else {
                command = new BluetoothCommand(String.join("",
                        new StringBuilder().append("@FF,3D,\"00").append(byteArrayToHexString(message.getBytes())).append(
                                "\","),
                        (calculateCRC("FF,3D,\"00" + byteArrayToHexString(message.getBytes()) + "\",")), "\r\n"
                ), ":FF,3D");
            }
        }

        return command;
    }

    public static BluetoothCommand sendSetMessage(SetData data, BluetoothDeviceData deviceData) {
        BluetoothCommand command = null;

        // The set's end position supplies both the time and the coordinates; the time is split
        // into fields in the phone's default time zone.
        Instant instant = Instant.ofEpochMilli(data.getEndPosition().getTimestamp());
        ZonedDateTime date = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
        int year = date.getYear();
        int month = date.getMonthValue();
        int day = date.getDayOfMonth();
        int hour = date.getHour();
        int minute = date.getMinute();

        // Coordinates are scaled by 10 and truncated toward zero by the int cast; only the low 24
        // bits of each are sent below.
        int latitude = (int) (data.getEndPosition().getLatitude() * 10D);
        int longitude = (int) (data.getEndPosition().getLongitude() * 10D);

        // Nine packed bytes: year offset and month, then day and hour, then minute, then three
        // bytes each of latitude and longitude. For yearsSince2018 = 3, month 3, day 15, 14:37:
        // byte 0 = (3<<4)|3 = 0x33, byte 1 = (15<<3)|(14>>2) = 0x7B, and byte 2 = ((14<<6)|37) cut
        // to a byte = 0xA5.
        byte[] gpsData = new byte[9];
        int yearsSince2018 = year - 2018;
        gpsData[0] = (byte) ((yearsSince2018 << 4) | month);
        // Day takes the top five bits and the top three bits of the five-bit hour fill the rest;
        // the hour's low two bits go into the next byte above the six-bit minute.
        gpsData[1] = (byte) ((day << 3) | (hour >> 2));
        gpsData[2] = (byte) ((hour << 6) | minute);
        // The top bit of the latitude's high byte is cleared when the position is automatic and
        // set otherwise.
        gpsData[3] = data.getEndPosition().isAutomatic() ? (byte) ((latitude >> 16) & 0x7F) : (byte) ((latitude >> 16) | 0x80);
        gpsData[4] = (byte) (latitude >> 8);
        gpsData[5] = (byte) latitude;
        gpsData[6] = (byte) (longitude >> 16);
        gpsData[7] = (byte) (longitude >> 8);
        gpsData[8] = (byte) longitude;

        ArrayList<FishData> fishes = data.getFishes();

        // Each fish takes three bytes: its code value, then the quantity's high and low byte, so
        // quantity is sent in 16 bits; 300 becomes 0x01, 0x2C.
        byte[] bytes = new byte[fishes.size() * 3];
        for (int i = 0; i < fishes.size(); i++) {
            FishData fish = fishes.get(i);
            bytes[3 * i] = (byte) fish.getCode().getValue();
            bytes[3 * i + 1] = (byte) (fish.getQuantity() >> 8);
            bytes[3 * i + 2] = (byte) fish.getQuantity();
        }

        String gpsDataString = byteArrayToHexString(gpsData);
        String fishDataString = byteArrayToHexString(bytes);

        // Both versions wrap the payload "08" + GPS hex + fish hex in quotes; they differ only in
        // code, 42 below version 14 and 3C from 14 on.
        if (deviceData.deviceVersion < 14) {
            command = new BluetoothCommand(String
                    .join("",
                            new StringBuilder().append("@FF,42,\"08").append(gpsDataString).append(fishDataString).append(
                                    "\","),
                            (calculateCRC(
                                    "FF,42,\"08" + gpsDataString + fishDataString + "\",")), "\r\n"
                    ), ":FF,42");
        } else {
            command = new BluetoothCommand(String
                    .join("",
                            new StringBuilder().append("@FF,3C,\"08").append(gpsDataString).append(fishDataString).append(
                                    "\","),
                            (calculateCRC(
                                    "FF,3C,\"08" + gpsDataString + fishDataString + "\",")), "\r\n"
                    ), ":FF,3C");
        }

        return command;
    }

    /**
     * Sends the SOS commands selected by the bit flags, followed by a status request.
     */
    public static BluetoothCommand sendSos(int deviceSos) {
        BluetoothCommand command;

        // Zero selects no SOS and sends nothing. Bits 1, 4 and 2 add codes 40, 3F and 3E in that
        // order, and a status request 4B always ends the string, so deviceSos = 5 yields 40, 3F,
        // 4B; other bits are ignored.
        if (deviceSos == 0) {
            return EMPTY_COMMAND;
        }

        StringBuilder bluetoothCommand = new StringBuilder(100);

        if ((deviceSos & 1) == 1) {
            bluetoothCommand.append("@FF,40,");
            bluetoothCommand.append(calculateCRC("FF,40,"));
            bluetoothCommand.append("\r\n");
        }

        if ((deviceSos & 4) == 4) {
            bluetoothCommand.append("@FF,3F,");
            bluetoothCommand.append(calculateCRC("FF,3F,"));
            bluetoothCommand.append("\r\n");
        }

        if ((deviceSos & 2) == 2) {
            bluetoothCommand.append("@FF,3E,");
            bluetoothCommand.append(calculateCRC("FF,3E,"));
            bluetoothCommand.append("\r\n");
        }

        bluetoothCommand.append("@FF,4B,");
        bluetoothCommand.append(calculateCRC("FF,4B,"));
        bluetoothCommand.append("\r\n");

        command = new BluetoothCommand(bluetoothCommand.toString(), ":FF,4B");

        return command;
    }

    /**
     * Calculate the XOR checksum of the given bytes.
     *
     * @param value The byte array to calculate CRC for
     * @return CRC value in hexadecimal, from 00 to FF
     */
    public static String calculateCRC(byte[] value) {
        // XORs all bytes into one byte, so 0x12 and 0x34 give 0x26; %02x prints a byte as two
        // digits even when it is negative, and the result is uppercased.
        byte crc = 0;

        for (byte aValue : value) {
            crc ^= aValue;
        }

        return String.format("%02x", crc).toUpperCase(Locale.ROOT);
    }

    /**
     * Calculate the XOR checksum of the characters of the given string.
     *
     * @param value The string to calculate CRC for
     * @return CRC value in hexadecimal, from 00 to FF
     */
    private static String calculateCRC(String value) {
        // Each char is XORed into a byte, so only its low eight bits count; the command builders
        // pass the text after '@', so the '@' is never part of an outgoing checksum.
        byte crc = 0;

        for (char aValue : value.toCharArray()) {
            crc ^= aValue;
        }

        return String.format("%02x", crc).toUpperCase(Locale.ROOT);
    }

    /**
     * Password replies starting ":FF,50," pass without a checksum check. Otherwise the two hex
     * digits after the last comma are the received checksum, and the computed one covers
     * everything before them, including the leading ':' and that final comma. If the line does not
     * end in a comma and two hex digits, received stays the whole trimmed line.
     */
    public static boolean isMessageValid(String s) {
        if (s.startsWith(":FF,50,")) {
            return true;
        } else {
            // Trimming drops the trailing CRLF, so both regexes can anchor on the checksum at the
            // very end.
            s = s.trim();

            String received = s.replaceAll("^.*,([0-9A-F]{2})$", "$1");
            s = s.replaceAll("^(.*,)([0-9A-Z]{2})$", "$1");
            String calculated = calculateCRC(s);

            return calculated.equals(received);
        }
    }

    /**
     * Cuts a raw line down to the reply starting at a ':', returning an empty string when there is
     * no ':'. Only the last ':' before the first double quote counts, so "junk:AA:FF,41,05"
     * becomes ":FF,41,05", while ':' characters inside quoted payloads are kept.
     */
    public static String sanitizeMessage(String line) {
        if (!line.contains(":")) {
            line = EMPTY_STRING;
        } else {
            //Delete everything before :
            if (line.contains(":") && !line.startsWith(":")) {
                line = line.substring(line.indexOf(":"));
            }

            //Skip to the last ':' that comes before the first quote
            if (line.contains("\"")) {
                // The quote index is recomputed on each pass because the line shrinks; the loop
                // stops once the next ':' lies after the first quote.
                while (line.indexOf(":", 1) != -1 && line.indexOf(":", 1) < line.indexOf("\"")) {
                    line = line.substring(line.indexOf(":", 1));
                }
            } else {
                while (line.indexOf(":", 1) != -1) {
                    line = line.substring(line.indexOf(":", 1));
                }
            }
        }

        return line;
    }
}
