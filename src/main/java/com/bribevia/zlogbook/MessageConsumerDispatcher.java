/*
 * Bluetooth message consumer that passes each message, with its GUI manager and device data, to
 * one of six static handlers in BluetoothMessageConsumers. The handler is picked by an integer
 * given at construction, and that integer is the only state the dispatcher keeps.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageConsumer;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageConsumers;

public final class MessageConsumerDispatcher implements BluetoothMessageConsumer {

    // Selects which consumer the message is forwarded to.
    public final int target;

    public MessageConsumerDispatcher(int target) {
        this.target = target;
    }

    @Override
    public final void consume(GuiManager guiManager, BluetoothDeviceData deviceData, String message) {
        // The mapping is 0 message state, 1 CRC error, 2 send response, 3 received message, 4
        // state update.
        switch (this.target) {
            case 0:
                BluetoothMessageConsumers.onMessageStateReceived(guiManager, deviceData, message);
                return;
            case 1:
                BluetoothMessageConsumers.crcErrorReceived(guiManager, deviceData, message);
                return;
            case 2:
                BluetoothMessageConsumers.onSendMessageResponseReceived(guiManager, deviceData, message);
                return;
            case 3:
                BluetoothMessageConsumers.onMessageReceived(guiManager, deviceData, message);
                return;
            case 4:
                BluetoothMessageConsumers.onStateUpdated(guiManager, deviceData, message);
                return;
            // For example, a target of 5 or -1 ends up here.
            default:
                BluetoothMessageConsumers.onPasswordResponseReceived(guiManager, deviceData, message);
                return;
        }
    }
}
