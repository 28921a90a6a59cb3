/*
 * Static reply handlers, each with the parameter list of BluetoothMessageConsumer.consume, that
 * turn buoy replies into app state. They check or split the reply text; update the
 * BluetoothDeviceData, the message database or the GUI through the manager; and often send a
 * follow-up command built by BluetoothMessageBuilder through the same manager.
 * onSendMessageResponseReceived reads the static MainActivity.setToSend, uses it only when it is
 * non-null, and clears it.
 */
package com.bribevia.zlogbook.bluetooth;

import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.bribevia.zlogbook.GuiManager;
import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.data.DeviceData;
import com.bribevia.zlogbook.data.MessageData;
import com.bribevia.zlogbook.data.SetData;
import com.bribevia.zlogbook.services.MessageReceiverService;
import com.bribevia.zlogbook.services.ServiceDeclaration;
import com.bribevia.zlogbook.utils.NotificationBuilder;

import java.nio.charset.Charset;

public class BluetoothMessageConsumers {
    public static void crcErrorReceived(GuiManager manager, BluetoothDeviceData deviceData, String message) {
        manager.showSnackBar(R.string.command_CRC_error);
    }

    /**
     * A reply with a failing checksum triggers a fresh request for pending messages instead of
     * parsing. A valid one is stored, shown as a notification and then deleted on the buoy with
     * deleteLastMessage.
     */
    public static void onMessageReceived(GuiManager manager, BluetoothDeviceData deviceData, String buoyMessage) {
        // Layout: ":FF,46," + hexadecimal timestamp + "," + one separator character +
        // encoding flag (1 = Latin-1) + hex payload + "," + CRC

        //Invalid response
        if (!BluetoothMessageBuilder.isMessageValid(buoyMessage)) {
            manager.sendBluetoothCommand(BluetoothMessageBuilder.requestMessages());
            return;
        }

        //Extract message time stamp
        int indexFirstComma = buoyMessage.indexOf(",", 7);
        if (indexFirstComma != -1) {
            String hexTimestamp = buoyMessage.substring(7, indexFirstComma);
            int indexOfFirstCharBinMsg = indexFirstComma + 1;
            int indexOfLastCharBinMsg = buoyMessage.indexOf(",", indexOfFirstCharBinMsg);
            // The payload field must be non-empty; otherwise the line is ignored and nothing is
            // sent back.
            if ((indexOfLastCharBinMsg != -1) && (indexOfFirstCharBinMsg != indexOfLastCharBinMsg)) {
                // The character right after the comma is skipped, the next one is the encoding
                // flag, and the hex payload starts after it; any flag other than "1" decodes with
                // the platform default charset.
                String encodingType = buoyMessage.substring(indexFirstComma + 2, indexFirstComma + 3);
                boolean isLatin = "1".equals(encodingType);

                Charset charset;
                if (isLatin) {
                    charset = Charset.forName("ISO_8859_1");
                } else {
                    charset = Charset.defaultCharset();
                }

                // The hex timestamp is in seconds and is converted to milliseconds: "3E8" is 1000
                // s, stored as 1000000. A non-hex value throws NumberFormatException.
                long timestamp = Long.parseLong(hexTimestamp, 16) * 1000;
                byte[] value = BluetoothMessageBuilder.hexStringToByteArray(
                        buoyMessage.substring(indexFirstComma + 3, indexOfLastCharBinMsg));
                String receivedMessage = new String(value, charset);

                MessageData receivedMessageData = new MessageData(receivedMessage, timestamp,
                        deviceData.isn, -1);
                receivedMessageData.setState(MessageData.MessageState.RECEIVED);
                receivedMessageData.setBuoy(deviceData.isn);
                new NotificationBuilder(manager.getContext(), "new-message",
                        2021)
                        .setText(receivedMessageData.getSender(),
                                receivedMessageData.getContent())
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setIcon(R.drawable.ic_emoticon_poop_white_48dp)
                        .show();
                manager
                        .addMessage(receivedMessageData);

                // The buoy's copy is deleted only after the message has been added through the
                // manager.
                manager.sendBluetoothCommand(BluetoothMessageBuilder.deleteLastMessage(deviceData));
            }
        }
    }

    /**
     * A reply such as ":FF,43,001A,01,XX" splits so that message 26 is marked sent; a null
     * deviceData passes a null buoy.
     */
    public static void onMessageStateReceived(GuiManager manager, BluetoothDeviceData deviceData, String s) {
        //Get sent in hex
        //Get state
        String[] response = s.split(",");
        // Field 2 is the hex message number of the replying buoy. Only "01" marks it sent; any
        // other value is stored as not sent.
        MainActivity.messagesDb
                .setMessageSent(Integer.parseInt(response[2], 16), "01".equals(response[3]), deviceData != null ? deviceData.isn : null);
    }

    /**
     * Only a reply beginning ":FF,50,01" logs in and updates the service status. Devices below
     * version 14, or a null device, then get a status request; later versions get none here.
     */
    public static void onPasswordResponseReceived(GuiManager manager, BluetoothDeviceData deviceData, String message) {
        if (message.startsWith(":FF,50,01")) {
            ServiceDeclaration.getInstance(MessageReceiverService.class)
                    .service
                    .updateBluetoothStatus(BluetoothStatus.LOGGED_IN);

            if (deviceData == null || deviceData.deviceVersion < 14) {
                manager.sendBluetoothCommand(BluetoothMessageBuilder.requestStatus(deviceData), deviceData);
            }
        } else if (deviceData != null) {
            // A rejected password is not remembered, so the next connection asks for it again.
            MainActivity.messagesDb.removeDevice(new DeviceData(deviceData));
        }
    }

    /**
     * Field 3 of the reply is the result: "01" sent, "00" failed, "02" pending, each shown as a
     * snackbar, and any other value shows nothing. On success the pending set gets this buoy's
     * number as sender and field 2, read as hex, as message id, so ":FF,3C,001A,01,XX" stores id
     * 26 before saving; setToSend is cleared whatever the result.
     */
    public static void onSendMessageResponseReceived(GuiManager manager, BluetoothDeviceData deviceData, String s) {
        //Message sent OK => 01
        String[] response = s.split(",");
        if ("01".equals(response[3])) {
            manager.showSnackBar(R.string.message_sent_successfully);
            SetData setToSend = MainActivity.setToSend;
            if (setToSend != null) {
                setToSend.setSender(deviceData.isn);
                MainActivity.setToSend.setMessageId(Integer.parseInt("+" + response[2], 16));
                MainActivity.messagesDb.updateSet(MainActivity.setToSend);
            }
        } else if ("00".equals(response[3])) {
            manager.showSnackBar(R.string.message_sent_fail);
        } else if ("02".equals(response[3])) {
            manager.showSnackBar(R.string.message_sent_fail_pend);
        }

        //Reset the message to send
        MainActivity.setToSend = null;
    }

    /**
     * Runs only with a device and a valid checksum. The state hex starts at fixed offset 12 and
     * runs to the next comma. Its first byte holds the battery level in bits 0-1 plus flags 4
     * (messages waiting), 8 (emergency SOS), 16 (flash) and 32 (ack). An optional second byte
     * holds 1 (attack SOS), 2 (breakdown SOS), 16 (lights) and 32 (shutdown). For "1D21": battery
     * 1, messages requested, emergency SOS and flash on, attack SOS on, and the service
     * disconnects.
     */
    public static void onStateUpdated(GuiManager manager, BluetoothDeviceData deviceData, String message) {

        if (deviceData != null && BluetoothMessageBuilder.isMessageValid(message)) {
            //Process battery
            int start = 12;
            int endOfComma = message.indexOf(",", start);
            String stateText = message.substring(start, endOfComma);

            byte[] state = BluetoothMessageBuilder.hexStringToByteArray(stateText);

            deviceData.setBatteryLevel(state[0] & 3);

            deviceData.setFlashEnabled((state[0] & 16) == 16);

            deviceData.setAckEnabled((state[0] & 32) == 32);

            if ((state[0] & 4) == 4) {
                //Request received messages
                manager.sendBluetoothCommand(BluetoothMessageBuilder.requestMessages());
            }

            // Without a second byte, the lights flag is left unchanged and attack and breakdown
            // SOS are set false below.
            if (state.length >= 2) {
                deviceData.setLightsEnabled((state[1] & 16) == 16);

                if ((state[1] & 32) == 32) {
                    //Turn service off
                    MessageReceiverService service = ServiceDeclaration
                            .getInstance(MessageReceiverService.class).service;
                    service.disconnectBluetoothService(MessageReceiverService.NotificationType.SHUTDOWN);
                }
            }

            deviceData.setEmergencySosEnabled((state[0] & 8) == 8);

            deviceData.setAttackSosEnabled(state.length >= 2 && (state[1] & 1) == 1);

            deviceData.setBreakdownSosEnabled(state.length >= 2 && (state[1] & 2) == 2);

            // Every valid status reply stamps lastDisconnection with the elapsed-realtime clock,
            // which counts from boot and includes sleep.
            deviceData.lastDisconnection = SystemClock.elapsedRealtime();

            manager.updateView();
        }
    }
}
