/*
 * Declares one callback that receives BluetoothDeviceData when the current device changes.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

public interface OnCurrentDeviceChangedListener
{
    void onCurrentDeviceChanged(BluetoothDeviceData currentDevice);
}
