package com.bribevia.zlogbook.adapters;

import android.bluetooth.BluetoothDevice;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

import java.util.function.Function;

// Mode 0 maps device data through DeviceListAdapter, any other mode maps a BluetoothDevice to its address
public final class DeviceMapFunction implements Function {
    public final int mode;

    public DeviceMapFunction(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object object) {
        // Mode 0 expects BluetoothDeviceData elements. Every other mode expects a BluetoothDevice
        // and yields its address string.
        switch(this.mode) {
            case 0:
                return DeviceListAdapter.getRawAdvertisingBytes((BluetoothDeviceData)object);
        }
        return ((BluetoothDevice)object).getAddress();
    }
}
