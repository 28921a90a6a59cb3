/*
 * Turns a bluetooth status change into an update of DeviceListAdapter's connected or connecting
 * device, finding the device in the manager by its address. Mode 0 updates on the calling thread,
 * and any other mode posts its work to the adapter's activity UI thread.
 */
package com.bribevia.zlogbook.adapters;

import android.bluetooth.BluetoothDevice;

import com.bribevia.zlogbook.ActionConsumer;
import com.bribevia.zlogbook.DevicePredicate;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceManager;
import com.bribevia.zlogbook.bluetooth.BluetoothStatus;
import com.bribevia.zlogbook.eventmanagers.bluetooth.BluetoothStatusChangeEventManager;

// Forwards bluetooth status changes to the DeviceListAdapter handler selected by mode
public final class DeviceStatusListener implements BluetoothStatusChangeEventManager.BluetoothStatusChangeListener {
    public final int mode;
    public final DeviceListAdapter adapter;
    public final BluetoothDeviceManager manager;

    public DeviceStatusListener(DeviceListAdapter adapter, BluetoothDeviceManager manager, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.manager = manager;
    }

    @Override
    public final void execute(BluetoothStatus status, BluetoothDevice bluetoothDevice) {
        switch(this.mode) {
            case 0:
                // When findAddress finds no entry for this address, orElse(null) clears the
                // connected device.
                this.adapter.setConnectedDevice(this.manager.findAddress(bluetoothDevice.getAddress()).orElse(null));
                return;
        }
        // The lookup runs inside the posted task, so it sees the manager's state at that moment,
        // and then both adapter slots are cleared.
        this.adapter.activity.runOnUiThread(() -> {
            this.manager.findAddress(bluetoothDevice.getAddress()).filter(new DevicePredicate(2)).ifPresent(new ActionConsumer(2, this.manager));
            this.adapter.setConnectedDevice(null);
            this.adapter.setConnectingDevice(null);
        });
    }
}
