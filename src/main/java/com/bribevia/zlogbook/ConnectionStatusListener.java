/*
 * Forwards a Bluetooth status change to one of two MainActivity handlers, giving each the
 * activity, a target and device data captured at construction along with the status and device
 * from the event. Kind 0 treats the target as a MessageReceiverService; any other kind treats it
 * as a ProgressDialog, so the target must match the kind.
 */
package com.bribevia.zlogbook;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothStatus;
import com.bribevia.zlogbook.eventmanagers.bluetooth.BluetoothStatusChangeEventManager;
import com.bribevia.zlogbook.services.MessageReceiverService;

public final class ConnectionStatusListener implements BluetoothStatusChangeEventManager.BluetoothStatusChangeListener {

    // Selects which handler the status change is forwarded to.
    public final int kind;
    public final MainActivity activity;
    /**
     * Typed as Object so one class can serve both roles; execute casts it by kind on every event.
     */
    public final Object target;
    public final BluetoothDeviceData data;

    public ConnectionStatusListener(MainActivity activity, Object target, BluetoothDeviceData data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void execute(BluetoothStatus status, BluetoothDevice device) {
        switch (this.kind) {
            case 0: {
                MessageReceiverService service = (MessageReceiverService) this.target;
                MainActivity.onServiceStatusChanged(this.activity, service, this.data, status, device);
                return;
            }
            // Reached for every kind but 0, so kind 1 and kind 7 both go to onDialogStatusChanged.
            default: {
                ProgressDialog dialog = (ProgressDialog) this.target;
                MainActivity.onDialogStatusChanged(this.activity, dialog, this.data, status, device);
                return;
            }
        }
    }
}
