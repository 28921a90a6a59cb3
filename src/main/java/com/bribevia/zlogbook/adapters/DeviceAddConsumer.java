/*
 * Adds each item it receives to a DeviceListAdapter and picks the add overload by kind: kind 0
 * casts the item to BluetoothDeviceData, and any other kind casts it to BluetoothDevice.
 */
package com.bribevia.zlogbook.adapters;

import android.bluetooth.BluetoothDevice;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

import java.util.function.Consumer;

public final class DeviceAddConsumer implements Consumer
{
	public final int kind;
	public final DeviceListAdapter adapter;

	public DeviceAddConsumer(DeviceListAdapter adapter, int kind)
	{
		this.kind = kind;
		this.adapter = adapter;
	}

	@Override
	public final void accept(Object item)
	{
		switch (this.kind)
		{
			default:
				this.adapter.add((BluetoothDevice) item);
				return;
			case 0:
				this.adapter.add((BluetoothDeviceData) item);
		}
	}
}
