/*
 * Routes a Bluetooth status change, with the device it concerns, to one of four static handlers on
 * MainActivity, chosen by a kind fixed at construction. One class serves all four listener roles,
 * so the caller must pair each kind with a target of the matching type: kinds 0 to 2 need a
 * MainActivity, and any other kind needs a ProgressDialog.
 */
package com.bribevia.zlogbook;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;

import com.bribevia.zlogbook.bluetooth.BluetoothStatus;
import com.bribevia.zlogbook.eventmanagers.bluetooth.BluetoothStatusChangeEventManager;

public final class BluetoothStatusDispatcher implements BluetoothStatusChangeEventManager.BluetoothStatusChangeListener {

    // Selects which handler the status change is forwarded to.
    public final int kind;
    /**
     * Passed as the first argument of the chosen handler; it is cast on each event, so a target of
     * the wrong type fails only then, with a ClassCastException.
     */
    public final Object target;

    public BluetoothStatusDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void execute(BluetoothStatus status, BluetoothDevice device) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                MainActivity.onBluetoothStatusChanged(activity, status, device);
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                MainActivity.onBluetoothStatusUpdated(activity, status, device);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                MainActivity.onBluetoothStatusReported(activity, status, device);
                return;
            }
            // Every kind other than 0, 1 and 2, negative ones included, lands here, so for kind 3
            // or -1 the target is cast to ProgressDialog.
            default: {
                ProgressDialog progressDialog = (ProgressDialog) this.target;
                MainActivity.onProgressStatusChanged(progressDialog, status, device);
                return;
            }
        }
    }
}
