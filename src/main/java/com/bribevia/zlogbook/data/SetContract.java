/*
 * Names the sets table and its columns. For each end of a set there is a timestamp, a latitude, a
 * longitude and an automatic flag. Further columns hold the buoy, legal, send status and message
 * id. The SET_* integers are codes for the status column. SET_FINISHED has no counterpart in
 * SetData.SetState, which has only OPEN, SENDING, SENT and CANCELLED.
 */
package com.bribevia.zlogbook.data;

import android.provider.BaseColumns;

public class SetContract {
    public static abstract class SetEntry implements BaseColumns {
        public static final String TABLE_NAME       = "sets";

        /**
         * Status codes: negative means cancelled, and 0 through 3 run from open to sent.
         */
        public static final int SET_OPEN            = 0;
        public static final int SET_FINISHED        = 1;
        public static final int SET_SENDING         = 2;
        public static final int SET_SENT            = 3;
        public static final int SET_CANCELLED       = -1;

        /**
         * The s_ columns describe the start of a set, and the e_ columns describe its end.
         */
        public static final String START_TIMESTAMP  = "s_timestamp";
        public static final String START_LATITUDE   = "s_latitude";
        public static final String START_LONGITUDE  = "s_longitude";
        public static final String START_AUTOMATIC  = "s_automatic";
        public static final String END_TIMESTAMP    = "e_timestamp";
        public static final String END_LATITUDE     = "e_latitude";
        public static final String END_LONGITUDE    = "e_longitude";
        public static final String END_AUTOMATIC    = "e_automatic";

        public static final String BUOY             = "boya";
        public static final String LEGAL            = "legal";
        public static final String SEND_STATUS      = "estado_envio";
        public static final String MESSAGE_ID       = "id_mensaje";
    }
}
