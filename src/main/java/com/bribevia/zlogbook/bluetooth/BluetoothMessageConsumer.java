/*
 * Callback that handles one buoy reply line for a device, given the GUI manager.
 */
package com.bribevia.zlogbook.bluetooth;

import com.bribevia.zlogbook.GuiManager;

public interface BluetoothMessageConsumer {
    void consume(GuiManager manager, BluetoothDeviceData deviceData, String message);
}
