/*
 * Takes a ZSosService that has finished initializing, casts it to MessageReceiverService and hands
 * it to one of two MainActivity steps. Mode 0 sets up message consumers and any other mode
 * schedules a state check. A service of any other ZSosService subtype throws ClassCastException
 * here.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.services.MessageReceiverService;
import com.bribevia.zlogbook.services.ServiceDeclaration;
import com.bribevia.zlogbook.services.ZSosService;

public final class ServiceInitializedHandler implements ServiceDeclaration.OnServiceInitialized
{
    public final MainActivity mainActivity;
    public final int mode;
    
    public ServiceInitializedHandler(final MainActivity mainActivity, final int mode) {
        this.mode = mode;
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void execute(final ZSosService zSosService) {
        switch (this.mode) {
            default: {
                MainActivity.scheduleStateCheck(this.mainActivity, (MessageReceiverService)zSosService);
                return;
            }
            case 0: {
                MainActivity.setupMessageConsumers(this.mainActivity, (MessageReceiverService)zSosService);
                return;
            }
        }
    }
}
