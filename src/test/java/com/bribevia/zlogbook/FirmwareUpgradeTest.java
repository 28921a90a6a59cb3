/*
 * Drives the upgrade of a buoy that answers from its bootloader through the app's real dialogs
 * under Robolectric, with AppHost running the activity and StandInBuoy answering over Bluetooth.
 * Both tests reach the same prompt through logInToBootloaderPrompt. One test accepts it and checks
 * the written image against what dataOf reads from the bundled Intel HEX resource. The other
 * declines the prompt, then cancels it, and checks that nothing was written. Dialogs, the transfer
 * and the disconnect all happen asynchronously, so every check on them goes through host.waitFor.
 */
package com.bribevia.zlogbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.bribevia.zlogbook.services.BluetoothLeService;
import com.bribevia.zlogbook.stubs.AppHost;
import com.bribevia.zlogbook.stubs.StandInBuoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    /**
     * The buoy's firmware goes block by block, each acknowledged, as the progress dialog follows;
     * the buoy then holds the HEX file's data and is let go without a connection-lost notice.
     */
    @Test
    public void buoyInItsBootloaderIsUpgradedFromThePrompt() throws Exception {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            // Set before logging in, because the buoy's answer to that login is what raises the
            // prompt.
            buoy.setBootloader(true);
            AlertDialog prompt = logInToBootloaderPrompt(host, buoy);

            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The transfer starts after the click returns, so the test waits until the newest
            // dialog is the progress dialog before holding on to it.
            assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Waiting for both the dropped connection and the closed dialog makes the checks below
            // read the finished transfer, not a moment part-way through.
            assertTrue(host.waitFor(() -> !buoy.isConnected() && !progress.isShowing()));

            // The expected image is rebuilt from the same raw resource and keyed by absolute
            // address, so any byte that is missing, misplaced or different makes the two maps
            // unequal.
            assertEquals(dataOf(host.activity().getResources().openRawResource(R.raw.btk_firmware_resource)), buoy.getImage());
            assertEquals(12, buoy.getBlocksAcked());
            assertEquals(3, progress.getMax());
            // the last block's step may land after the dialog has closed
            assertTrue(progress.getProgress() >= 2);
            assertFalse(BluetoothLeService.isBootloaderMode());
            assertTrue(host.waitFor(() -> ShadowToast.showedToast("Firmware of SOS123456 updated")));
            // Looked up by id 2022 on the shadow NotificationManager; null means nothing is posted
            // under that id.
            assertNull(shadowOf(host.activity().getSystemService(NotificationManager.class)).getNotification(2022));
        }
    }

    /**
     * Either answer leaves bootloader mode (else the app could log in to no buoy until restarted):
     * after "No" the buoy's NACK brings the prompt back, and cancelling it disconnects too.
     */
    @Test
    public void declinedOrCancelledPromptOnlyDisconnects() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            buoy.setBootloader(true);
            logInToBootloaderPrompt(host, buoy).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(host.waitFor(() -> !buoy.isConnected()));
            assertFalse(BluetoothLeService.isBootloaderMode());

            // Second ending: the buoy is logged in again, and the new prompt is dismissed with
            // back rather than with a button.
            logInToBootloaderPrompt(host, buoy).onBackPressed();
            assertTrue(host.waitFor(() -> !buoy.isConnected()));
            assertFalse(BluetoothLeService.isBootloaderMode());
            // An empty image shows that neither ending wrote any block to the buoy.
            assertTrue(buoy.getImage().isEmpty());
        }
    }

    /**
     * Taps the buoy in Devices and logs in (typing the password the first time); a buoy sitting in
     * its bootloader answers with NACK and the app asks whether to upgrade it.
     */
    public static AlertDialog logInToBootloaderPrompt(AppHost host, StandInBuoy buoy) {
        User.tapBuoy(host, buoy, "pass");
        // Requiring isShowing keeps a second call, as in the declined test, from returning the
        // prompt that was already answered.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The bytes of an Intel HEX text's data records at their addresses (segment records applied). */
    private static TreeMap<Integer, Byte> dataOf(InputStream hex) throws IOException {
        TreeMap<Integer, Byte> data = new TreeMap<>();
        // Stays zero until a type 2 record appears, so data records before it use their 16-bit
        // address as is.
        int segment = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(hex))) {
            for (String line; (line = in.readLine()) != null; ) {
                int length = Integer.parseInt(line.substring(1, 3), 16);
                int address = Integer.parseInt(line.substring(3, 7), 16);
                int type = Integer.parseInt(line.substring(7, 9), 16);
                if (type == 2) {
                    // The segment value is shifted left by one hex digit: a record carrying 1000
                    // sets segment to 0x10000, which puts a later byte at address 0004 at 0x10004.
                    segment = Integer.parseInt(line.substring(9, 13), 16) * 16;
                }
                // Because the type is tested in the loop condition, every non-data record,
                // end-of-file included, adds nothing; the record's checksum field is never read.
                for (int i = 0; type == 0 && i < length; i++) {
                    // Byte i is the two hex digits starting at position 9 + 2i; a later record at
                    // the same address replaces the earlier byte.
                    data.put(segment + address + i, (byte) Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16));
                }
            }
        }
        return data;
    }
}
