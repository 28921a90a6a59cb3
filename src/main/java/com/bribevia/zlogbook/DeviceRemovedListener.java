package com.bribevia.zlogbook;

import com.bribevia.zlogbook.adapters.DeviceListAdapter;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceManager;

/**
 * In mode 0 target must be an ActionBarManager, and in any other mode a DeviceListAdapter. A wrong
 * type fails with ClassCastException only when a device is removed.
 */
public final class DeviceRemovedListener implements BluetoothDeviceManager.OnDeviceRemoved
{
    public final Object target;
    public final int switching_field;
    
    public DeviceRemovedListener(final int switching_field, final Object target) {
        this.switching_field = switching_field;
        this.target = target;
    }
    
    @Override
    public final void onDeviceRemoved(final int n, final BluetoothDeviceData bluetoothDeviceData) {
        switch (this.switching_field) {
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
