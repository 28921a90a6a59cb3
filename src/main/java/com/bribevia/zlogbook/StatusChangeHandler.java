/*
 * Binds an activity and one extra argument to a Bluetooth status-change listener, forwarding each
 * status and device to a MainActivity static method picked by mode. The argument's type depends on
 * mode: a MessageReceiverService for mode 0, device data for mode 1 and a CharSequence for any
 * other mode.
 */
package com.bribevia.zlogbook;

import android.bluetooth.BluetoothDevice;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothStatus;
import com.bribevia.zlogbook.eventmanagers.bluetooth.BluetoothStatusChangeEventManager;
import com.bribevia.zlogbook.services.MessageReceiverService;

public final class StatusChangeHandler implements BluetoothStatusChangeEventManager.BluetoothStatusChangeListener
{
    /**
     * Cast only when an event arrives, so an argument of the wrong type is not caught at
     * construction.
     */
    public final Object argument;
    public final MainActivity mainActivity;
    public final int mode;
    
    public StatusChangeHandler(final MainActivity mainActivity, final Object argument, final int mode) {
        this.mode = mode;
        this.mainActivity = mainActivity;
        this.argument = argument;
    }
    
    @Override
    public final void execute(final BluetoothStatus bluetoothStatus, final BluetoothDevice bluetoothDevice) {
        switch (this.mode) {
            default: {
                MainActivity.sendPasswordOnConnect(this.mainActivity, (CharSequence)this.argument, bluetoothStatus, bluetoothDevice);
                return;
            }
            case 0: {
                MainActivity.onAdvertisingConnected(this.mainActivity, (MessageReceiverService)this.argument, bluetoothStatus, bluetoothDevice);
                return;
            }
            case 1: {
                MainActivity.onNonAdvertisingConnected(this.mainActivity, (BluetoothDeviceData)this.argument, bluetoothStatus, bluetoothDevice);
                return;
            }
        }
    }
}
