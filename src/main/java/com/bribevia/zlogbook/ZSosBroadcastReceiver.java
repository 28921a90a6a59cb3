/*
 * Defines a broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package com.bribevia.zlogbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ZSosBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
