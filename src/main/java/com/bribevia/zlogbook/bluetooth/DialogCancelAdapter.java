/*
 * Routes a dialog's cancel event to a silent disconnect.
 */
package com.bribevia.zlogbook.bluetooth;

import android.content.DialogInterface;

public final class DialogCancelAdapter implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        ApplicationMessageProcessor.disconnectSilently(dialog);
    }
}
