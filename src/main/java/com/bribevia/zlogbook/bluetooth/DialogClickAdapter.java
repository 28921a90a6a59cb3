/*
 * Routes a dialog button click to turning the bootloader off and disconnecting.
 */
package com.bribevia.zlogbook.bluetooth;

import android.content.DialogInterface;

public final class DialogClickAdapter implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ApplicationMessageProcessor.setBootloaderOffAndDisconnect(dialog, which);
    }
}
