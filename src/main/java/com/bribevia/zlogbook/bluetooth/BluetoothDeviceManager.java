package com.bribevia.zlogbook.bluetooth;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * <p>
 *     Class which keeps a list with the information for each device that is discovered via the
 * advertising in BLE. When a device to be added already exists in the list, but the two devices
 * have a different advertising string, the stored entry is replaced by the new one.
 *
 * </p>
 *
 * <p>
 *     Besides keeping track of the advertising information and status of each device, it also
 * sets the currently connected or connecting device, and serves to signal when a new device has been
 * added, updated, or removed.
 *
 * </p>
 */
public class BluetoothDeviceManager {
    /**
     * For 5 s after a disconnection, a changed advertisement for that address does not replace the
     * stored entry.
     */
    private static final long AFTER_DISCONNECTION_DELAY = 5000;

    static void invokeDeviceRemoved(int position, BluetoothDeviceData data, OnDeviceRemoved event) {
        event.onDeviceRemoved(position, data);
    }

    static void invokeDeviceUpdated(int position, BluetoothDeviceData data, OnDeviceUpdated event) {
        event.onDeviceUpdated(position, data);
    }

    public static boolean hasAddress(String address, BluetoothDeviceData data) {
        return Objects.equals(data.getAddress(), address);
    }

    private final List<BluetoothDeviceData> data = new ArrayList<>();
    private BluetoothDeviceData connectedDevice = null;
    private BluetoothDeviceData connectingDevice = null;
    private final List<OnDeviceAdded> onDeviceAddedEvents = new ArrayList<>();
    private final List<OnDeviceUpdated> onDeviceUpdatedEvents = new ArrayList<>();
    private final List<OnDeviceRemoved> onDeviceRemovedEvents = new ArrayList<>();

    /**
     * An existing address is replaced only if the raw advertising string differs and the delay
     * since lastDisconnection has passed. An entry never disconnected has lastDisconnection 0. The
     * replacement is a new instance: its lastDisconnection is 0, and connectedDevice and
     * connectingDevice still point at the old one.
     */
    public void add(BluetoothDeviceData device) {
        if (contains(device)) {
            /* Ensures that this method is not being called immediately after the
             * device has disconnected */
            for(int i = 0, s = data.size(); i < s; i++) {
                if(Objects.equals(data.get(i).getAddress(), device.getAddress())) {
                    // Seen again, so an entry that stays is not expired while the device advertises
                    data.get(i).lastSeenTime = device.lastSeenTime;
                    if (!Objects.equals(data.get(i).rawAdvertisingString, device.rawAdvertisingString) &&
                            data.get(i).lastDisconnection + AFTER_DISCONNECTION_DELAY < SystemClock.elapsedRealtime()) {
                        data.set(i, device);
                        final int position = i;
                        onDeviceUpdatedEvents.forEach(event -> invokeDeviceUpdated(position, device, event));
                    }
                    break;
                }
            }
        } else {
            data.add(device);
            // The device was just appended, so listeners receive size - 1 as its position.
            onDeviceAddedEvents.forEach(event -> invokeDeviceAdded(device, event));
        }
    }

    /**
     * An already registered listener (by equals) is not added twice.
     */
    public void addListener(OnDeviceAdded event) {
        if(!onDeviceAddedEvents.contains(event)) {
            onDeviceAddedEvents.add(event);
        }
    }

    public void addListener(OnDeviceUpdated event) {
        if(!onDeviceUpdatedEvents.contains(event)) {
            onDeviceUpdatedEvents.add(event);
        }
    }

    public void addListener(OnDeviceRemoved event) {
        if(!onDeviceRemovedEvents.contains(event)) {
            onDeviceRemovedEvents.add(event);
        }
    }

    /**
     * null is never contained. Matching is by address, like equals().
     */
    public boolean contains(BluetoothDeviceData device) {
        if(device == null) return false;
        for(BluetoothDeviceData data: data) {
            if(Objects.equals(data.getAddress(), device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first match in list order.
     */
    public Optional<BluetoothDeviceData> find(Predicate<? super BluetoothDeviceData> selector) {
        for(BluetoothDeviceData data : this.data) {
            if(selector.test(data)) {
                return Optional.of(data);
            }
        }
        return Optional.empty();
    }

    public Optional<BluetoothDeviceData> findAddress(String address) {
        if(address == null) return Optional.empty();
        return find(data -> hasAddress(address, data));
    }

    public BluetoothDeviceData get(int position) {
        return data.get(position);
    }

    public Optional<BluetoothDeviceData> getConnectedDevice() {
        return Optional.ofNullable(connectedDevice);
    }

    public Optional<BluetoothDeviceData> getConnectingDevice() {
        return Optional.ofNullable(connectingDevice);
    }

    public void invokeDeviceAdded(BluetoothDeviceData data, OnDeviceAdded event) {
        event.onDeviceAdded(this.data.size() - 1, data);
    }

    /**
     * Listeners receive the index the entry had before removal. Later entries have already shifted
     * down by one.
     */
    public void remove(int index) {
        BluetoothDeviceData data = this.data.remove(index);
        onDeviceRemovedEvents.forEach(event -> invokeDeviceRemoved(index, data, event));
    }

    public void remove(BluetoothDeviceData data) {
        // Scans from the end and removes at most one entry with that address. Stored entries must
        // have a non-null address.
        for (int i = this.data.size() - 1; i >= 0; i--) {
            if (this.data.get(i).getAddress().equals(data.getAddress())) {
                remove(i);
                break;
            }
        }
    }

    /**
     * The list entries of the connecting and connected devices are refreshed first, found by
     * address since add may have replaced them, so they are never collected as expired. Removal
     * happens after the scan because removing while iterating the list would throw
     * ConcurrentModificationException. Returns the removed entries, each already announced to the
     * remove listeners.
     */
    public List<BluetoothDeviceData> removeExpired() {
        if(connectingDevice != null) findAddress(connectingDevice.getAddress()).ifPresent(entry -> entry.lastSeenTime = SystemClock.elapsedRealtime());
        if(connectedDevice != null) findAddress(connectedDevice.getAddress()).ifPresent(entry -> entry.lastSeenTime = SystemClock.elapsedRealtime());
        List<BluetoothDeviceData> expired = new ArrayList<>();
        for(BluetoothDeviceData entry : data) {
            if (entry.isExpired()) expired.add(entry);
        }
        for(BluetoothDeviceData data : expired) {
            remove(data);
        }
        return expired;
    }

    public void removeListener(OnDeviceAdded event) {
        onDeviceAddedEvents.remove(event);
    }

    public void removeListener(OnDeviceUpdated event) {
        onDeviceUpdatedEvents.remove(event);
    }

    public void removeListener(OnDeviceRemoved event) {
        onDeviceRemovedEvents.remove(event);
    }

    public void setConnectedDevice(BluetoothDeviceData connectedDevice) {
        this.connectedDevice = connectedDevice;
    }

    public void setConnectingDevice(BluetoothDeviceData connectingDevice) {
        this.connectingDevice = connectingDevice;
    }

    public int size() {
        return data.size();
    }

    public interface OnDeviceAdded {
        void onDeviceAdded(int position, BluetoothDeviceData data);
    }

    public interface OnDeviceUpdated {
        void onDeviceUpdated(int position, BluetoothDeviceData data);
    }

    public interface OnDeviceRemoved {
        void onDeviceRemoved(int position, BluetoothDeviceData data);
    }
}
