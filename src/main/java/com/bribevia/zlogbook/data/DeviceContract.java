/*
 * Names the devices table and its columns so DbHelper's schema and queries use the same strings;
 * _ID comes from BaseColumns.
 */
package com.bribevia.zlogbook.data;

import android.provider.BaseColumns;

public class DeviceContract {
    public static abstract class DeviceEntry implements BaseColumns {
        public static final String TABLE_NAME = "devices";

        public static final String MAC = "mac";
        public static final String DISPLAY_NAME = "display_name";
        public static final String PASSWORD = "password";
    }
}
