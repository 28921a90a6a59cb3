/*
 * Passes a received Bluetooth message, with its manager and device data, to one SetFragment
 * handler: index 0 goes to the GPS response handler and any other index to the send response
 * handler.
 */
package com.bribevia.zlogbook.fragments;

import com.bribevia.zlogbook.GuiManager;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageConsumer;

/**
 * Auxiliar {@link BluetoothMessageConsumer} to be used by {@link SetFragment}
 */
public final class SetFragmentMessageConsumer implements BluetoothMessageConsumer {

    public final int index;
    public final SetFragment parent;

    public SetFragmentMessageConsumer(SetFragment parent, int index) {
        this.index = index;
        this.parent = parent;
    }

    @Override
    public final void consume(GuiManager manager, BluetoothDeviceData deviceData, String message) {
        // Arguments are forwarded unchanged, so a null deviceData from the caller reaches the
        // handler as null.
        switch (index) {
            case 0:
                parent.handleGpsResponse(manager, deviceData, message);
                return;
            default:
                parent.handleSendResponse(manager, deviceData, message);
                return;
        }
    }
}
