/*
 * Parses one text record line into its byte count, 16-bit address, record type, data bytes and
 * checksum byte. The RT_ constants name the type codes that getType() can be compared against.
 * parseRecord is the only place that fills the checksum. The setters let a caller change the other
 * fields afterwards.
 */
package com.bribevia.zlogbook.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

public class HexRecord implements Parcelable {
    public static final int RT_DATA_RECORD = 0;
    public static final int RT_EXTENDED_SEGMENT_ADDRESS_RECORD = 2;
    public static final int RT_END_OF_FILE = 1;
    public static final int RT_EXTENDED_LINEAR_ADDRESS_RECORD = 4;
    public static final int RT_START_LINEAR_ADDRESS_RECORD = 5;

    private HexRecord(Parcel in) {
    }

    public static final Creator<HexRecord> CREATOR = new Creator<HexRecord>() {
        @Override
        public HexRecord createFromParcel(Parcel in) {
            return new HexRecord(in);
        }

        @Override
        public HexRecord[] newArray(int size) {
            return new HexRecord[size];
        }
    };

    private int length;
    private long address;
    private int type;
    private byte[] data;
    private byte checksum;

    /**
     * Reads fixed two-hex-digit fields after the colon: characters 1–2 hold the length, 3–6 the
     * address, 7–8 the type, then come length data pairs and a checksum pair. For example,
     * ":0300300002337A1E" gives length 3, address 0x0030, type 0, data 02 33 7A and checksum 0x1E.
     * The leading "+" makes a field that carries its own sign fail to parse. A short line throws
     * StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
     */
    public static HexRecord parseRecord(String line) throws ParseException {
        if (!line.startsWith(":")) {
            throw new ParseException("The line must start with \":\"", 0);
        }

        HexRecord record = new HexRecord();
        record.length = Integer.parseInt("+" + line.substring(1, 3), 16);
        record.address = Long.parseLong("+" + line.substring(3, 7), 16);
        record.type = Integer.parseInt("+" + line.substring(7, 9), 16);

        if (record.length > 0) {
            record.data = new byte[record.length];
            for (int i = 0; i < record.length; i++) {
                String data = line.substring(9 + (2 * i), 9 + (2 * i) + 2);
                // The cast wraps values 0x80–0xFF to negative bytes, so "FF" is stored as -1.
                record.data[i] = (byte) Integer.parseInt("+" + data, 16);
            }
        } else {
            // A zero length gives an empty array, so a parsed record's data is never null.
            record.data = new byte[]{};
        }

        record.checksum = (byte) Integer.parseInt("+" + line.substring(9 + (2 * record.length), 9 + (2 * record.length) + 2), 16);

        return record;
    }

    public long getAddress() {
        return address;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public int getType() {
        return type;
    }

    public void setAddress(long address) {
        this.address = address;
    }

    public void setData(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }

        this.data = data;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setType(int type) {
        this.type = type;
    }

    public HexRecord() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
