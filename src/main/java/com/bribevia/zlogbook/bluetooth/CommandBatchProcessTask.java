/*
 * Runs a queued batch of Bluetooth commands against one device: it connects and logs in first when
 * needed, and disconnects when the batch is done. execute() starts at once when the service's
 * current device already matches this one. Otherwise it waits for a LOGGED_IN status and asks for
 * the password, and startProcess() then drains commandList through processTask(). A command that
 * expects a response pauses the batch until its consumer calls clearCurrentConsumer(). Three
 * atomic flags, plus lastDisconnection set by a DISCONNECTED listener, keep a new run from
 * overlapping a running one or from starting within two seconds of a disconnect.
 */
package com.bribevia.zlogbook.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bribevia.zlogbook.GuiManager;
import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.services.BluetoothLeService;
import com.bribevia.zlogbook.services.MessageReceiverService;
import com.bribevia.zlogbook.services.ServiceDeclaration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommandBatchProcessTask {

    private static final String TASK_START_PROCESS = "command-batch-process-task-start-process";
    private static final String TASK_RECONNECT = "command-batch-process-task-ready-to-reconnect";
    private static final String TASK_RECONNECT_PREVIOUS = "command-batch-process-task-reconnect-previous-device";

    /**
     * Milliseconds after a disconnection during which execute() defers instead of starting; it is
     * also the retry delay.
     */
    private static final int MIN_RESTART_DELAY = 2000;
    private final MainActivity activity;
    private final MessageReceiverService service;
    private final BluetoothDeviceData device;
    private String currentResponseType;
    private BluetoothMessageConsumer currentConsumer;
    private final List<BluetoothCommand> commandList = new ArrayList<>(); // Batch to send to the device
    private final Handler rescheduleHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean disconnecting = new AtomicBoolean(false);
    private final AtomicBoolean scheduled = new AtomicBoolean(false);
    /**
     * The device the service was connected to when execute() ran; endProcess() uses it to decide
     * whether to stay connected, restore it, or just disconnect.
     */
    private BluetoothDevice reconnectionDevice;
    private long lastDisconnection = 0L;

    public CommandBatchProcessTask(final MainActivity activity, final BluetoothDeviceData device) {
        this.activity = Objects.requireNonNull(activity);
        this.service = MainActivity.getMessageReceiver();
        this.device = Objects.requireNonNull(device);
        // Reset the task state whenever a device disconnects; one listener per device's task
        BluetoothLeService.addGlobalBluetoothStatusChangeListener(TASK_RECONNECT + device.getAddress(), (status, disconnectedDevice) -> {
            this.running.set(false); // Cancel any running process
            this.disconnecting.set(false); // If, for any reason, was disconnecting, cancel it to allow reconnection
            this.lastDisconnection = System.currentTimeMillis(); // Save last disconnection time
        }, BluetoothStatus.DISCONNECTED);
    }

    /**
     * Called when the batch is empty, and the disconnecting flag lets only one caller act. If
     * reconnectionDevice is this device, it stays connected and only the flags are reset. If it is
     * another device, that device is reconnected once this one reports DISCONNECTED. If it is
     * null, there is nothing to restore, so the disconnection time is recorded here. In the last
     * two cases the service is then disconnected silently.
     */
    private void endProcess() {
        Log.d("TASK_SCHEDULER", "Ending process");
        if (this.disconnecting.compareAndSet(false, true)) {
            if (this.reconnectionDevice != null) {
                if (Objects.equals(this.device.getAddress(), this.reconnectionDevice.getAddress())) {
                    this.disconnecting.set(false);
                    this.running.set(false);
                    return;
                }
                // disconnecting stays true here until the constructor's DISCONNECTED listener
                // clears it. This listener removes itself first, so it reconnects the previous
                // device only once.
                BluetoothLeService.addGlobalBluetoothStatusChangeListener(TASK_RECONNECT_PREVIOUS, (status, disconnectedDevice) -> {
                    BluetoothLeService.removeGlobalBluetoothStatusChangeListenerById(TASK_RECONNECT_PREVIOUS, BluetoothStatus.DISCONNECTED);
                    service.connect(reconnectionDevice);
                }, BluetoothStatus.DISCONNECTED);
            } else {
                this.lastDisconnection = System.currentTimeMillis();
                this.disconnecting.set(false);
            }
            this.running.set(false);
            ServiceDeclaration.getInstance(MessageReceiverService.class).service
                    .disconnectBluetoothService(MessageReceiverService.NotificationType.SILENT);
        }
    }

    /**
     * Callback passed to registerMessageConsumer: when the awaited response arrives, it drops the
     * consumer and sends the next command. The manager, device and message arguments are not used.
     */
    public void clearCurrentConsumer(final GuiManager manager, final BluetoothDeviceData device, final String message) {
        if (this.currentConsumer != null) {
            this.service.unregisterMessageConsumer(this.currentResponseType, this.currentConsumer);
            this.currentConsumer = null;
            this.currentResponseType = null;
        }
        this.processTask();
    }

    /**
     * Sends the head of commandList. A command with a non-empty responseType waits for its
     * response. Others continue by recursion at once, or after 500 ms when the queue has just
     * become empty, which delays endProcess() after the last send. Example: [A with no response, B
     * with a response] sends A, then sends B and registers a consumer; when B's response arrives,
     * the empty queue ends the process.
     */
    private void processTask() {
        if (this.commandList.size() > 0) {
            final var command = this.commandList.remove(0);
            if (command.responseType != null && !command.responseType.isEmpty()) { // In case consumer is needed
                Log.d("CBP_TASK", "Send command and wait for response");
                this.currentResponseType = command.responseType;
                this.currentConsumer = this.service.registerMessageConsumer(this.currentResponseType, this::clearCurrentConsumer);
                this.service.sendMessage(command.request);
            } else {
                Log.d("CBP_TASK", "Send command and continue");
                this.service.sendMessage(command.request);
                if (commandList.isEmpty()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            processTask();
                        }
                    }, 500);
                } else {
                    processTask();
                }
            }
        } else {
            Log.d("CBP_TASK", "Batch finished");
            this.endProcess();
        }
    }

    /**
     * Ignores LOGGED_IN events for other addresses and leaves the listener registered for this
     * device. Devices below version 14 get an activation command at the front of the batch. The
     * status parameter is unused.
     */
    private void startProcess(final BluetoothStatus currentStatus, final BluetoothDevice currentDevice) {
        Log.d("TASK_SCHEDULER", "Start process with device " + currentDevice.getAddress());
        if (!Objects.equals(currentDevice.getAddress(), this.device.getAddress())) {
            return;
        }
        if (this.device.deviceVersion < 14) {
            this.commandList.add(0, BluetoothMessageBuilder.activation(this.device));
        }
        BluetoothLeService.removeGlobalBluetoothStatusChangeListenerById(TASK_START_PROCESS, BluetoothStatus.LOGGED_IN);
        this.processTask();
    }

    public void append(final BluetoothCommand command) {
        this.commandList.add(command);
    }

    /**
     * Drops all pending commands and the awaited consumer. Because the queue is now empty,
     * processTask() goes straight to endProcess().
     */
    public void clear() {
        this.commandList.clear();
        this.service.unregisterMessageConsumer(this.currentResponseType, this.currentConsumer);
        this.currentResponseType = null;
        this.currentConsumer = null;
        this.processTask();
    }

    /**
     * Starts the batch only when it is not running and the last disconnect was at least
     * MIN_RESTART_DELAY ago; otherwise it schedules a single retry or skips.
     */
    public void execute() {
        Log.d("TASK_SCHEDULER", "Running: " + (this.running.get() ? "t" : "f")
                + "(" + this.commandList.size() + ")"
                + " | Disconnecting: " + (this.disconnecting.get() ? "t" : "f")
                + " | Scheduled: " + (this.scheduled.get() ? "t" : "f")
        );

        // Check if last disconnection is not within the allowed safety time
        // We will allow running the process only if it does not conflict with reconnection
        final long currentTime = System.currentTimeMillis();
        // True when the disconnect was under 2000 ms ago. Example: lastDisconnection 10,000 and
        // now 11,500 gives 10,000 > 9,500, so this is true and the run is deferred.
        final boolean currentTimeNotValid = this.lastDisconnection > (currentTime - MIN_RESTART_DELAY);
        if (!currentTimeNotValid && this.running.compareAndSet(false, true)) {
            Log.d("TASK_SCHEDULER", "Run: " + (currentTime - this.lastDisconnection));
            // Clearing scheduled lets a later call made soon after a disconnect schedule a retry
            // again.
            this.scheduled.set(false);
            this.reconnectionDevice = service.getCurrentDevice().orElse(null);
            if (this.reconnectionDevice != null && Objects.equals(this.reconnectionDevice.getAddress(), this.device.getAddress())) {
                if (this.reconnectionDevice != null && Objects.equals(this.reconnectionDevice.getAddress(), device.getAddress())) {
                    this.startProcess(this.service.getBluetoothStatus(), this.reconnectionDevice);
                } else {
                    this.running.set(false);
                }
            } else {
                // Not connected to this device: wait for LOGGED_IN, whose device startProcess()
                // checks against this address, and have the activity ask for the password.
                BluetoothLeService.addGlobalBluetoothStatusChangeListener(TASK_START_PROCESS, this::startProcess, BluetoothStatus.LOGGED_IN);
                this.activity.requestPassword(this.device);
            }
        } else if (!this.running.get() && currentTimeNotValid && this.scheduled.compareAndSet(false, true)) {
            // Recently disconnected and not yet scheduled: retry once the safety time has passed
            Log.d("TASK_SCHEDULER", "Schedule: " + (currentTime - this.lastDisconnection));
            // The retry calls execute() again, which re-checks both the delay and the flags.
            rescheduleHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            }, MIN_RESTART_DELAY);
        } else { // Running or already scheduled, skip
            Log.d("TASK_SCHEDULER", "Skip: " + (currentTime - this.lastDisconnection));
        }
    }

    /**
     * Lets CommandRunner post execute() on this activity's UI thread.
     */
    public Activity getActivity() {
        return this.activity;
    }
}
