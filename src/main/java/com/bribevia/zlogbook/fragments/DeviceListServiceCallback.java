/*
 * Runs once the service is initialized and hands it to one of two static DeviceListFragment entry
 * points, chosen by the index given at construction: 0 selects the create path and any other value
 * the resume path.
 */
package com.bribevia.zlogbook.fragments;

import com.bribevia.zlogbook.services.MessageReceiverService;
import com.bribevia.zlogbook.services.ServiceDeclaration;
import com.bribevia.zlogbook.services.ZSosService;

/**
 * Auxiliar listener to be used by {@link DeviceListFragment} when the service is initialized
 */
public final class DeviceListServiceCallback implements ServiceDeclaration.OnServiceInitialized {

    public final int index;
    public final DeviceListFragment parent;

    public DeviceListServiceCallback(DeviceListFragment parent, int index) {
        this.index = index;
        this.parent = parent;
    }

    @Override
    public final void execute(ZSosService service) {
        switch (index) {
            case 0:
                // The service arrives typed as ZSosService and is cast to MessageReceiverService;
                // any other implementation throws ClassCastException here.
                DeviceListFragment.onServiceReadyForCreate(parent, (MessageReceiverService) service);
                return;
            default:
                DeviceListFragment.onServiceReadyForResume(parent, (MessageReceiverService) service);
                return;
        }
    }
}
