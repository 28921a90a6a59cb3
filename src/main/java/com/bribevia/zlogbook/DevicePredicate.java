/*
 * Exposes one of four device checks, chosen by mode, as a Predicate; every branch casts the tested
 * object to BluetoothDeviceData.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.adapters.DeviceListAdapter;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.fragments.DeviceListFragment;

import java.util.function.Predicate;

public final class DevicePredicate implements Predicate
{
    public final int mode;
    
    public DevicePredicate(final int mode) {
        this.mode = mode;
    }
    
    @Override
    public final boolean test(final Object o) {
        final int mode = this.mode;
        BluetoothDeviceData bluetoothDeviceData;
        // Mode 0 is handled ahead of the switch and gives the same result a case 0 would.
        if (mode == 0) {
            bluetoothDeviceData = (BluetoothDeviceData)o;
            return MainActivity.isModernDevice(bluetoothDeviceData);
        }
        switch (mode) {
            // Any mode above 2, or a negative one, defers to isNotConnected.
            default: {
                bluetoothDeviceData = (BluetoothDeviceData)o;
                return DeviceListFragment.isNotConnected(bluetoothDeviceData);
            }
            case 1: {
                bluetoothDeviceData = (BluetoothDeviceData)o;
                return DeviceListAdapter.hasRawAdvertising(bluetoothDeviceData);
            }
            case 2: {
                bluetoothDeviceData = (BluetoothDeviceData)o;
                // True when the raw advertising string is null or empty; null is checked first, so
                // isEmpty is never called on null.
                return bluetoothDeviceData.rawAdvertisingString == null || bluetoothDeviceData.rawAdvertisingString.isEmpty();
            }
        }
    }
}
