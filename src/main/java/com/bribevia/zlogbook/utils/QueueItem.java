/*
 * Holds one queued GATT operation: a type code, a characteristic and a payload, which is empty by
 * default.
 */
package com.bribevia.zlogbook.utils;

import android.bluetooth.BluetoothGattCharacteristic;

public class QueueItem
{
	private static final byte[] EMPTY_DATA = {};
	public int itemType = -1;
	public BluetoothGattCharacteristic characteristic = null;
	public byte[] data = EMPTY_DATA;
}
