/*
 * Wraps a MessageReceiverService in a Runnable so a MainActivity action on it can run later. Mode
 * 0 disconnects the message receiver and any other mode sends the firmware start.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.services.MessageReceiverService;

public final class ServiceTask implements Runnable
{
    public final MessageReceiverService service;
    public final int mode;
    
    public ServiceTask(final MessageReceiverService service, final int mode) {
        this.mode = mode;
        this.service = service;
    }
    
    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                MainActivity.sendFirmwareStart(this.service);
                return;
            }
            case 0: {
                MainActivity.disconnectMessageReceiver(this.service);
                return;
            }
        }
    }
}
