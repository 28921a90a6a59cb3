/*
 * Names the messages table and its columns, plus integer codes for the send_state column. Each
 * code equals the ordinal of the matching MessageData.MessageState constant minus one. For
 * example, SENT has ordinal 3 and code 2, and ERROR has ordinal 0 and code -1.
 */
package com.bribevia.zlogbook.data;

import android.provider.BaseColumns;

public class MessageContract {
    public static abstract class MessageEntry implements BaseColumns {
        public static final String TABLE_NAME = "messages";

        public static final String BUOY        = "buoy";
        public static final String MESSAGE_ID   = "buoy_msg_id";
        public static final String CONTENT      = "content";
        public static final String DATE         = "date";
        public static final String FLAG_NEW     = "is_new";
        public static final String FLAG_DELETED = "is_deleted";
        public static final String SENDER       = "sender";
        public static final String SEND_STATE   = "send_state";

        /**
         * These are the values stored under SEND_STATE. Negative means error, and larger numbers
         * mean later stages.
         */
        public static final int MSG_ERROR       = -1;
        public static final int MSG_PENDING     = 0;
        public static final int MSG_SENDING     = 1;
        public static final int MSG_SENT        = 2;
        public static final int MSG_RECEIVED    = 3;
    }
}
