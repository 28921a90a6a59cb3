/*
 * Wraps one stored device with a mode so a DeviceListAdapter comparison can be passed wherever a
 * Predicate is taken. Because the raw Predicate type is implemented, test receives Object and
 * casts it, so any element that is not BluetoothDeviceData throws ClassCastException.
 */
package com.bribevia.zlogbook.adapters;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

import java.util.function.Predicate;

// Runs the DeviceListAdapter device comparison selected by mode
public final class SameDevicePredicate implements Predicate {
    public final int mode;
    public final BluetoothDeviceData device;

    public SameDevicePredicate(int mode, BluetoothDeviceData device) {
        this.mode = mode;
        this.device = device;
    }

    @Override
    public final boolean test(Object object) {
        // The stored device is passed first and the tested element second. Mode 0 uses
        // matchesDevice; any other mode uses isSameDevice.
        switch(this.mode) {
            case 0:
                return DeviceListAdapter.matchesDevice(this.device, (BluetoothDeviceData)object);
        }
        return DeviceListAdapter.isSameDevice(this.device, (BluetoothDeviceData)object);
    }
}
