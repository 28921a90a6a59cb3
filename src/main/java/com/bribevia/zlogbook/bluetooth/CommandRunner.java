/*
 * Keeps one CommandBatchProcessTask per device address and runs it on its activity's UI thread.
 * Callers add a task, append commands through get(), then call run(), which does nothing for an
 * unknown address.
 */
package com.bribevia.zlogbook.bluetooth;

import com.bribevia.zlogbook.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class CommandRunner {
    private final Map<String, CommandBatchProcessTask> commandRunners = new HashMap<>();
    public static void executeOnUiThread(final CommandBatchProcessTask task) {
        task.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        });
    }

    /**
     * put() replaces any task already stored under the same address.
     */
    public void add(final MainActivity context, final BluetoothDeviceData data) {
        this.commandRunners.put(data.getAddress(), new CommandBatchProcessTask(context, data));
    }

    public boolean contains(final String deviceAddress) {
        return this.commandRunners.containsKey(deviceAddress);
    }

    public Optional<CommandBatchProcessTask> get(final String deviceAddress) {
        return Optional.ofNullable(this.commandRunners.get(deviceAddress));
    }

    /**
     * The task's clear() empties its batch, which ends its process, before the entry is dropped.
     */
    public void remove(final String deviceAddress) {
        if (this.commandRunners.containsKey(deviceAddress)) {
            Objects.requireNonNull(this.commandRunners.get(deviceAddress)).clear();
        }
        this.commandRunners.remove(deviceAddress);
    }

    public void run(final String deviceAddress) {
        this.get(deviceAddress).ifPresent(CommandRunner::executeOnUiThread);
    }
}
