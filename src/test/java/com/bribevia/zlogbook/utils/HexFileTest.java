/*
 * Tests of HexFile, the Intel HEX loader used for firmware. Each test builds a HEX text with
 * record(), which computes each line's check. It records in expected which byte should land at
 * which address: segment base 0x2000 plus the record offset. resourcesHolding returns that text as
 * the raw resource. upload logs a bootloader-mode StandInBuoy in through FirmwareUpgradeTest's
 * prompt, sends the file through the message receiver and waits until the app leaves bootloader
 * mode and drops the buoy. The buoy's received image is then compared with expected.
 */
package com.bribevia.zlogbook.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.bribevia.zlogbook.FirmwareUpgradeTest;
import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.services.BluetoothLeService;
import com.bribevia.zlogbook.stubs.AppHost;
import com.bribevia.zlogbook.stubs.StandInBuoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class HexFileTest {

    /**
     * Segment 0x0200 puts the image at 0x2000. An 8-byte record shifts the 16-byte ones off the
     * 512-byte blocks; a 4-byte hole at 0x21F8 is padded with 0xFF and the record after it is split
     * between the first two blocks; the second block is one short sub-block, which line noise
     * garbles once; then the data jumps to 0x2500, which needs a new address.
     */
    @Test
    public void imageLandsAtItsAddressesAndANackedSubBlockIsSentAgain() throws Exception {
        // A type-2 record with data 02 00 sets segment 0x0200, which gives base 0x2000.
        StringBuilder hex = new StringBuilder(record(2, 0, new byte[] {2, 0}));
        TreeMap<Integer, Byte> expected = new TreeMap<>();
        hex.append(record(0, 0, bytes(0, 8, expected)));
        // After the 8-byte record, 16-byte records run from 0x8 to 0x1F8, so none of them starts
        // on a 16-byte boundary.
        for (int address = 8; address < 0x1F8; address += 16) {
            hex.append(record(0, address, bytes(address, 16, expected)));
        }
        // No record covers 0x1F8 to 0x1FB. The upload must fill those four bytes with 0xFF.
        for (int address = 0x1F8; address < 0x1FC; address++) {
            expected.put(0x2000 + address, (byte) 0xFF);
        }
        // The record at 0x1FC covers 0x1FC to 0x20B and so crosses the 0x200 block boundary.
        for (int address = 0x1FC; address < 0x23C; address += 16) {
            hex.append(record(0, address, bytes(address, 16, expected)));
        }
        // Data resumes at 0x500, far past the 0x23C where the previous run ended.
        for (int address = 0x500; address < 0x520; address += 16) {
            hex.append(record(0, address, bytes(address, 16, expected)));
        }
        // A type-1 record with no data ends the file.
        hex.append(record(1, 0, new byte[0]));

        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = upload(host, hex.toString(), 5);
            // Comparing the last address first makes a short or overlong image fail with a plain
            // number before the full map check.
            assertEquals(expected.lastKey(), buoy.getImage().lastKey());
            assertEquals(expected, buoy.getImage());
            // The garbled fifth sub-block is refused once and then accepted on its resend.
            assertEquals(6, buoy.getBlocksAcked());
            assertEquals(1, buoy.getBlocksNacked());
        }
    }

    /**
     * A start segment address record is passed over, and data that starts past the first 512
     * bytes of its segment lands at its own address.
     */
    @Test
    public void aStartAddressRecordIsSkippedAndDataPastTheFirstBlockKeepsItsAddress() throws Exception {
        StringBuilder hex = new StringBuilder(record(2, 0, new byte[] {2, 0}));
        TreeMap<Integer, Byte> expected = new TreeMap<>();
        // This data starts at 0x300, past the first 0x200 bytes of the segment, and must land at
        // 0x2300, not at the segment's start.
        for (int address = 0x300; address < 0x320; address += 16) {
            hex.append(record(0, address, bytes(address, 16, expected)));
        }
        // The type-3 record carries four bytes and has nothing to write. The image must hold only
        // the data records.
        hex.append(record(3, 0, new byte[] {0x20, 0, 3, 0})).append(record(1, 0, new byte[0]));
        try (AppHost host = AppHost.launch()) {
            assertEquals(expected, upload(host, hex.toString(), 0).getImage());
        }
    }

    @Test
    public void aLineWithoutItsColonIsRefused() {
        // The second line lacks its ':'. The first line is valid, as its check shows: 2+0+0+2+2+0
        // = 6 and -6 & 0xFF = 0xFA.
        assertThrows(ParseException.class,
                () -> HexFile.fromResource(resourcesHolding(":020000020200FA\n00000001FF\n"), 0));
    }

    /**
     * Logs in to a buoy in its bootloader, dismisses the prompt (the app is in bootloader mode) and
     * sends the image instead of the prompt's, with the n-th sub-block garbled (0: none); returns
     * the buoy once the app has let it go after a transfer that succeeded.
     */
    private static StandInBuoy upload(AppHost host, String hex, int garbled) throws ParseException {
        // The buoy is version 17 and is set to report that it is in its bootloader, before the
        // login.
        StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
        buoy.setBootloader(true);
        FirmwareUpgradeTest.logInToBootloaderPrompt(host, buoy).dismiss();
        // The garbling is set after the prompt is dismissed and before sending, so it hits only
        // this transfer. 0 garbles nothing.
        buoy.garbleSubBlock(garbled);
        AtomicBoolean done = new AtomicBoolean();

        // Resource id 0 is ignored by resourcesHolding, which serves the same text for any id.
        HexFile.fromResource(resourcesHolding(hex), 0)
                .sendFile(host.activity(), MainActivity.getMessageReceiver(), () -> done.set(true));
        // Both conditions must hold: bootloader mode is off and the buoy has been let go.
        assertTrue(host.waitFor(() -> !BluetoothLeService.isBootloaderMode() && !buoy.isConnected()));
        // The completion callback must have run by the time the app let the buoy go.
        assertTrue(done.get());
        return buoy;
    }

    private static byte[] bytes(int address, int length, TreeMap<Integer, Byte> image) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte depends on its address: (address + i) * 37 + 11, cut to 8 bits. A byte
            // written to the wrong place therefore shows up in the map comparison.
            data[i] = (byte) ((address + i) * 37 + 11);
            image.put(0x2000 + address + i, data[i]);
        }
        return data;
    }

    private static String record(int type, int address, byte[] data) {
        StringBuilder line = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
        // The check is the two's complement of the low byte of the sum of count, both address
        // bytes, type and data. For the end record: sum 1, -1 & 0xFF = 0xFF, giving ":00000001FF".
        int sum = data.length + (address >> 8) + (address & 0xFF) + type;
        for (byte b : data) {
            line.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        return line.append(String.format("%02X", -sum & 0xFF)).append('\n').toString();
    }

    /** Resources whose raw resource is the given text, as a firmware HEX file would be. */
    private static Resources resourcesHolding(String text) {
        Resources app = RuntimeEnvironment.getApplication().getResources();
        // It reuses the application's assets and configuration, and every openRawResource call
        // returns a fresh stream over the given text.
        return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
            }
        };
    }
}
