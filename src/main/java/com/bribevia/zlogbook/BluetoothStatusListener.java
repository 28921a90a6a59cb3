package com.bribevia.zlogbook;

import android.bluetooth.BluetoothDevice;

import com.bribevia.zlogbook.bluetooth.BluetoothStatus;
import com.bribevia.zlogbook.eventmanagers.bluetooth.BluetoothStatusChangeEventManager;
import com.bribevia.zlogbook.services.MessageReceiverService;

/**
 * Mode 0 passes status changes to enableBootloaderMode and any other value to
 * enableNotifications. Both receive the status and device unchanged, with no other
 * per-instance state.
 */
public final class BluetoothStatusListener implements BluetoothStatusChangeEventManager.BluetoothStatusChangeListener
{
    public final int mode;
    
    public BluetoothStatusListener(final int mode) {
        this.mode = mode;
    }
    
    @Override
    public final void execute(final BluetoothStatus bluetoothStatus, final BluetoothDevice bluetoothDevice) {
        switch (this.mode) {
            default: {
                MessageReceiverService.enableNotifications(bluetoothStatus, bluetoothDevice);
                return;
            }
            case 0: {
                MainActivity.enableBootloaderMode(bluetoothStatus, bluetoothDevice);
                return;
            }
        }
    }
}
