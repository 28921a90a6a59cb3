/*
 * Packs one of three deferred actions into a single Consumer; kind decides how target and argument
 * are cast and what the accepted object must be. Kind 0 forwards one command, and kind 1 forwards
 * a list of commands, to a MainActivity together with the accepted device. Any other kind treats
 * the accepted object as an OnDeviceAdded listener and has the device manager call it with the
 * stored device. Types that don't match the kind throw ClassCastException inside accept.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.bluetooth.BluetoothCommand;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceManager;

import java.util.List;
import java.util.function.Consumer;

public final class ActivityConsumer implements Consumer {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ActivityConsumer(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0:
                MainActivity.forwardCommand((MainActivity) target, (BluetoothCommand) argument, (BluetoothDeviceData) obj);
                return;
            case 1:
                MainActivity.forwardCommandBatch((MainActivity) target, (List) argument, (BluetoothDeviceData) obj);
                return;
            default:
                ((BluetoothDeviceManager) target).invokeDeviceAdded((BluetoothDeviceData) argument,
                        (BluetoothDeviceManager.OnDeviceAdded) obj);
                return;
        }
    }
}
