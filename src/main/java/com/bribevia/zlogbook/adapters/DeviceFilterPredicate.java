/*
 * Tests a BluetoothDeviceData item against the stored list by handing both to one of four static
 * DeviceListAdapter checks chosen by kind: 0, 1 and 2 each select their own check, and any other
 * kind uses the default one.
 */
package com.bribevia.zlogbook.adapters;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

import java.util.ArrayList;
import java.util.function.Predicate;

public final class DeviceFilterPredicate implements Predicate
{
	public final ArrayList list;
	public final int kind;

	public DeviceFilterPredicate(ArrayList list, int kind)
	{
		this.kind = kind;
		this.list = list;
	}

	@Override
	public final boolean test(Object item)
	{
		switch (this.kind)
		{
			default:
				return DeviceListAdapter.isNewConnectingAddress(this.list, (BluetoothDeviceData) item);
			case 0:
				return DeviceListAdapter.isNewConnectedAddress(this.list, (BluetoothDeviceData) item);

			case 1:
				return DeviceListAdapter.isNotInConnectedAddresses(this.list, (BluetoothDeviceData) item);

			case 2:
				return DeviceListAdapter.isNotInConnectingAddresses(this.list, (BluetoothDeviceData) item);
		}
	}
}
