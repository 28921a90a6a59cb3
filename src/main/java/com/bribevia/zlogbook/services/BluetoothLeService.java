/*
 * Keeps a single BLE link. connect tears down any previous GATT connection and queue, starts a
 * fresh BLEQueue drained by its own daemon worker thread, and opens GATT. The GATT callback then
 * discovers services, stores the FIFO characteristic and reports CONNECTED. Notifications from the
 * peer are rebroadcast as intents. Every state change goes to two static listener registries
 * shared by all instances. The worker starts one queued write or notification enable at a time and
 * waits for a semaphore permit that onCharacteristicWrite or onDescriptorWrite releases. All
 * disconnect paths go through markDisconnected.
 */
package com.bribevia.zlogbook.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bribevia.zlogbook.bluetooth.BluetoothStatus;
import com.bribevia.zlogbook.eventmanagers.bluetooth.BluetoothStatusChangeEventManager;
import com.bribevia.zlogbook.utils.BLEQueue;
import com.bribevia.zlogbook.utils.FIFOQueue;
import com.bribevia.zlogbook.utils.QueueItem;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Holds the GATT connection to one buoy over the u-blox serial port service. Received data is
 * broadcast in-package as com.ublox.BLE.ACTION_DATA_AVAILABLE; writes go through a BLEQueue, one
 * GATT operation at a time.
 */
public class BluetoothLeService extends ZSosService {
	/**
	 * Receivers match these exact action strings. EXTRA_UUID carries the characteristic UUID as
	 * text and EXTRA_DATA carries the raw notified bytes.
	 */
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.ublox.BLE.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.ublox.BLE.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_UUID = "com.ublox.BLE.EXTRA_UUID";
	public static final String EXTRA_DATA = "com.ublox.BLE.EXTRA_DATA";

	/**
	 * onServicesDiscovered looks up the FIFO characteristic only inside the serial port service,
	 * so both UUIDs must match the peer.
	 */
	public static final UUID SERIAL_PORT_SERVICE = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701");
	public static final UUID FIFO_CHARACTERISTIC = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703");
	/**
	 * The standard Client Characteristic Configuration descriptor. setCharacteristicNotification
	 * only enables local delivery; writing ENABLE_NOTIFICATION_VALUE here is what makes the peer
	 * start sending.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Longest wait for the callback of one GATT operation before the next one is started.
	 */
	private static final long OPERATION_TIMEOUT_MS = 2000;

	/**
	 * Both registries share one runner, so on each change the plain listeners run before the
	 * global ones, in trigger order.
	 */
	private static final FIFOQueue statusEventRunner = new FIFOQueue();
	private static final BluetoothStatusChangeEventManager bluetoothStatusChangeEventManager = new BluetoothStatusChangeEventManager(statusEventRunner);
	private static final BluetoothStatusChangeEventManager globalBluetoothStatusChangeEventManager = new BluetoothStatusChangeEventManager(statusEventRunner);
	/**
	 * Static and volatile, so it is shared by all instances and readable from any thread; this
	 * class only stores it.
	 */
	private static volatile boolean bootloaderMode = false;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice mCurrentDevice;
	private BluetoothGattCharacteristic mCharacteristic;
	/**
	 * Written under the lock but read without it by getConnectionState, hence volatile.
	 */
	private volatile BluetoothStatus mConnectionState = BluetoothStatus.DISCONNECTED;
	/**
	 * Replaced on every connect and nulled by closeGatt. A worker compares its own queue against
	 * this field to learn whether its connection is still the current one.
	 */
	private BLEQueue mQueue;
	/**
	 * Starts with zero permits. It is shared by every worker, so processQueue drains it before
	 * each start to discard permits left over from earlier or late callbacks.
	 */
	private final Semaphore operationDone = new Semaphore(0);

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Services are discovered only once the link is up, and the state stays CONNECTING
			// until the characteristic is found.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.d("BT_CONN", "Connected to GATT server, discovering services");
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d("BT_CONN", "Disconnected from GATT server (" + status + ")");
				onGattDisconnected();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// getService returns null when the peer lacks the serial service. Null is passed on,
			// so discovery is still broadcast but CONNECTED is never reported.
			BluetoothGattService service = gatt.getService(SERIAL_PORT_SERVICE);
			onCharacteristicDiscovered(service != null ? service.getCharacteristic(FIFO_CHARACTERISTIC) : null);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A permit is released whatever the status, so a failed write still ends the worker's
			// wait and the queue moves on.
			operationDone.release();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			operationDone.release();
		}

		// Platforms before API 33 call this overload, which reads the value off the
		// characteristic; newer ones call the three-argument overload below with the value passed
		// separately.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			broadcastData(characteristic, value);
		}
	};

	public static void addBluetoothStatusChangeListener(String id, BluetoothStatusChangeEventManager.BluetoothStatusChangeListener listener, BluetoothStatus... status) {
		bluetoothStatusChangeEventManager.addBluetoothStatusChangeListener(id, listener, status);
	}

	public static void removeBluetoothStatusChangeListenerById(String id, BluetoothStatus... status) {
		bluetoothStatusChangeEventManager.removeBluetoothStatusChangeListenerById(id, status);
	}

	public static void addGlobalBluetoothStatusChangeListener(String id, BluetoothStatusChangeEventManager.BluetoothStatusChangeListener listener, BluetoothStatus... status) {
		globalBluetoothStatusChangeEventManager.addBluetoothStatusChangeListener(id, listener, status);
	}

	public static void removeGlobalBluetoothStatusChangeListenerById(String id, BluetoothStatus... status) {
		globalBluetoothStatusChangeEventManager.removeBluetoothStatusChangeListenerById(id, status);
	}

	public static boolean isBootloaderMode() {
		return bootloaderMode;
	}

	public static void setBootloaderMode(boolean bootloaderMode) {
		BluetoothLeService.bootloaderMode = bootloaderMode;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Android calls onUnbind once all clients have unbound, so no GATT connection outlives
		// them; close also announces DISCONNECTED if the state was not already that.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Returns false when the device has no Bluetooth adapter.
	 */
	public boolean initialize() {
		// getSystemService can return null, e.g. on a device without Bluetooth support.
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			Log.e("BT_CONN", "Unable to initialize BluetoothManager.");
			return false;
		}
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// While the adapter is null, connect refuses every address.
		return mBluetoothAdapter != null;
	}

	/**
	 * Drops any earlier connection without a DISCONNECTED event, moves to CONNECTING and opens the
	 * GATT connection. CONNECTED follows once the serial characteristic is found.
	 */
	public synchronized boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w("BT_CONN", "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// closeGatt does not announce DISCONNECTED, so listeners of an earlier link see CONNECTING
		// next, not DISCONNECTED first.
		closeGatt();
		// The device is set before the state change because setConnectionState notifies listeners
		// only when mCurrentDevice is non-null.
		mCurrentDevice = mBluetoothAdapter.getRemoteDevice(address);
		setConnectionState(BluetoothStatus.CONNECTING);

		// The worker is bound to this queue object. After a later connect or close, its getGattFor
		// calls return null and it stops starting operations.
		final BLEQueue queue = new BLEQueue();
		mQueue = queue;
		Thread worker = new Thread(() -> processQueue(queue), "ble-queue");
		// A daemon thread, so a worker still blocked on its queue does not keep the process alive.
		worker.setDaemon(true);
		worker.start();

		// autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on dual-mode
		// devices.
		mBluetoothGatt = mCurrentDevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
		return mBluetoothGatt != null;
	}

	/**
	 * DISCONNECTED follows from the GATT callback.
	 */
	public synchronized void disconnect() {
		// The characteristic is cleared later, by onGattDisconnected, when the callback arrives.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Moves to DISCONNECTED at once, without waiting for the GATT callback, and forgets the
	 * device.
	 */
	public synchronized void disconnectDevice() {
		// mCurrentDevice is cleared only after markDisconnected; clearing it first would make
		// setConnectionState skip the DISCONNECTED event. Any later GATT callback finds the state
		// already DISCONNECTED and announces nothing.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
		mCharacteristic = null;
		markDisconnected();
		mCurrentDevice = null;
	}

	/**
	 * Releases the GATT connection and stops its write queue. No GATT callback follows, so this
	 * moves to DISCONNECTED too.
	 */
	public synchronized void close() {
		// The GATT is closed first, so callbacks stop before DISCONNECTED is announced.
		closeGatt();
		markDisconnected();
	}

	public synchronized BluetoothDevice getCurrentDevice() {
		return mCurrentDevice;
	}

	public BluetoothStatus getConnectionState() {
		return mConnectionState;
	}

	/**
	 * Listeners of both registries run later, on the status event thread.
	 */
	public synchronized void setConnectionState(BluetoothStatus status) {
		// The field is set even without a device, but listeners are notified only when a device is
		// known. For example, close before any connect stores DISCONNECTED and notifies nobody.
		mConnectionState = status;
		if (mCurrentDevice != null) {
			bluetoothStatusChangeEventManager.triggerStatusChangeListeners(status, mCurrentDevice);
			globalBluetoothStatusChangeEventManager.triggerStatusChangeListeners(status, mCurrentDevice);
		}
	}

	/**
	 * Null until the serial characteristic of the current connection is discovered.
	 */
	public synchronized BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
		return mCharacteristic;
	}

	public synchronized void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Enabling needs a descriptor write that must not overlap other GATT operations, so it is
		// queued. Disabling only changes local delivery, runs at once and writes no descriptor.
		// Both branches require a prior connect, because mQueue and mBluetoothGatt are null after
		// close.
		if (enabled) {
			mQueue.addNotification(characteristic);
		} else {
			mBluetoothGatt.setCharacteristicNotification(characteristic, false);
		}
	}

	public synchronized void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
		// The data waits in the queue and is copied onto the characteristic only when the worker
		// starts this item.
		mQueue.addWrite(characteristic, data);
	}

	private synchronized void onCharacteristicDiscovered(BluetoothGattCharacteristic characteristic) {
		mCharacteristic = characteristic;
		// Broadcast even for a null characteristic, so receivers learn that discovery finished
		// either way.
		broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
		if (characteristic != null) {
			setConnectionState(BluetoothStatus.CONNECTED);
		} else {
			Log.w("BT_CONN", "Serial port characteristic not found");
		}
	}

	private synchronized void onGattDisconnected() {
		mCharacteristic = null;
		markDisconnected();
	}

	/**
	 * DISCONNECTED is announced once, however many of the disconnect paths run.
	 */
	private synchronized void markDisconnected() {
		// If the GATT callback and close both run, the first sets DISCONNECTED and the second
		// finds it set and returns without notifying.
		if (mConnectionState != BluetoothStatus.DISCONNECTED) {
			setConnectionState(BluetoothStatus.DISCONNECTED);
		}
	}

	private synchronized void closeGatt() {
		// Terminating ends the worker's loop, and nulling the field makes any item it still takes
		// resolve to no GATT.
		if (mQueue != null) {
			mQueue.terminate();
			mQueue = null;
		}
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mCharacteristic = null;
	}

	/**
	 * The connection a queue belongs to; null once that queue is no longer the current one.
	 */
	private synchronized BluetoothGatt getGattFor(BLEQueue queue) {
		// For example, after a reconnect the old worker's queue no longer equals mQueue, so it
		// gets null while the new worker gets the new GATT.
		return queue == mQueue ? mBluetoothGatt : null;
	}

	/**
	 * Worker loop of one connection: starts one GATT operation and waits for its callback, or for
	 * the timeout, before the next. Ends when the queue is terminated.
	 */
	private void processQueue(BLEQueue queue) {
		QueueItem item;
		while ((item = queue.getNextItem()) != null) {
			BluetoothGatt gatt = getGattFor(queue);
			// Items of a stale queue are consumed and dropped without being started, until
			// terminate ends the loop.
			if (gatt == null) {
				continue;
			}
			// Without the drain, a permit from an earlier timed-out operation would satisfy this
			// wait at once and let two GATT operations overlap.
			operationDone.drainPermits();
			if (startOperation(gatt, item)) {
				try {
					// After 2000 ms without a callback the item is given up and the next starts; a
					// late permit from it is drained before the following start.
					if (!operationDone.tryAcquire(OPERATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
						Log.w("BT_CONN", "No callback for GATT operation " + item.itemType);
					}
				} catch (InterruptedException e) {
					// An interrupt ends this worker for good; items still in its queue are never
					// started.
					return;
				}
			} else {
				Log.w("BT_CONN", "GATT operation " + item.itemType + " not started");
			}
		}
	}

	private boolean startOperation(BluetoothGatt gatt, QueueItem item) {
		switch (item.itemType) {
			case BLEQueue.ITEM_TYPE_NOTIFICATION:
				// Local delivery is turned on before the descriptor write, so notifications
				// arriving right after the write are not lost.
				gatt.setCharacteristicNotification(item.characteristic, true);
				BluetoothGattDescriptor descriptor = item.characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
				// Without the descriptor the item fails fast: false is returned, a warning is
				// logged and the worker does not wait.
				if (descriptor == null) {
					return false;
				}
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				return gatt.writeDescriptor(descriptor);
			case BLEQueue.ITEM_TYPE_WRITE:
				// The value is placed on the shared characteristic object immediately before the
				// write, so each queued item writes its own bytes even when several target the
				// same characteristic.
				item.characteristic.setValue(item.data);
				return gatt.writeCharacteristic(item.characteristic);
			default:
				return false;
		}
	}

	private void broadcastData(BluetoothGattCharacteristic characteristic, byte[] data) {
		broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE)
								.putExtra(EXTRA_UUID, characteristic.getUuid().toString())
								.putExtra(EXTRA_DATA, data));
	}

	private void broadcastUpdate(Intent intent) {
		// Restricting the intent to this package keeps other apps from receiving the buoy's data.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
