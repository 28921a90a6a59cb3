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
        StringBuilder hex = new StringBuilder(record(2, 0, new byte[] {2, 0}));
        TreeMap<Integer, Byte> expected = new TreeMap<>();
        hex.append(record(0, 0, bytes(0, 8, expected)));
        for (int address = 8; address < 0x1F8; address += 16) {
            hex.append(record(0, address, bytes(address, 16, expected)));
        }
        for (int address = 0x1F8; address < 0x1FC; address++) {
            expected.put(0x2000 + address, (byte) 0xFF);
        }
        for (int address = 0x1FC; address < 0x23C; address += 16) {
            hex.append(record(0, address, bytes(address, 16, expected)));
        }
        for (int address = 0x500; address < 0x520; address += 16) {
            hex.append(record(0, address, bytes(address, 16, expected)));
        }
        hex.append(record(1, 0, new byte[0]));

        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            buoy.setBootloader(true);
            // The app is in bootloader mode; this test sends its own image instead of the prompt's.
            FirmwareUpgradeTest.logInToBootloaderPrompt(host, buoy).dismiss();
            buoy.garbleSubBlock(5);
            AtomicBoolean done = new AtomicBoolean();

            HexFile.fromResource(resourcesHolding(hex.toString()), 0)
                    .sendFile(host.activity(), MainActivity.getMessageReceiver(), () -> done.set(true));
            assertTrue(host.waitFor(() -> !BluetoothLeService.isBootloaderMode() && !buoy.isConnected()));

            assertTrue(done.get());
            assertEquals(expected.lastKey(), buoy.getImage().lastKey());
            assertEquals(expected, buoy.getImage());
            assertEquals(6, buoy.getBlocksAcked());
            assertEquals(1, buoy.getBlocksNacked());
        }
    }

    @Test
    public void aLineWithoutItsColonIsRefused() {
        assertThrows(ParseException.class,
                () -> HexFile.fromResource(resourcesHolding(":020000020200FA\n00000001FF\n"), 0));
    }

    private static byte[] bytes(int address, int length, TreeMap<Integer, Byte> image) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) ((address + i) * 37 + 11);
            image.put(0x2000 + address + i, data[i]);
        }
        return data;
    }

    private static String record(int type, int address, byte[] data) {
        StringBuilder line = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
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
        return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
            }
        };
    }
}
