/*
 * Base for per-device text processors, with a listener type for finished messages.
 */
package com.bribevia.zlogbook.bluetooth;

public abstract class BluetoothMessageProcessor {

    public abstract void processMessage(String macAddress, String text);

    public interface OnMessageProcessedListener {
        void onMessageProcessed(String message);
    }
}
