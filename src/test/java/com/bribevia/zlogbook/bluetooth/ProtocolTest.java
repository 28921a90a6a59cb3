/*
 * Protocol checks that need no full buoy exchange and some that do. Advertising frames are parsed
 * through BluetoothDeviceData.fromAdvertising on a shadow device whose name is set by the test.
 * Checksums and command text are checked directly on BluetoothMessageBuilder. Reply routing is
 * tested by broadcasting packets as BluetoothLeService would and recording what registered
 * consumers receive. The login test runs the real dialog against a StandInBuoy through AppHost.
 * parse grants BLUETOOTH_CONNECT before each frame; parseAsIs leaves the permission as the test
 * last set it.
 */
package com.bribevia.zlogbook.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.services.BluetoothLeService;
import com.bribevia.zlogbook.services.MessageReceiverService;
import com.bribevia.zlogbook.stubs.AppHost;
import com.bribevia.zlogbook.stubs.StandInBuoy;
import com.bribevia.zlogbook.viewmodels.DevicesViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The rules the buoy jobs rest on: reading a buoy's advertising, the XOR check of command and reply
 * lines, the routing of replies by opcode, and the app's side of the login reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Version 13, out of the EEZ; S0 0x1D: battery 1, messages waiting, emergency SOS, flash, no ack;
     * S1 0x92: breakdown SOS, lights, next to the EEZ, no attack SOS, no shutdown, no logbook; map
     * area 2 version 7; last message sent 0x0105; 0x0203 messages available; XOR check 0x57.
     */
    private static final String FRAME = "0000000000000017424F5800000000000D8000001D92020700010500020357";

    @Test
    public void anAdvertisingFrameGivesTheBuoysState() {
        // get() throws if the frame is refused, so every field check below relies on the frame
        // being accepted.
        BluetoothDeviceData data = parse("SOS123456", FRAME).get();

        assertEquals("SOS123456", data.isn);
        assertEquals(13, data.deviceVersion);
        assertTrue(data.exitedEez);
        assertEquals(1, data.batteryStatus);
        assertTrue(data.hasMessages);
        assertTrue(data.isEmergencySosEnabled);
        assertTrue(data.isFlashEnabled);
        assertFalse(data.isAckEnabled);
        assertFalse(data.isAttackSosEnabled);
        assertTrue(data.isBreakdownSosEnabled);
        assertTrue(data.isLightsEnabled);
        assertFalse(data.isBuoyShuttingDown);
        assertTrue(data.isNextToEez);
        assertEquals(2, data.mapArea);
        assertEquals(7, data.mapVersion);
        assertEquals(0x0105, data.lastMessageSent);
        assertEquals(0x0203, data.availableMessages);
        assertEquals(FRAME, data.rawAdvertisingString);
    }

    @Test
    public void onlyABuoysNameAndAnIntactFrameAreTaken() {
        // The frame is 62 hex digits, so 31 bytes. Replacing its last two digits turns the check
        // byte 57 into 56 and the frame must be refused.
        assertFalse("a broken check", parse("SOS123456", FRAME.substring(0, 60) + "56").isPresent());
        // Here 58 digits leave 29 bytes, two short of a full frame.
        assertFalse("a short frame", parse("SOS123456", FRAME.substring(0, 58)).isPresent());
        // The name, not the frame, decides whether the device is a buoy at all.
        assertFalse("not a buoy", parse("PHONE12345", FRAME).isPresent());

        // A frame of 31 zero bytes still yields data for a "dms" name. No raw advertising string
        // is kept for it, which is what tells a name-only result apart.
        BluetoothDeviceData nameOnly = parse("dms000001", "00".repeat(31)).get();
        assertEquals("dms000001", nameOnly.isn);
        assertNull(nameOnly.rawAdvertisingString);
        // Its type, in either case, gives both the version it expects and the firmware it gets.
        assertEquals(14, nameOnly.getExpectedVersion());
        assertEquals(R.raw.dms_firmware_resource, nameOnly.getLatestFirmwareResource());

        // From here on the permission is denied, and parseAsIs is used because parse would grant
        // it again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse("no permission to read the name", parseAsIs("SOS123456", FRAME).isPresent());
    }

    @Test
    public void commandsAndRepliesCarryTheXorOfTheirText() {
        // The check is a plain XOR of the bytes. 'F' cancels 'F', then ',' 0x2C ^ '4' 0x34 = 0x18,
        // ^ 'B' 0x42 = 0x5A, ^ ',' 0x2C = 0x76, written as two upper-case hex digits.
        assertEquals("76", BluetoothMessageBuilder.calculateCRC("FF,4B,".getBytes(StandardCharsets.US_ASCII)));
        // The bytes are taken unsigned: 0xF0 ^ 0x01 = 0xF1.
        assertEquals("F1", BluetoothMessageBuilder.calculateCRC(new byte[] {(byte) 0xF0, 0x01}));
        // A command's check leaves out the leading '@'. The XOR of "FF,4D,01," is 0x5D, and the
        // line ends in CR LF.
        assertEquals("@FF,4D,01,5D\r\n", text(BluetoothMessageBuilder.lightsModeEnabled(true)));
        // The login command carries the password in quotes and no check field.
        assertEquals("@FF,50,\"PASS\"\r\n", text(BluetoothMessageBuilder.authentication("PASS")));

        // A reply's check covers it from the ':' through its last comma
        assertTrue(BluetoothMessageBuilder.isMessageValid(":FF,4B,0000,0140,49\r\n"));
        // The same body with check 48 is refused.
        assertFalse(BluetoothMessageBuilder.isMessageValid(":FF,4B,0000,0140,48\r\n"));
        // Changing one digit of the body, 0140 to 0141, breaks the check too.
        assertFalse(BluetoothMessageBuilder.isMessageValid(":FF,4B,0000,0141,49\r\n"));
        // A line that needs a check but has none is refused.
        assertFalse(BluetoothMessageBuilder.isMessageValid(":FF,4B,0000,0140\r\n"));
        // except the login reply, which has none
        assertTrue(BluetoothMessageBuilder.isMessageValid(":FF,50,00\r\n"));
    }

    @Test
    public void repliesReachTheConsumersOfTheirOpcode() {
        try (AppHost host = AppHost.launch()) {
            MessageReceiverService service = MainActivity.getMessageReceiver();
            List<String> received = new ArrayList<>();
            for (String key : new String[] {":FF,4D", ":FF,4B", ":CRC", "OK"}) {
                // Each consumer records its key and the trimmed line, so the list shows both which
                // key matched and what was delivered.
                service.registerMessageConsumer(key, (gui, device, line) -> received.add(key + " " + line.trim()));
            }

            // One reply split over two packets is joined before its check (0x67 for ":FF,4D,01,")
            // is tested and it is routed.
            receive(host, ":FF,4D,", "01,67\r\n");
            // a line with neither ':' nor '@' that is not "OK,28" is dropped, and what follows still arrives
            receive(host, "OK\r\n");
            // One packet carrying three lines. The "xx" ahead of the ':' is cut off, so the
            // consumer gets ":FF,4D,00,66". ":CRC,44" checks out (0x3A^0x43^0x52^0x43^0x2C =
            // 0x44), and "OK,28" reaches the "OK" consumer.
            receive(host, "xx:FF,4D,00,66\r\n:CRC,44\r\nOK,28\r\n");
            // Its check should be 49, so this reply reaches no consumer and ":FF,4B" never appears
            // in the list.
            receive(host, ":FF,4B,0000,0140,48\r\n");

            // Only the four intact replies arrive, in the order they were sent.
            assertEquals(Arrays.asList(":FF,4D :FF,4D,01,67", ":FF,4D :FF,4D,00,66", ":CRC :CRC,44", "OK OK,28"), received);
        }
    }

    @Test
    public void anOlderBuoyIsAskedItsStateAfterLoginAndKeepsThePasswordWhenAsked() {
        try (AppHost host = AppHost.launch()) {
            // A version-13 buoy whose password is "OTHER". The dialog below types it in lower
            // case.
            StandInBuoy buoy = new StandInBuoy("BTK654321", "00:11:22:33:44:66", "OTHER", 13);
            // Battery status 0 is what turns on the battery warning checked at the end.
            buoy.setBattery(0);
            buoy.advertise();
            host.settle();
            RecyclerView devices = host.activity().findViewById(R.id.lv_devices);
            devices.getChildAt(0).performClick();
            host.settle();

            Dialog dialog = ((DialogFragment) host.activity().getSupportFragmentManager().findFragmentByTag("password-request")).getDialog();
            CheckBox remember = dialog.findViewById(R.id.rememberPassword);
            // For this buoy the dialog offers to remember the password, and it is ticked before
            // sending.
            assertEquals(View.VISIBLE, remember.getVisibility());
            remember.performClick();
            ((EditText) dialog.findViewById(R.id.inputPassword)).setText("other");
            dialog.findViewById(R.id.btnDialog).performClick();

            // After the login reply the app queries the buoy's state with opcode 4B. Its check 76
            // is the one worked out for "FF,4B," in the checksum test.
            assertTrue(host.waitFor(() -> buoy.getCommands().contains("@FF,4B,76")));
            DevicesViewModel devicesViewModel = new ViewModelProvider(host.activity()).get(DevicesViewModel.class);
            // The battery value reaching the view model shows the state reply was read, not just
            // sent.
            assertTrue(host.waitFor(() -> devicesViewModel.getCurrentDevice().getValue().batteryStatus == 0));
            host.settle();
            assertEquals(BluetoothStatus.LOGGED_IN, MainActivity.getMessageReceiver().getBluetoothStatus());
            assertEquals(View.VISIBLE, host.activity().findViewById(R.id.bateria_warn).getVisibility());
            // Although "other" was typed, "OTHER" is what the database holds for this device.
            assertEquals("OTHER", MainActivity.messagesDb.getStoredPassword(buoy.getDevice()));
        }
    }

    @Test
    public void bootloaderRepliesArrivingInOneChunkAreEachDelivered() {
        List<String> replies = new ArrayList<>();
        // Bootloader replies end in "\n\r" (LF then CR). Each reply is handed on with its
        // terminator, even when three come in one chunk.
        new BootloaderMessageProcessor(null, replies::add).processMessage("fifo", "ACK\n\rNACK0\n\rACK\n\r");
        assertEquals(Arrays.asList("ACK\n\r", "NACK0\n\r", "ACK\n\r"), replies);
    }

    private static Optional<BluetoothDeviceData> parse(String name, String hex) {
        // Granting first means every parse call sees BLUETOOTH_CONNECT, whatever an earlier test
        // did to the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return parseAsIs(name, hex);
    }

    private static Optional<BluetoothDeviceData> parseAsIs(String name, String hex) {
        Application app = RuntimeEnvironment.getApplication();
        // Every parse uses the same address. Only the name set on its shadow changes between
        // cases.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(device).setName(name);
        return BluetoothDeviceData.fromAdvertising(app, device, BluetoothMessageBuilder.hexStringToByteArray(hex));
    }

    private static String text(BluetoothCommand command) {
        return new String(command.request, StandardCharsets.US_ASCII);
    }

    /** Hands the packets to the app as BluetoothLeService does with what the buoy notifies. */
    private static void receive(AppHost host, String... packets) {
        // Each packet is its own broadcast, tagged with the FIFO characteristic's UUID. Settling
        // after each one lets the app handle the packets in order, so a reply split over packets
        // is joined as sent.
        for (String packet : packets) {
            host.activity().sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                    .setPackage(host.activity().getPackageName())
                    .putExtra(BluetoothLeService.EXTRA_UUID, BluetoothLeService.FIFO_CHARACTERISTIC.toString())
                    .putExtra(BluetoothLeService.EXTRA_DATA, packet.getBytes(StandardCharsets.US_ASCII)));
            host.settle();
        }
    }
}
