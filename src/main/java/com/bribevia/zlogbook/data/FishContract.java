/*
 * Table and column names for the set_fishes table, one row per species line. The row id column _ID
 * is inherited from BaseColumns.
 */
package com.bribevia.zlogbook.data;

import android.provider.BaseColumns;

public class FishContract {
    public static abstract class FishEntry implements BaseColumns {
        public static final String TABLE_NAME   = "set_fishes";
        public static final String SET          = "set_id";
        public static final String CODE         = "code";
        public static final String QUANTITY     = "quantity";
        public static final String SORT_ORDER   = "sort_order";
    }
}
