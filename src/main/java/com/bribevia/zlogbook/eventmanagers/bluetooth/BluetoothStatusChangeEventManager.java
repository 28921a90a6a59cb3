/*
 * Keeps listeners keyed first by Bluetooth status and then by a caller-chosen string id. A status
 * change is fanned out by wrapping each matching listener in its own task and handing it to the
 * FIFOQueue given at construction. Adding and removing default to every status when none is
 * passed. All three operations lock on the manager, so creating a status map and reading it do not
 * interleave.
 */
package com.bribevia.zlogbook.eventmanagers.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.bribevia.zlogbook.bluetooth.BluetoothStatus;
import com.bribevia.zlogbook.services.BluetoothLeService;
import com.bribevia.zlogbook.utils.FIFOQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothStatusChangeEventManager {
    public interface BluetoothStatusChangeListener {
        void execute(BluetoothStatus newStatus, BluetoothDevice device);
    }

    /**
     * The outer key is the status and the inner map goes from id to listener, so registering the
     * same id again for a status replaces the earlier listener.
     */
    private final Map<BluetoothStatus, Map<String, BluetoothStatusChangeListener>> onBluetoothStatusChanged = new ConcurrentHashMap<>();
    private final FIFOQueue eventRunner;

    public BluetoothStatusChangeEventManager(FIFOQueue eventRunner) {
        this.eventRunner = eventRunner;
    }

    public void addBluetoothStatusChangeListener(String id, BluetoothStatusChangeListener listener, BluetoothStatus ... status) {
        // An empty varargs list means the listener is registered for all BluetoothStatus values.
        if (status.length == 0) {
            status = BluetoothStatus.values();
        }

        synchronized (this) {
            for (BluetoothStatus i : status) {
                if (!this.onBluetoothStatusChanged.containsKey(i))
                    this.onBluetoothStatusChanged.put(i, new ConcurrentHashMap<>());

                Map<String, BluetoothStatusChangeListener> listeners = this.onBluetoothStatusChanged.get(i);
                if (listeners != null) {
                    listeners.put(id, listener);
                }
            }
        }
    }

    public void removeBluetoothStatusChangeListenerById(String id, BluetoothStatus ... status) {
        // As when adding, passing no statuses removes the id from every status. Statuses that were
        // never registered are skipped by the containsKey check.
        if (status.length == 0) {
            status = BluetoothStatus.values();
        }

        synchronized (this) {
            for (BluetoothStatus i : status) {
                if (this.onBluetoothStatusChanged.containsKey(i)) {
                    this.onBluetoothStatusChanged.get(i).remove(id);
                }
            }
        }
    }

    public void triggerStatusChangeListeners(BluetoothStatus status, BluetoothDevice device) {
        synchronized (this) {
            Map<String, BluetoothStatusChangeListener> listeners = this.onBluetoothStatusChanged.get(status);

            // When this status has no listeners, the method returns before the device check, so a
            // null device throws only when someone is registered.
            if (listeners == null || listeners.size() <= 0) {
                return;
            }

            if (device == null) {
                throw new NullPointerException("Device cannot be NULL, new state (" + status + ")");
            }

            for (Map.Entry<String, BluetoothStatusChangeListener> registration : listeners.entrySet()) {
                this.eventRunner.add(() -> {
                    // The log line adds "_BL" to the status while BluetoothLeService reports
                    // bootloader mode, followed by the listener's id.
                    Log.d("STATE_CHANGE", "Trigger event (" + status + (BluetoothLeService.isBootloaderMode() ? "_BL" : "") + "): " + registration.getKey());

                    registration.getValue().execute(status, device);
                });
            }
        }
    }
}
