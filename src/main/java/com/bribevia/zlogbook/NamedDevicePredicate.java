/*
 * Matches device data against a captured string, chosen by mode: mode 0 checks through
 * ActionBarManager.matchesIsn, and any other mode through BluetoothDeviceManager.hasAddress. The
 * string is passed first and the tested object is cast to BluetoothDeviceData.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceManager;

import java.util.function.Predicate;

public final class NamedDevicePredicate implements Predicate
{
    public final String value;
    public final int mode;
    
    public NamedDevicePredicate(final String value, final int mode) {
        this.mode = mode;
        this.value = value;
    }
    
    @Override
    public final boolean test(final Object o) {
        switch (this.mode) {
            default: {
                return BluetoothDeviceManager.hasAddress(this.value, (BluetoothDeviceData)o);
            }
            case 0: {
                return ActionBarManager.matchesIsn(this.value, (BluetoothDeviceData)o);
            }
        }
    }
}
