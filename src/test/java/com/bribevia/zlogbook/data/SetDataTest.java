/*
 * Tests of SetData's validation and of the message built from a set. isValid reports through a
 * GuiManager whose only active method, showSnackBar, records each message in shown. assertInvalid
 * expects exactly one message per failed check and then clears the list. The send test builds
 * buoys of versions 17 and 13 from a StandInBuoy's own scan record and compares the exact command
 * text for each.
 */
package com.bribevia.zlogbook.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.bribevia.zlogbook.GuiManager;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.bluetooth.BluetoothCommand;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageBuilder;
import com.bribevia.zlogbook.stubs.StandInBuoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetDataTest {

    /** The snackbars a set's validation shows, as "id" or "id:argument". */
    private final List<String> shown = new ArrayList<>();

    @Test
    public void eachRuleStopsTheSendWithItsMessageInTurn() {
        long now = System.currentTimeMillis();
        SetData set = new SetData(1);
        assertInvalid(set, R.string.no_start_date);
        // One hour ahead of now is refused as a future start.
        set.getStartPosition().setTimestamp(now + 3600000);
        assertInvalid(set, R.string.future_start_date);
        set.getStartPosition().setTimestamp(now - 7200000);
        assertInvalid(set, R.string.no_start_position);
        // Coordinates are degrees times 3600, as at the send test below, so 156600 is 43.5 and
        // -29700 is -8.25.
        set.getStartPosition().setCoordinates(156600, -29700);
        assertInvalid(set, R.string.no_end_date);
        set.getEndPosition().setTimestamp(now + 3600000);
        assertInvalid(set, R.string.future_end_date);
        // One millisecond before the start is refused. Equal to the start, on the next step, is
        // accepted.
        set.getEndPosition().setTimestamp(now - 7200001);
        assertInvalid(set, R.string.end_date_before_start_date);
        set.getEndPosition().setTimestamp(now - 7200000);
        assertInvalid(set, R.string.no_end_position);
        set.getEndPosition().setCoordinates(155700, -30600);
        assertInvalid(set, R.string.no_fishes);
        set.addFish(new FishData(FishType.BDD, 12));
        // A catch of quantity 0 is refused, and the fish code is passed as the message's argument.
        set.addFish(new FishData(FishType.BCAT, 0));
        // The int id plus ":BCAT" becomes a string, matching what recorder() writes for a message
        // with an argument.
        assertInvalid(set, R.string.invalid_quantity + ":BCAT");
        set.getFishes().get(1).setQuantity(5);
        assertTrue(set.isValid(recorder()));
        assertTrue(shown.isEmpty());
    }

    @Test
    public void theSetMessageCarriesTheEndPositionAndCatches() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A fixed local time in the system zone, so the timestamps written into the expected
        // payload are the same on every run.
        long end = LocalDateTime.of(2024, 3, 15, 13, 45, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        SetData set = new SetData(1);
        set.getStartPosition().setTimestamp(end - 7200000);
        // The start position is (-1, -1). The payload asserted below carries only the end position
        // and the catches.
        set.getStartPosition().setCoordinates(-1, -1);
        set.getEndPosition().setTimestamp(end);
        set.getEndPosition().setCoordinates(43.25 * 3600, -8.5 * 3600);
        set.getEndPosition().setAutomatic(true);
        set.addFish(new FishData(FishType.BDD, 12));
        set.addFish(new FishData(FishType.BCAT, 5));
        // A version-17 buoy gets opcode 3C, and the reply it waits for has that same opcode.
        BluetoothCommand v17 = BluetoothMessageBuilder.sendSetMessage(set, device(app, 17));
        assertEquals("@FF,3C,\"08637B6D17C208FB54B002000C010005\",2B\r\n", new String(v17.request, java.nio.charset.StandardCharsets.US_ASCII));
        assertEquals(":FF,3C", v17.responseType);

        // A position typed by hand sets bit 23 of the latitude; an older buoy takes opcode 42.
        set.getEndPosition().setCoordinates(-43.25 * 3600, 8.5 * 3600);
        set.getEndPosition().setAutomatic(false);
        // Removing BDD leaves only BCAT 5, so the version-13 payload carries one catch instead of
        // two.
        set.getFishes().remove(0);
        BluetoothCommand v13 = BluetoothMessageBuilder.sendSetMessage(set, device(app, 13));
        assertEquals("@FF,42,\"08637B6DE83DF804AB50010005\",52\r\n", new String(v13.request, java.nio.charset.StandardCharsets.US_ASCII));
        assertEquals(":FF,42", v13.responseType);
    }

    /**
     * Exactly one message must have been shown. Clearing the list keeps each step's check to its
     * own messages.
     */
    private void assertInvalid(SetData set, Object message) {
        assertFalse(set.isValid(recorder()));
        assertEquals(Arrays.asList(String.valueOf(message)), shown);
        shown.clear();
    }

    /** A buoy of that version as the app reads it from its advertising. */
    private static BluetoothDeviceData device(Context context, int version) {
        // The last digit of the version picks the name and address, for example 17 gives
        // "SOS123457" and 00:11:22:33:44:57.
        StandInBuoy buoy = new StandInBuoy("SOS12345" + version % 10, "00:11:22:33:44:5" + version % 10, "PASS", version);
        // get() throws if the buoy's own advertising is not accepted as a buoy.
        return BluetoothDeviceData.fromAdvertising(context, buoy.getDevice(), buoy.scanRecord()).get();
    }

    private GuiManager recorder() {
        return new GuiManager() {
            @Override public void showToast(int stringId, Object... varargs) { }
            @Override public void showSnackBar(int stringId, Object... varargs) {
                // This is stored as "id" with no argument, or as "id:first argument". Any further
                // arguments are not recorded.
                shown.add(stringId + (varargs.length > 0 ? ":" + varargs[0] : ""));
            }
            @Override public void addMessage(MessageData message) { }
            @Override public void sendBluetoothCommand(BluetoothCommand bluetoothCommand) { }
            @Override public void sendBluetoothCommandBatch(List<BluetoothCommand> bluetoothCommands) { }
            @Override public void sendBluetoothCommand(BluetoothCommand bluetoothCommand, BluetoothDeviceData selectedDeviceHint) { }
            @Override public void sendBluetoothCommandBatch(List<BluetoothCommand> bluetoothCommands, BluetoothDeviceData selectedDeviceHint) { }
            @Override public void updateView() { }
            @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
        };
    }
}
