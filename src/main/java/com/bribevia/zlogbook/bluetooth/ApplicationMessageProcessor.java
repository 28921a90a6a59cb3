/*
 * Splits the text packages from each bluetooth device into lines, with one buffer for each device
 * address. Each call appends the package, then either handles a NACK header by switching to
 * bootloader mode and prompting on the UI thread, or takes the first \r\n-terminated line,
 * sanitizes it, validates it and hands it to the listener. After a line is consumed, the method
 * calls itself with an empty package, so further complete lines are handled in the same call.
 */
package com.bribevia.zlogbook.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.bribevia.zlogbook.ActionBarManager;
import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.services.BluetoothLeService;
import com.bribevia.zlogbook.services.MessageReceiverService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ApplicationMessageProcessor extends BluetoothMessageProcessor {
    /**
     * Keyed by device address and created on first use, so partial packages from different devices
     * never mix.
     */
    private Map<String, StringBuilder> messages = new HashMap<>();
    private MessageReceiverService serviceToWorkWith;
    private OnMessageProcessedListener callback;

    public ApplicationMessageProcessor(MessageReceiverService service, OnMessageProcessedListener listener) {
        serviceToWorkWith = service;
        callback = listener;
    }

    /**
     * Synchronized, so calls for every device run one at a time against the shared map and
     * buffers.
     */
    @Override
    public synchronized void processMessage(String deviceAddress, String msg) {
        if (!messages.containsKey(deviceAddress)) {
            messages.put(deviceAddress, new StringBuilder());
        }

        StringBuilder inputBuffer = messages.get(deviceAddress);
        // An empty package only processes what is still buffered
        if (!msg.isEmpty()) {
            Log.d("BT_CONN", "Package: " + msg.replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r"));
            inputBuffer.append(msg);
        }
        String bufferString = inputBuffer.toString();
        // The whole buffer must match, and . stops at line breaks, so any \r or \n after the \n\r
        // prevents the match. For example, "NACK,5\n\r??x" matches, the delete leaves "??x", and
        // stripping the leading '?' leaves "x" to wait for the next call.
        if (bufferString.matches("^NACK[^\r\n]+\n\r.*")) {
            Log.d("HEX_FILE_LOG", "Changing to bootloader mode");
            BluetoothLeService.setBootloaderMode(true);
            MainActivity activity = (MainActivity) serviceToWorkWith.getGuiManager();
            activity.runOnUiThread(() -> showBootloaderPromptDialog(activity));
            inputBuffer.delete(0, inputBuffer.indexOf("\n\r") + 2);
            while (inputBuffer.length() != 0 && inputBuffer.charAt(0) == '?') {
                inputBuffer.deleteCharAt(0);
            }
        } else if (inputBuffer.toString().contains("\r\n")) {
            String newMsgLine = inputBuffer.substring(0, inputBuffer.indexOf("\r\n") + 2);
            if (newMsgLine.contains("@") || newMsgLine.contains(":")) {
                // Keeps the text from the last '@' or ':' onward. For example, "xx@AB:12\r\n"
                // gives ":12\r\n", because ':' at index 5 comes after '@' at index 2.
                String lineFromMarker = newMsgLine.substring(Math.max(Math.max(newMsgLine.lastIndexOf("@"), newMsgLine.lastIndexOf(":")), 0));
                inputBuffer.delete(0, inputBuffer.indexOf("\r\n") + 2); //Remove message from buffer
                Log.d("BT_MESSAGE_V2", "Message received: " + lineFromMarker.replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r"));

                String finalMsg = BluetoothMessageBuilder.sanitizeMessage(lineFromMarker);

                // A line that sanitizes to nothing is dropped without reaching the listener or the
                // snackbar.
                if (finalMsg.length() == 0) {
                    Log.d("BT_MESSAGE_V2", "INVALID_MESSAGE: Empty message");
                    processMessage(deviceAddress, "");
                    return;
                }

                if (BluetoothMessageBuilder.isMessageValid(finalMsg)) {
                    Log.d("BT_MESSAGE_V2", "Sanitized message: " + finalMsg);
                    if (callback != null) {
                        callback.onMessageProcessed(finalMsg);
                    }
                    processMessage(deviceAddress, "");
                } else {
                    // Invalid lines are still removed from the buffer and then reported to the
                    // user through the GUI manager's snackbar.
                    serviceToWorkWith.getGuiManager().showSnackBar(R.string.invalid_message_received);
                    Log.d("BT_MESSAGE_V2", "INVALID_MESSAGE: " + finalMsg);
                    processMessage(deviceAddress, "");
                }
            } else if ("OK,28\r\n".equals(newMsgLine)) {
                inputBuffer.delete(0, inputBuffer.indexOf("\r\n") + 2); //Remove message from buffer

                if (callback != null) {
                    callback.onMessageProcessed(newMsgLine);
                }
                processMessage(deviceAddress, "");
            } else {
                // Lines with no marker that are not the OK reply are discarded.
                inputBuffer.delete(0, inputBuffer.indexOf("\r\n") + 2); //Remove message from buffer
                processMessage(deviceAddress, "");
            }
        }
    }

    /**
     * Update starts the upgrade for the current device. Cancel, and a cancel by back press or an
     * outside touch, both turn bootloader mode off and disconnect without a notification.
     */
    private void showBootloaderPromptDialog(MainActivity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        String message = serviceToWorkWith.getString(R.string.bootloader_message);
        String warning = serviceToWorkWith.getString(R.string.bootloader_warning);
        dialogBuilder.setMessage(message + "\n\n" + warning);
        dialogBuilder.setPositiveButton(R.string.bootloader_update, (dialog, which) -> applyUpgradeToCurrentDevice(activity, dialog, which));
        dialogBuilder.setNegativeButton(R.string.bootloader_cancel, ApplicationMessageProcessor::setBootloaderOffAndDisconnect);
        dialogBuilder.setOnCancelListener(ApplicationMessageProcessor::disconnectSilently);
        dialogBuilder.create().show();
    }

    // Lambda-Only Methods
    static void disconnectSilently(DialogInterface dialog) {
        BluetoothLeService.setBootloaderMode(false);
        MainActivity.getMessageReceiver().disconnectBluetoothService(MessageReceiverService.NotificationType.SILENT);
    }

    static void setBootloaderOffAndDisconnect(DialogInterface dialog, int which) {
        BluetoothLeService.setBootloaderMode(false);
        disconnectSilently(dialog);
    }

    /**
     * Does nothing when no device is current or when the action bar manager has no data for that
     * address.
     */
    public void applyUpgradeToCurrentDevice(MainActivity activity, DialogInterface dialog, int which) {
        Optional<String> address = this.serviceToWorkWith.getCurrentDevice().map(BluetoothDevice::getAddress);
        ActionBarManager actionBarManager = MainActivity.actionBarManager;
        address.flatMap(actionBarManager::getDeviceData)
            .ifPresent(device -> startUpgradeOnActivity(activity, device));
    }

    public static void startUpgradeOnActivity(MainActivity activity, BluetoothDeviceData device) {
        activity.runDeviceUpgrade(null, device);
    }
}
