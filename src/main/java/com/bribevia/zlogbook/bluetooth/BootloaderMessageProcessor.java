package com.bribevia.zlogbook.bluetooth;

import android.util.Log;

import com.bribevia.zlogbook.services.MessageReceiverService;

import java.util.HashMap;
import java.util.Map;

public class BootloaderMessageProcessor extends BluetoothMessageProcessor {
    /**
     * One pending buffer per device address, so interleaved chunks from different devices don't
     * mix.
     */
    private final Map<String, StringBuilder> messages = new HashMap<>();
    private final OnMessageProcessedListener callback;

    public BootloaderMessageProcessor(MessageReceiverService service, OnMessageProcessedListener callback) {
        this.callback = callback;
    }

    /**
     * Receive a package from the buoy and build up the message payload by adding all packages belonging to a message.
     * The message is delimited by "\n\r".
     *
     * @param macAddress buoy mac address
     * @param text       message package from buoy to add to the current message
     */
    @Override
    public synchronized void processMessage(String macAddress, String text) {
        // The buffer is created before the empty check, so an empty call still registers the
        // address.
        if (!messages.containsKey(macAddress)) {
            messages.put(macAddress, new StringBuilder());
        }

        // An empty text only re-scans the buffer, which the recursive calls below rely on; with no
        // complete message buffered it returns at once.
        if (text.isEmpty() && messages.get(macAddress).indexOf("\n\r") < 0) {
            return;
        }

        Log.d("BT_CONN", "Package (BL): " +
                text.replaceAll("\n", "\\\\n")
                        .replaceAll("\r", "\\\\r")
        );

        StringBuilder messageBuffer = messages.get(macAddress);

        messageBuffer.append(text);

        // The delimiter is LF then CR, the reverse of the CRLF sent in commands. Text without it
        // stays buffered.
        if (messageBuffer.toString().contains("\n\r")) {
            // The emitted message keeps its delimiter.
            String message = messageBuffer.substring(0, messageBuffer.indexOf("\n\r") + 2);

            // Delete message from the buffer
            messageBuffer.delete(0, messageBuffer.indexOf("\n\r") + 2);
            Log.d("BT_MESSAGE_V2", "Message received (BL): " +
                    message.replaceAll("\n", "\\\\n").replaceAll(
                            "\r",
                            "\\\\r"));

            //Do not process empty
            if (message.trim().length() == 0) {
                Log.d("BT_MESSAGE_V2", "INVALID_MESSAGE (BL): Empty message");
                // The recursion handles further complete messages already buffered. For example,
                // "A\n\rB\n\r" in one chunk gives two callbacks. The lock is reentrant, so the
                // recursive call doesn't block.
                processMessage(macAddress, "");
                return;
            }

            Log.d("BT_MESSAGE_V2", "Sanitized message (BL): " + message);

            if (callback != null) {
                Log.d("BT_MESSAGE_V2", "Trigger callback");
                callback.onMessageProcessed(message);
            } else {
                Log.e("BT_MESSAGE_V2", "No callback configured");
            }

            processMessage(macAddress, "");
        }
    }

}
