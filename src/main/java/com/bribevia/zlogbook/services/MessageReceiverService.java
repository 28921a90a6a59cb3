/*
 * Routes Bluetooth LE data to the right processor and dispatches decoded messages to consumers
 * registered per opcode, and writes outgoing messages in 20-byte pieces. Incoming data arrives as
 * ACTION_DATA_AVAILABLE broadcasts. It goes to the bootloader processor, whose output feeds
 * HexFile.processAck, or to the application processor, whose output passes through
 * onMessageReceived. onBind must run first: it connects this service's declaration, and the
 * BluetoothLeService initialized callback then stores the shared LE service and registers the
 * receiver. sendMessage, connect and the disconnect paths dereference that stored LE service. A
 * static shouldNotify flag limits disconnect notifications to one per connection attempt.
 */
package com.bribevia.zlogbook.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bribevia.zlogbook.GuiManager;
import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.bluetooth.ApplicationMessageProcessor;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageConsumer;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageProcessor;
import com.bribevia.zlogbook.bluetooth.BluetoothStatus;
import com.bribevia.zlogbook.bluetooth.BootloaderMessageProcessor;
import com.bribevia.zlogbook.utils.EventManager;
import com.bribevia.zlogbook.utils.HexFile;
import com.bribevia.zlogbook.utils.NotificationBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class MessageReceiverService extends ZSosService {
	/**
	 * Chooses what disconnectBluetoothService(NotificationType) shows; SILENT shows nothing but
	 * still clears shouldNotify like the other types.
	 */
	public enum NotificationType {
		SILENT, SHUTDOWN, CONNECTION_LOST,
	}

	/**
	 * Largest payload per characteristic write; sendMessage splits anything longer into pieces of
	 * at most this size.
	 */
	private static final int MAX_PACKAGE_SIZE = 20;

	public static BluetoothAdapter mBluetoothAdapter;
	public static BluetoothDevice currentDevice;

	/**
	 * Static, set in onBluetoothServiceInitialized and cleared in onBluetoothServiceDisconnected;
	 * callers other than disconnect, getBluetoothStatus and getCurrentDevice assume it is set.
	 */
	private static BluetoothLeService mBluetoothLeService;
	private final BluetoothMessageProcessor applicationMessageProcessor;

	private final BootloaderMessageProcessor bootloaderMessageProcessor;

	private final BroadcastReceiver mGattUpdateReceiver;
	/**
	 * Keyed by the opcode strings that onMessageReceived extracts, such as ":FF123", ":A12" or
	 * "OK".
	 */
	private final EventManager<BluetoothMessageConsumer> registeredMessageConsumers = new EventManager<>();
	/**
	 * Shared by all instances: cleared after the first disconnect notification and set back to
	 * true by the static CONNECTING listener, so each connection attempt produces at most one
	 * notification.
	 */
	private static boolean shouldNotify = true;
	/**
	 * Reset on connect and on every disconnect path so the next sendMessage enables characteristic
	 * notification on the new connection.
	 */
	private boolean characteristicNotificationEnabled = false;
	/**
	 * Guards unregisterReceiver, because both LE service disconnection and onUnbind try to
	 * unregister the same receiver.
	 */
	private boolean receiverRegistered = false;
	private GuiManager guiManager = null;
	static {
		// Registered once at class load under a fixed id, so it fires on every CONNECTING
		// transition whether or not an instance is bound.
		BluetoothLeService
				.addBluetoothStatusChangeListener("reset-notification-status",
												  MessageReceiverService::enableNotifications,
												  BluetoothStatus.CONNECTING);
		// Declared at class load, before any connect call, because ServiceDeclaration.connect
		// wraps the dependency list as unmodifiable.
		ServiceDeclaration.getInstance(MessageReceiverService.class).addServiceDependency(BluetoothLeService.class);
	}

	public MessageReceiverService() {
		super();
		// Text decoded by the application processor comes back through onMessageReceived for
		// opcode dispatch.
		applicationMessageProcessor = new ApplicationMessageProcessor(this, this::onMessageReceived);
		// bootloader messages are not forwarded to the registered consumers; they are the acks HexFile waits for
		bootloaderMessageProcessor = new BootloaderMessageProcessor(this, message -> {
			HexFile.processAck(message);
		});
		// Only ACTION_DATA_AVAILABLE is acted on; the services-discovered action also matches the
		// filter but is ignored here.
		mGattUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
					String characteristicUUID = intent
							.getStringExtra(BluetoothLeService.EXTRA_UUID);
					byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
					String dataString = new String(data);
					// The mode is read for each packet, so switching it redirects the very next
					// packet.
					if(BluetoothLeService.isBootloaderMode()) {
						Log.d("BT_CONN", "Bootloader mode: ON");
						bootloaderMessageProcessor.processMessage(characteristicUUID, dataString);
					}
					else
					{
						Log.d("BT_CONN", "Bootloader mode: OFF");
						applicationMessageProcessor.processMessage(characteristicUUID, dataString);
					}

				}
			}
		};
	}

	/**
	 * Device data is looked up by the current device's address and is null when disconnected or
	 * unknown; the GUI manager passed along is null until attachGuiManager and after onUnbind.
	 */
	private void dispatchToConsumer(String message, BluetoothMessageConsumer consumer) {
			BluetoothDeviceData deviceData = getCurrentDevice()
																		 .map(BluetoothDevice::getAddress)
																		 .flatMap(MainActivity.actionBarManager::getDeviceData)
																		 .orElse(null);

			consumer.consume(getGuiManager(), deviceData, message);
	}

	/**
	 * Extracts the opcode from the message prefix. Examples: ":FF12,abc" gives ":FF12," (six
	 * characters), ":A12,xyz" gives ":A12" (four characters), and exactly "OK,28\r\n" gives "OK".
	 * Any other text, and any ":" message too short for its substring, is not dispatched.
	 */
	private void onMessageReceived(String message) {
		String receivedOpCode = null;

		if(message.startsWith(":FF")) {
			receivedOpCode = message.substring(0, 6);
		}
		else if(message.startsWith(":"))
		{
			receivedOpCode = message.substring(0, 4);
		}
		else if("OK,28\r\n".equals(message))
		{
			receivedOpCode = "OK";
		}

		if(receivedOpCode != null) {
			registeredMessageConsumers.trigger(receivedOpCode, consumer -> dispatchToConsumer(message, consumer));
		}
	}

	/**
	 * DISCONNECTED listener added in onBind; it clears the notification flag so a reconnect
	 * enables notification again.
	 */
	private void resetBluetoothConfig(BluetoothStatus status, BluetoothDevice device) {
		mBluetoothLeService.disconnectDevice();
		characteristicNotificationEnabled = false;
	}

	private void disconnectBluetoothServiceFromStatus(BluetoothStatus status, BluetoothDevice device) {
		disconnectBluetoothService();
	}

	/**
	 * Runs once BluetoothLeService and its dependencies are bound. It stores the LE service,
	 * registers the GATT receiver, reconnects to any device the LE service still holds, and adds
	 * the DISCONNECTED listener that tears the connection down.
	 */
	private void onBluetoothServiceInitialized(BluetoothLeService bluetoothLeService) {
		mBluetoothLeService = bluetoothLeService;
		if (!mBluetoothLeService.initialize()) {
			stopSelf();
		}

		ContextCompat.registerReceiver(
				this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
		receiverRegistered = true;

		BluetoothDevice currentDevice = mBluetoothLeService.getCurrentDevice();
		if (currentDevice != null) {
			mBluetoothLeService.connect(currentDevice.getAddress());
		}

		BluetoothLeService
				.addBluetoothStatusChangeListener("disconnect-service-on-bt-disconnected",
												  this::disconnectBluetoothServiceFromStatus,
												  BluetoothStatus.DISCONNECTED);
	}

	/**
	 * Mirror of onBluetoothServiceInitialized: drops the receiver and the stored LE service so
	 * later calls see the service as unavailable.
	 */
	private void onBluetoothServiceDisconnected() {
		if (receiverRegistered) unregisterReceiver(mGattUpdateReceiver);
		receiverRegistered = false;
		mBluetoothLeService = null;
	}

	public static void enableNotifications(BluetoothStatus status, BluetoothDevice device) {
		shouldNotify = true;
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	public void attachGuiManager(GuiManager guiManager) {
		this.guiManager = guiManager;
	}

	/**
	 * Requires the LE service to be initialized; the device's address is what
	 * BluetoothLeService.connect receives.
	 */
	public void connect(BluetoothDevice device) {
		// A new connection needs notification enabled again, even when it replaces one silently.
		characteristicNotificationEnabled = false;
		mBluetoothLeService.connect(device.getAddress());
	}

	/**
	 * Does nothing when the LE service is not bound; otherwise it also shows the CONNECTION_LOST
	 * notification if shouldNotify is still set.
	 */
	public void disconnect() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			disconnectBluetoothService();
		}
	}

	public void disconnectBluetoothService() {
		disconnectBluetoothService(NotificationType.CONNECTION_LOST);
	}

	public BluetoothStatus getBluetoothStatus() {
		if (mBluetoothLeService != null) {
			return mBluetoothLeService.getConnectionState();
		}
		return BluetoothStatus.DISCONNECTED;
	}

	/**
	 * The status check keeps the LE service from being dereferenced while it is null, because
	 * getBluetoothStatus reports DISCONNECTED in that case.
	 */
	public Optional<BluetoothDevice> getCurrentDevice() {
		if (getBluetoothStatus() != BluetoothStatus.DISCONNECTED) {
			return Optional.ofNullable(mBluetoothLeService.getCurrentDevice());
		}
		return Optional.empty();
	}

	public GuiManager getGuiManager() {
		return guiManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		BluetoothLeService
				.addBluetoothStatusChangeListener("reset-bluetooth-config-on-disconnect",
												  this::resetBluetoothConfig,
												  BluetoothStatus.DISCONNECTED);

		final ServiceDeclaration<MessageReceiverService> serviceDeclaration = ServiceDeclaration
				.getInstance(MessageReceiverService.class);
		ServiceDeclaration
				.getInstance(BluetoothLeService.class)
				.addOnServiceInitializedListener(this::onBluetoothServiceInitialized);
		ServiceDeclaration
				.getInstance(BluetoothLeService.class)
				.addOnServiceDisconnectedListener(this::onBluetoothServiceDisconnected);
		serviceDeclaration.connect(this);
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		BluetoothLeService
				.removeBluetoothStatusChangeListenerById("reset-bluetooth-config-on-disconnect",
														 BluetoothStatus.DISCONNECTED);
		guiManager = null;
		if (receiverRegistered) unregisterReceiver(mGattUpdateReceiver);
		receiverRegistered = false;
		return super.onUnbind(intent);
	}

	public BluetoothMessageConsumer registerMessageConsumer(
			String messageType,
			BluetoothMessageConsumer consumer) {
		return registeredMessageConsumers.register(messageType, consumer);
	}

	/**
	 * Enables notification before the first write on a connection, then writes the message whole
	 * or in pieces. Returns true once every write call returns, and false on any exception or when
	 * no characteristic is available.
	 */
	public boolean sendMessage(byte... message) {
		Log.d("MESSAGES_DEV",
			  new String(message, StandardCharsets.UTF_8).replaceAll("\r", "\\\\r")
														 .replaceAll("\n", "\\\\n"));

		BluetoothGattCharacteristic characteristic = mBluetoothLeService
				.getBluetoothGattCharacteristic();

		// A null characteristic means there is no connected device; the user gets a toast instead
		// of a write.
		if (characteristic != null) {
			try {
				if (!characteristicNotificationEnabled) {
					mBluetoothLeService.setCharacteristicNotification(characteristic, true);
					characteristicNotificationEnabled = true;
				}

				Log.d("MESSAGES_DEV", "Message length: " + message.length);
				if(message.length <= MAX_PACKAGE_SIZE) {
					mBluetoothLeService.writeCharacteristic(characteristic, message);
				}
				else
				{
					// Example: a 45-byte message is written as pieces of 20, 20 and 5 bytes, in
					// order.
					for(int i = 0; i < message.length; i += MAX_PACKAGE_SIZE) {
						byte[] msg = new byte[Math.min(MAX_PACKAGE_SIZE, message.length - i)];
						System.arraycopy(message, i, msg, 0, msg.length);
						mBluetoothLeService.writeCharacteristic(characteristic, msg);
					}
				}

				Log.d("MESSAGES_DEV", "Message successfully sent");
				return true;
			} catch (Exception e) {
				Log.e("MESSAGES_DEV", e.getLocalizedMessage(), e);
				return false;
			}
		} else {
			try {
				throw new NullPointerException("A connection to the buoy is required");
			}
			catch (NullPointerException ex) {
				Log.e("MESSAGES_DEV", "A connection to the buoy is required", ex);
				guiManager.showToast(R.string.needs_device_connection);
				return false;
			}
		}
	}

	public boolean unregisterMessageConsumer(String messageType, BluetoothMessageConsumer consumer) {
		return registeredMessageConsumers.unregister(messageType, consumer);
	}

	public void updateBluetoothStatus(BluetoothStatus status) {
		mBluetoothLeService.setConnectionState(status);
	}

	/**
	 * The notification runs only while shouldNotify is set, and the teardown afterwards runs every
	 * time. The device data comes from the static currentDevice, not from the LE service.
	 */
	public void disconnectBluetoothService(NotificationType notificationType) {
		if (shouldNotify) {
			BluetoothDeviceData deviceData = Optional
					.ofNullable(currentDevice)
					.map(BluetoothDevice::getAddress)
					.flatMap(address -> MainActivity.actionBarManager.getDeviceData(address))
					.orElse(null);

			switch (notificationType) {
				case SILENT:
					break;
				case SHUTDOWN:
					final NotificationBuilder notification = new NotificationBuilder(
							getApplicationContext(), "device-shutdown", 2023, deviceData);
					notification
							.setText("Device disconnected", "The device is in shutdown mode")
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setIcon(R.drawable.ic_device);
					notification.show();
					break;
				case CONNECTION_LOST:
					new NotificationBuilder(getApplicationContext(), "connection_lost", 2022, deviceData)
							.setText(R.string.device_connection_lost,
									 R.string.device_connection_lost_content)
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setIcon(R.drawable.ic_device)
							.show();
			}
			// Cleared for every type, including SILENT, so later disconnects stay quiet until the
			// next CONNECTING status.
			shouldNotify = false;
		}
		mBluetoothLeService.disconnectDevice();
		mBluetoothLeService.close();
		characteristicNotificationEnabled = false;
	}
}
