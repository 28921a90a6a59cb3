/*
 * Captures an activity and a device so that one of four MainActivity updates can run later as a
 * Runnable. Mode 0 applies device status, 1 SOS status and 2 EEZ status; any other value shows the
 * firmware update dialog.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

public final class DeviceUpdateTask implements Runnable
{
    public final MainActivity mainActivity;
    public final BluetoothDeviceData device;
    public final int mode;
    
    public DeviceUpdateTask(final MainActivity mainActivity, final BluetoothDeviceData device, final int mode) {
        this.mode = mode;
        this.mainActivity = mainActivity;
        this.device = device;
    }
    
    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                MainActivity.showFirmwareUpdateDialog(this.mainActivity, this.device);
                return;
            }
            case 0: {
                MainActivity.applyDeviceStatus(this.mainActivity, this.device);
                return;
            }
            case 1: {
                MainActivity.applySosStatus(this.mainActivity, this.device);
                return;
            }
            case 2: {
                MainActivity.applyEezStatus(this.mainActivity, this.device);
                return;
            }
        }
    }
}
