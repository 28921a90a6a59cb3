/*
 * Presents the devices held by a BluetoothDeviceManager as RecyclerView rows and keeps those rows
 * in step with manager events, Bluetooth status changes and user taps. The constructor subscribes
 * to the manager's add, update and remove callbacks, which post the matching notify call to the UI
 * thread. It also subscribes to BluetoothLeService login and disconnect statuses, which route into
 * setConnectedDevice and setConnectingDevice. Those two methods keep the manager from holding a
 * connected and a connecting device at once, and they rebind every row whose state changed. A
 * main-looper handler prunes expired devices every 15000 ms until stopOutOfRangeChecks cancels it.
 */
package com.bribevia.zlogbook.adapters;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.ActionConsumer;
import com.bribevia.zlogbook.DeviceActionConsumer;
import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceManager;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageBuilder;
import com.bribevia.zlogbook.bluetooth.BluetoothStatus;
import com.bribevia.zlogbook.databinding.ListitemDeviceBinding;
import com.bribevia.zlogbook.services.BluetoothLeService;
import com.bribevia.zlogbook.utils.NotificationBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Parcelable, but writeToParcel writes nothing, so an adapter rebuilt from a parcel has
 * neither an activity nor a manager.
 */
public class DeviceListAdapter extends RecyclerView.Adapter implements Parcelable {

    // region    VARIABLES

    private static final long MILLISECONDS_BETWEEN_OUT_OF_RANGE_CHECKS = 15000;

    // list of change listeners, kept by each adapter so they go with it
    private final List<OnListAdapterChangeEvent> listAdapterChangeEvents = new ArrayList<>();

    /**
     * Rebuilds an adapter through the Parcel constructor, which reads nothing from the parcel.
     */
    public static final Parcelable.Creator<DeviceListAdapter> CREATOR = new Parcelable.Creator<DeviceListAdapter>() {
        @Override
        public DeviceListAdapter createFromParcel(Parcel in) {
            return new DeviceListAdapter(in);
        }

        @Override
        public DeviceListAdapter[] newArray(int size) {
            return new DeviceListAdapter[size];
        }
    };

    private Fragment fragment;
    // Device for Context Menu
    private BluetoothDeviceData mContextMenuDevice = null;

    /**
     * Bound to the main looper, so the out-of-range checks posted here run on the UI thread. This
     * same handler is the one stopOutOfRangeChecks clears.
     */
    private final Handler connectionHandler = new Handler(Looper.getMainLooper());

    /**
     * Null in a parcel-restored adapter; the manager callbacks below check it before posting UI
     * work.
     */
    Activity activity;
    private BluetoothDeviceManager bluetoothDeviceManager;

    /**
     * Runs on whatever thread the manager reports from. The notify call is moved to the UI thread,
     * while the change listeners are told at once on the calling thread.
     */
    private BluetoothDeviceManager.OnDeviceAdded onBluetoothDeviceAdded =
            (position, bluetoothDeviceData) -> {
                if (activity != null) {
                    activity.runOnUiThread(() -> invokeNotifyItemInserted(position));
                }

                triggerOnListAdapterChangeListeners(this);
            };

    /**
     * Same pattern as the add callback: the row change is posted to the UI thread and the change
     * listeners run immediately.
     */
    private BluetoothDeviceManager.OnDeviceUpdated onBluetoothDeviceUpdated =
            (position, bluetoothDeviceData) -> {
                if (activity != null) {
                    activity.runOnUiThread(() -> invokeNotifyItemChanged(position));
                }

                triggerOnListAdapterChangeListeners(this);
            };

    /**
     * Besides removing the row, a device that was connected with version 14 or above is dropped
     * from the action bar and raises a high-priority connection-lost notification. Unlike the add
     * and update callbacks, this one does not call the change listeners.
     */
    public BluetoothDeviceManager.OnDeviceRemoved onBluetoothDeviceRemoved =
            (position, bluetoothDeviceData) -> {
                if (activity != null) {
                    activity.runOnUiThread(() -> invokeNotifyItemRemoved(position));
                }

                if (bluetoothDeviceData.isConnected() && bluetoothDeviceData.deviceVersion >= 14) {
                    MainActivity.actionBarManager.removeDevice(bluetoothDeviceData);

                    if (activity != null) {
                        new NotificationBuilder(activity, "connection_lost", 2022, bluetoothDeviceData)
                                .setText(R.string.notification_conn_lost, R.string.notification_conn_lost_short)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setIcon(R.drawable.ic_notification_fg_24dp)
                                .show();
                    }
                }
            };

    // endregion

    // region    CONSTRUCTOR

    public DeviceListAdapter(Activity activity, BluetoothDeviceManager bluetoothDeviceManager) {
        this.activity = activity;
        this.bluetoothDeviceManager = bluetoothDeviceManager;

        this.bluetoothDeviceManager.addListener(onBluetoothDeviceAdded);
        this.bluetoothDeviceManager.addListener(onBluetoothDeviceUpdated);
        this.bluetoothDeviceManager.addListener(onBluetoothDeviceRemoved);

        // On LOGGED_IN the device is looked up by address. If the manager does not hold it,
        // setConnectedDevice(null) clears the connected device instead. This runs on the service's
        // calling thread, and the row refreshes reach the UI thread through updateListItems.
        BluetoothLeService.addBluetoothStatusChangeListener("update-adapter-on-connect",
                (status, device) -> setConnectedDevice(
                        bluetoothDeviceManager.findAddress(device.getAddress()).orElse(null)),
                BluetoothStatus.LOGGED_IN);
        // On DISCONNECTED, a stored entry whose raw advertising string is null or empty gets
        // ActionConsumer(2) applied. Then both the connected and the connecting device are
        // cleared, which rebinds their old rows.
        BluetoothLeService.addBluetoothStatusChangeListener("update-adapter-on-disconnect",
                (status, device) -> activity.runOnUiThread(() -> {
                    bluetoothDeviceManager.findAddress(device.getAddress())
                            .filter(item -> {
                                String rawAdvertisingString = item.rawAdvertisingString;
                                return rawAdvertisingString == null || rawAdvertisingString.isEmpty();
                            })
                            .ifPresent(new ActionConsumer(2, bluetoothDeviceManager));
                    setConnectedDevice(null);
                    setConnectingDevice(null);
                }),
                BluetoothStatus.DISCONNECTED);

        // Schedule an initial out-of-range device check.
        connectionHandler.postDelayed(() -> removeOutOfRangeDevices(), MILLISECONDS_BETWEEN_OUT_OF_RANGE_CHECKS);
    }

    /**
     * Reads nothing from the parcel, so activity and manager stay null. The check scheduled here
     * hits the null-manager guard and returns without reposting, so no later checks run.
     */
    public DeviceListAdapter(Parcel in) {
        connectionHandler.postDelayed(() -> removeOutOfRangeDevices(), MILLISECONDS_BETWEEN_OUT_OF_RANGE_CHECKS);
    }

    // endregion

    // region    SOME LAMBDA METHODS

    public static boolean hasRawAdvertising(BluetoothDeviceData bluetoothDeviceData) {
        // True for any non-null string, including an empty one.
        return bluetoothDeviceData.rawAdvertisingString != null;
    }

    static byte[] getRawAdvertisingBytes(BluetoothDeviceData bluetoothDeviceData) {
        // Turns the stored hex string into bytes for add(BluetoothDevice). It is only reached
        // after hasRawAdvertising has passed.
        return BluetoothMessageBuilder.hexStringToByteArray(bluetoothDeviceData.rawAdvertisingString);
    }

    static boolean matchesDevice(BluetoothDeviceData bluetoothDeviceData, BluetoothDeviceData item) {
        // Used by onBindViewHolder to compare the manager's connecting device with the row's
        // device through equals.
        return item.equals(bluetoothDeviceData);
    }

    /**
     * These wrappers let the lambdas posted to the UI thread call the notify methods by name.
     */
    void invokeNotifyItemInserted(int position) {
        notifyItemInserted(position);
    }

    void invokeNotifyItemChanged(int position) {
        notifyItemChanged(position);
    }

    void invokeNotifyItemChangedFromList(int index) {
        notifyItemChanged(index);
    }

    void invokeNotifyItemRemoved(int position) {
        notifyItemRemoved(position);
    }

    static boolean isSameDevice(BluetoothDeviceData bluetoothDeviceData, BluetoothDeviceData item) {
        return item.equals(bluetoothDeviceData);
    }

    /**
     * These predicate and adder pairs let setConnectedDevice and setConnectingDevice append an
     * address only when the list lacks it. A device that is both the new and an old one therefore
     * appears once.
     */
    static boolean isNewConnectedAddress(List connectedAddresses, BluetoothDeviceData item) {
        return !connectedAddresses.contains(item.getAddress());
    }

    static void addConnectedAddress(List connectedAddresses, BluetoothDeviceData item) {
        connectedAddresses.add(item.getAddress());
    }

    static boolean isNotInConnectedAddresses(List connectedAddresses, BluetoothDeviceData item) {
        return !connectedAddresses.contains(item.getAddress());
    }

    static void addConnectedAddressEntry(List connectedAddresses, BluetoothDeviceData item) {
        connectedAddresses.add(item.getAddress());
    }

    static boolean isNotInConnectingAddresses(List connectingDeviceAddresses, BluetoothDeviceData item) {
        return !connectingDeviceAddresses.contains(item.getAddress());
    }

    static void addConnectingAddress(List connectingDeviceAddresses, BluetoothDeviceData item) {
        connectingDeviceAddresses.add(item.getAddress());
    }

    static boolean isNewConnectingAddress(List connectingDeviceAddresses, BluetoothDeviceData item) {
        return !connectingDeviceAddresses.contains(item.getAddress());
    }

    static void addConnectingAddressEntry(List connectingDeviceAddresses, BluetoothDeviceData item) {
        connectingDeviceAddresses.add(item.getAddress());
    }

    // endregion

    // region    METHODS

    private synchronized void removeOutOfRangeDevices() {
        // An adapter restored from a parcel has no manager, so it has nothing to check.
        if (bluetoothDeviceManager == null) {
            return;
        }
        // removeExpired drops the devices the manager judges expired and returns them. An empty
        // result skips the full view refresh.
        List<BluetoothDeviceData> bluetoothDeviceDataList = bluetoothDeviceManager.removeExpired();
        if (activity != null && !bluetoothDeviceDataList.isEmpty()) {
            ((MainActivity) activity).updateView();
        }

        // Reposts even when nothing expired, which keeps checks 15000 ms apart until
        // stopOutOfRangeChecks is called.
        connectionHandler.postDelayed(() -> removeOutOfRangeDevices(), MILLISECONDS_BETWEEN_OUT_OF_RANGE_CHECKS);
    }

    /**
     * Cancels the pending out-of-range check, when the activity holding the adapter is destroyed.
     */
    public void stopOutOfRangeChecks() {
        // Passing null removes every callback and message on this handler, and the only things
        // posted to it are the out-of-range checks.
        connectionHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Static and given the adapter explicitly, so the callback lambdas can pass this. Listeners
     * run in registration order on the caller's thread.
     */
    private static void triggerOnListAdapterChangeListeners(DeviceListAdapter adapter) {
        for (OnListAdapterChangeEvent listener: adapter.listAdapterChangeEvents) {
            listener.onListAdapterChangeEvent(adapter);
        }
    }

    /**
     * Scans every row and posts notifyItemChanged for each index whose address is in the list. If
     * several rows share an address, all of them refresh. Nothing is posted when activity is null.
     */
    private synchronized void updateListItems(List<String> changedAddresses) {
        // Update the rows of these addresses if they are present in list adapter
        int size = bluetoothDeviceManager.size();
        for (int i = 0; i < size; i++) {
            BluetoothDeviceData item = bluetoothDeviceManager.get(i);
            if (changedAddresses.contains(item.getAddress())) {
                if (activity != null) {
                    final int index = i;
                    activity.runOnUiThread(() -> invokeNotifyItemChangedFromList(index));
                }
            }
        }
    }

    /**
     * Adds a new device to this adapter.
     *
     * @param dev: Input to add
     */
    public synchronized void add(BluetoothDevice dev) {
        // A null device is ignored. If the manager already knows this address and holds raw
        // advertising for it, those bytes are reused; otherwise an empty array is passed on.
        if (dev != null) {
            byte[] deviceRawAdvertising = bluetoothDeviceManager.findAddress(dev.getAddress())
                    .filter(DeviceListAdapter::hasRawAdvertising)
                    .map(DeviceListAdapter::getRawAdvertisingBytes)
                    .orElse(new byte[0]);

            add(dev, deviceRawAdvertising);
        }
    }

    /**
     * Listeners are kept in a plain list, so adding the same listener twice makes it fire twice.
     */
    public void addOnListAdapterChangeListener(OnListAdapterChangeEvent listener) {
        listAdapterChangeEvents.add(listener);
    }

    /**
     * Returns context menu device
     * @return the device the context menu was opened for
     */
    public BluetoothDeviceData getContextMenuDevice() {
        // Set only by a long click on a row, and it keeps the last such device until the next long
        // click.
        return mContextMenuDevice;
    }

    /**
     * Return the size of the dataset (invoked by the layout manager)
     *
     * @return number of devices
     */
    @Override
    public synchronized int getItemCount() {
        // The row count follows the manager directly, so notify positions are the manager's
        // current indices.
        return bluetoothDeviceManager.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Casts to this adapter's ViewHolder, the only holder type onCreateViewHolder creates, and
        // forwards to the typed overload.
        onBindViewHolder((ViewHolder) holder, position);
    }

    /**
     * Update the content of an item in the list.
     *
     * @param address updated device address
     */
    public synchronized void refresh(String address) {
        // Unlike updateListItems, this calls notify on the caller's thread instead of posting it
        // to the UI thread. Every row matching the address is refreshed.
        int size = bluetoothDeviceManager.size();
        for (int i = 0; i < size; i++) {
            BluetoothDeviceData item = bluetoothDeviceManager.get(i);
            if (item.getAddress().equals(address)) {
                invokeNotifyItemChanged(i);
            }
        }
    }

    /**
     * Sets connected device and, if one is given, clears the connecting device
     *
     * @param device the connected device or null
     */
    public synchronized void setConnectedDevice(BluetoothDeviceData device) {
        // Collects the new device plus the old connecting and old connected devices, each address
        // once, before any state changes. That way rows both leaving and entering a state rebind.
        // Example: with A connecting and nothing connected, passing A gives [A], and A's row turns
        // from connecting to connected.
        List<String> changedAddresses = new ArrayList<>();

        if (device != null) {
            changedAddresses.add(device.getAddress());
        }
        bluetoothDeviceManager.getConnectingDevice()
                .filter(item -> isNewConnectedAddress(changedAddresses, item))
                .ifPresent(item -> addConnectedAddress(changedAddresses, item));

        bluetoothDeviceManager.getConnectedDevice()
                .filter(item -> isNotInConnectedAddresses(changedAddresses, item))
                .ifPresent(item -> addConnectedAddressEntry(changedAddresses, item));

        // Clearing the connecting device before setting the connected one keeps the two from both
        // being set. The stored entry then gets DeviceActionConsumer(2) applied.
        if (device != null) {
            bluetoothDeviceManager.setConnectingDevice(null);
            bluetoothDeviceManager.findAddress(device.getAddress()).ifPresent(new DeviceActionConsumer(2));
        }

        // With null, only the connected device is cleared and any connecting device stays set.
        bluetoothDeviceManager.setConnectedDevice(device);

        updateListItems(changedAddresses);
    }

    /**
     * Sets connecting device and, if one is given, clears the connected device
     * @param device the connecting device or null
     */
    public synchronized void setConnectingDevice(BluetoothDeviceData device) {
        // Mirrors setConnectedDevice with the same address collection. Here the connecting device
        // is set first, then the connected one is cleared, and DeviceActionConsumer(3) is applied
        // to the stored entry.
        List<String> changedAddresses = new ArrayList<>();

        if (device != null) {
            changedAddresses.add(device.getAddress());
        }

        bluetoothDeviceManager.getConnectingDevice()
                .filter(item -> isNotInConnectingAddresses(changedAddresses, item))
                .ifPresent(item -> addConnectingAddress(changedAddresses, item));

        bluetoothDeviceManager.getConnectedDevice()
                .filter(item -> isNewConnectingAddress(changedAddresses, item))
                .ifPresent(item -> addConnectingAddressEntry(changedAddresses, item));

        // Example: with B connected, tapping A gives changed [A, B], makes A connecting and clears
        // the connected device, so both rows rebind.
        bluetoothDeviceManager.setConnectingDevice(device);

        if (device != null) {
            bluetoothDeviceManager.setConnectedDevice(null);
            bluetoothDeviceManager.findAddress(device.getAddress()).ifPresent(new DeviceActionConsumer(3));
        }

        updateListItems(changedAddresses);
    }



    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The position is read once at bind time and captured by the listeners below, so a row
        // moved without a rebind still acts on its old index.
        final int pos = holder.getBindingAdapterPosition();

        if (pos != RecyclerView.NO_POSITION) {
            // holder.data feeds the context menu and is null when the holder has no adapter
            // position.
            holder.data = bluetoothDeviceManager.get(pos);
        } else {
            holder.data = null;
        }

        holder.binding.getRoot()
            .setOnClickListener(v -> {
                // A tap on the device that is already connected does nothing. Any other tap marks
                // it connecting, which clears the connected one, then asks MainActivity to connect
                // to it.
                if (pos != RecyclerView.NO_POSITION) {
                    BluetoothDeviceData connectingDevice = bluetoothDeviceManager.get(pos);
                    if (!connectingDevice.equals(bluetoothDeviceManager.getConnectedDevice().orElse(null))) {
                        setConnectingDevice(connectingDevice);
                        ((MainActivity) activity).requestConnection(connectingDevice);
                    }
                }
            });

        holder.binding.getRoot()
            .setOnLongClickListener(v -> {
                // Returning true consumes the long click. With a negative position it returns
                // false and default handling applies.
                if (pos >= 0) {
                    mContextMenuDevice = bluetoothDeviceManager.get(pos);
                    holder.binding.getRoot().showContextMenu();
                    return true;
                }
                return false;
            });

        // Set background color and background text

        BluetoothDeviceData bluetoothDeviceData = bluetoothDeviceManager.get(position);
        // The row's look is drawn from the position argument, while holder.data and the listeners
        // use the binding position read above.
        boolean isConnected = bluetoothDeviceManager.getConnectedDevice()
                .filter(item -> isSameDevice(bluetoothDeviceData, item))
                .isPresent();

        // Connected is tested before connecting, so if both ever matched, the row shows as
        // connected.
        if( isConnected ) {
            // device connected = green
            holder.binding.getRoot().setBackgroundColor(Color.parseColor("#FFD5FDD5"));
            holder.binding.deviceState.setText(R.string.device_status_connected);
            holder.binding.deviceState.setVisibility(View.VISIBLE);
        } else if (bluetoothDeviceManager.getConnectingDevice()
                .filter(item -> matchesDevice(bluetoothDeviceData, item))
                .isPresent()) {
            // Device connecting = transparent
            holder.binding.getRoot().setBackgroundColor(Color.TRANSPARENT);
            holder.binding.deviceState.setText(R.string.device_status_connecting);
            holder.binding.deviceState.setVisibility(View.VISIBLE);

        }

        else {
            // Device disconnected = transparent
            holder.binding.getRoot().setBackgroundColor(Color.TRANSPARENT);
            holder.binding.deviceState.setVisibility(View.GONE);
            holder.binding.deviceState.setText("");
        }

        // Set device name
        holder.binding.deviceName.setText(bluetoothDeviceData.isn);

        // Use connection and update states to determine visibility of the status indicators
        if(bluetoothDeviceData.isConnected() && !bluetoothDeviceData.isFirmwareUpdateMandatory() ) {
            // Connected but in a prohibited area
            holder.binding.prohibitedAreaIndicator.setVisibility(bluetoothDeviceData.exitedEez ? View.VISIBLE : View.GONE);

            // Battery status icons
            holder.binding.batteryOkIndicator.setVisibility(3 == bluetoothDeviceData.batteryStatus ? View.VISIBLE : View.GONE);
            // Only batteryStatus values 3, 1 and 0 each show one icon; any other value shows none.
            holder.binding.batteryChargingIndicator.setVisibility(1 == bluetoothDeviceData.batteryStatus ? View.VISIBLE : View.GONE);
            holder.binding.batteryLowIndicator.setVisibility(0 == bluetoothDeviceData.batteryStatus ? View.VISIBLE : View.GONE);

            // Flash indicators
            holder.binding.flashOnIndicator.setVisibility(bluetoothDeviceData.isFlashEnabled ? View.VISIBLE : View.GONE);
            // While connected, exactly one of the two flash icons is visible.
            holder.binding.flashOffIndicator.setVisibility(!bluetoothDeviceData.isFlashEnabled ? View.VISIBLE : View.GONE);

            // SOS indicator
            holder.binding.sosIndicator.setVisibility(bluetoothDeviceData.isAnySosEnabled() ? View.VISIBLE : View.GONE);
        } else {
            // Disconnected rows, and rows needing a mandatory update, hide every indicator so a
            // recycled view shows none from its previous device.
            holder.binding.prohibitedAreaIndicator.setVisibility(View.GONE);
            holder.binding.batteryOkIndicator.setVisibility(View.GONE);
            holder.binding.batteryChargingIndicator.setVisibility(View.GONE);
            holder.binding.batteryLowIndicator.setVisibility(View.GONE);
            holder.binding.flashOnIndicator.setVisibility(View.GONE);
            holder.binding.flashOffIndicator.setVisibility(View.GONE);
            holder.binding.sosIndicator.setVisibility(View.GONE);
        }


        // Disable line if the device firmware is newer than the expected version
        int expectedVersion = bluetoothDeviceData.getExpectedVersion();
        // The first matching branch wins. Any status text set here replaces the connected or
        // connecting text set above. A newer-than-expected version disables and dims the row,
        // except for type "DMS" at version 17. A recycled row starts enabled and opaque.
        holder.binding.getRoot().setEnabled(true);
        holder.binding.getRoot().setAlpha(1.0f);
        // Example: with expected version 16, version 17 disables the row unless the type is DMS,
        // in which case it falls through to the later branches. Version 18 is disabled for any
        // type.
        if( (bluetoothDeviceData.deviceVersion > expectedVersion) && !(bluetoothDeviceData.isType("DMS") && (17 == bluetoothDeviceData.deviceVersion)) ) {
            // More recent than expected version, cannot unlock controls with outdated app
            holder.binding.getRoot().setEnabled(false);
            holder.binding.deviceState.setText(R.string.status_cannot_unlock);
            holder.binding.deviceState.setVisibility(View.VISIBLE);
            holder.binding.getRoot().setAlpha(0.6f);
        }
        else if( bluetoothDeviceData.isFirmwareUpdateMandatory() ) {
            // Firmware update is mandatory
            holder.binding.deviceState.setText(R.string.status_unlock_fw_update);
            holder.binding.deviceState.setVisibility(View.VISIBLE);
        }
        else if( bluetoothDeviceData.canUpdateFirmware() && (expectedVersion >= 14) ) {
            // User can update firmware but still can use controls
            holder.binding.deviceState.setText(R.string.status_fw_update_available);
            holder.binding.deviceState.setVisibility(View.VISIBLE);
        }

        else if((bluetoothDeviceData.canUpdateMaps() && (expectedVersion >= 14) ) ) {
            holder.binding.deviceState.setText(R.string.status_update_maps);
            holder.binding.deviceState.setVisibility(View.VISIBLE);
            holder.binding.getRoot().setAlpha(1.0f);
        }
        else if( (bluetoothDeviceData.deviceVersion <= expectedVersion) && bluetoothDeviceData.isConnected() ) {
            // Everything correct, line left in normal state
            holder.binding.getRoot().setAlpha(1.0f);
        }
        else {
            holder.binding.getRoot().setAlpha(1.0f);
        }

        // Debug check to ensure invariant
        if(bluetoothDeviceManager.getConnectedDevice().isPresent() && bluetoothDeviceManager.getConnectingDevice().isPresent()) {
            // The exception is thrown and caught at once so the log carries a stack trace, and
            // binding carries on.
            try {
                throw new IllegalStateException("mConnectedDevice and mConnectingDevice cannot have value at the same time.");
            } catch (IllegalStateException e) {
                Log.e("DLA_STATE_CHECK", e.getMessage(), e);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        ListitemDeviceBinding binding = ListitemDeviceBinding.inflate(
                LayoutInflater.from(parent.getContext()),
                parent,
                false);

        // Requires a Fragment in the activity's screen container. Each row is
        // registered for a context menu so the long-click showContextMenu call opens one.
        Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        // Each new row view registers with that fragment once, at creation, and rebinding reuses
        // that registration.
        f.registerForContextMenu(binding.getRoot());

        return new ViewHolder(binding);
    }

    /**
     * Adds a new device to this adapter.
     *
     * @param dev: input to add
     * @param rawAdvertising raw advertising data of the device
     */
    public synchronized void add(BluetoothDevice dev, byte[] rawAdvertising) {
        if(dev == null) {
            return;
        }

        // fromAdvertising may yield nothing, in which case no device is added.
        BluetoothDeviceData.fromAdvertising(activity, dev, rawAdvertising).ifPresent(this::add);
    }

    public synchronized void add(BluetoothDeviceData bluetoothDeviceData) {
        // No notify call is made here; row inserts are posted by the OnDeviceAdded callback
        // registered in the constructor.
        MainActivity.actionBarManager.addDevice(bluetoothDeviceData);
        bluetoothDeviceManager.add(bluetoothDeviceData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so the parcel constructor has nothing to read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Called after each device add or update the manager reports.
     */
    public interface OnListAdapterChangeEvent {
        void onListAdapterChangeEvent(DeviceListAdapter adapter);
    }

    /**
     * Holds the row binding and the device last bound to it, and builds that row's context menu.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        private final ListitemDeviceBinding binding;
        private BluetoothDeviceData data = null;

        /**
         * Adds context menu listener when initializing a binding
         * @param binding binding of the list item
         */
        private ViewHolder(ListitemDeviceBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            // Add listener for onCreateContextMenu() call
            itemView.setOnCreateContextMenuListener(this);
        }

        /**
         * Relies on data set during bind, which is null for a holder bound without an adapter
         * position.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Inflate Context menu
            ((Activity) v.getContext()).getMenuInflater().inflate(R.menu.menu_remote_context, menu);

            // Make menu header visible
            menu.setHeaderTitle(data.isn);

            // Get connection status of our device instance
            boolean connectedDevice = data.isConnected();
            // Remove is offered only for a device remembered in the messages database, whatever
            // its connection state.
            boolean rememberedDevice = MainActivity.messagesDb.isRemembered(data.device);

            // Hide or show certain menu items based on connection status
            menu.findItem(R.id.menu_disconnect).setVisible(connectedDevice);
            menu.findItem(R.id.menu_connect).setVisible(!connectedDevice);
            menu.findItem(R.id.menu_device_info).setVisible(connectedDevice);
            menu.findItem(R.id.menu_remove).setVisible(rememberedDevice);
        }
    }

    // endregion

}
