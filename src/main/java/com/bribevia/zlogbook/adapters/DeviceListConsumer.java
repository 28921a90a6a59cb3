/*
 * Wraps one of four static DeviceListAdapter callbacks as a Consumer, so an Optional or stream can
 * feed each BluetoothDeviceData into the same list.
 */
package com.bribevia.zlogbook.adapters;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

import java.util.ArrayList;
import java.util.function.Consumer;

// Runs the DeviceListAdapter list callback selected by mode
public final class DeviceListConsumer implements Consumer {
    public final int mode;
    public final ArrayList list;

    public DeviceListConsumer(ArrayList list, int mode) {
        this.mode = mode;
        this.list = list;
    }

    @Override
    public final void accept(Object object) {
        // Modes 0 to 2 pick a named callback, and any other value, such as 3 or -1, falls through
        // to addConnectingAddressEntry. The element must be a BluetoothDeviceData, or the cast
        // throws ClassCastException.
        switch(this.mode) {
            case 0:
                DeviceListAdapter.addConnectedAddress(this.list, (BluetoothDeviceData)object);
                return;
            case 1:
                DeviceListAdapter.addConnectedAddressEntry(this.list, (BluetoothDeviceData)object);
                return;
            case 2:
                DeviceListAdapter.addConnectingAddress(this.list, (BluetoothDeviceData)object);
                return;
        }
        DeviceListAdapter.addConnectingAddressEntry(this.list, (BluetoothDeviceData)object);
    }
}
