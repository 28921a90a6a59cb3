/*
 * Routes a device-removed event, with its index and device data, to ActionBarManager for mode 0 or
 * to the listener held by a DeviceListAdapter for any other mode. The target object is cast to
 * match the chosen mode.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.adapters.DeviceListAdapter;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceManager;

public final class DeviceRemovedListener implements BluetoothDeviceManager.OnDeviceRemoved
{
    public final Object target;
    public final int mode;
    
    public DeviceRemovedListener(final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
    }
    
    @Override
    public final void onDeviceRemoved(final int n, final BluetoothDeviceData bluetoothDeviceData) {
        switch (this.mode) {
            default: {
                ((DeviceListAdapter)this.target).onBluetoothDeviceRemoved.onDeviceRemoved(n, bluetoothDeviceData);
                return;
            }
            case 0: {
                ActionBarManager.onDeviceRemoved((ActionBarManager)this.target, n, bluetoothDeviceData);
                return;
            }
        }
    }
}
