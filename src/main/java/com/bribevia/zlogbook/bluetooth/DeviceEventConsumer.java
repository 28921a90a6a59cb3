/*
 * Dispatches one device change to a listener passed in as a raw object, which is cast to the
 * listener type that kind selects.
 */
package com.bribevia.zlogbook.bluetooth;

import java.util.function.Consumer;

// Forwards a device change to a removal (kind 0) or update listener
public final class DeviceEventConsumer implements Consumer {
    public final int kind;
    public final int position;
    public final BluetoothDeviceData data;

    public DeviceEventConsumer(int position, BluetoothDeviceData data, int kind) {
        this.kind = kind;
        this.position = position;
        this.data = data;
    }

    @Override
    public final void accept(Object listener) {
        switch (kind) {
            case 0:
                BluetoothDeviceManager.invokeDeviceRemoved(position, data, (BluetoothDeviceManager.OnDeviceRemoved) listener);
                return;
            // Any kind other than 0, not only one specific value, is treated as an update.
            default:
                BluetoothDeviceManager.invokeDeviceUpdated(position, data, (BluetoothDeviceManager.OnDeviceUpdated) listener);
                return;
        }
    }
}
