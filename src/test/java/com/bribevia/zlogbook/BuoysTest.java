package com.bribevia.zlogbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.adapters.DeviceListAdapter;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothStatus;
import com.bribevia.zlogbook.stubs.AppHost;
import com.bribevia.zlogbook.stubs.StandInBuoy;
import com.bribevia.zlogbook.viewmodels.DevicesViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * Buoys over Bluetooth, as a user meets them on the Devices screen: the list fed by advertising,
 * the toolbar's device selection, connecting and logging in, the buoy's status, and the row's
 * context menu. A stand-in buoy sits on the other side of Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BuoysTest {

    /**
     * The two MACs differ only in the last byte. MAC_B is later reused by a different buoy to test
     * row reuse.
     */
    private static final String MAC_A = "00:11:22:33:44:55";
    private static final String MAC_B = "00:11:22:33:44:66";

    @Test
    public void advertisingBuoysAreListedSelectableAndLeaveOnceUnseen() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy a = new StandInBuoy("SOS123456", MAC_A, "PASS", 17);
            StandInBuoy b = new StandInBuoy("BTK654321", MAC_B, "OTHER", 13);
            a.advertise();
            host.settle();
            // With one buoy, it is listed and also becomes the action bar title.
            assertEquals(List.of("SOS123456"), rows(host));
            assertEquals("SOS123456", host.activity().getSupportActionBar().getTitle().toString());

            b.advertise();
            host.settle();
            assertEquals(List.of("SOS123456", "BTK654321"), rows(host));
            Spinner spinner = host.activity().findViewById(R.id.toolbar_devices);
            // The toolbar spinner appears only once more than one buoy is listed.
            assertEquals(View.VISIBLE, spinner.getVisibility());
            assertEquals(2, spinner.getCount());
            // Selecting in the spinner changes the current device held by DevicesViewModel.
            spinner.setSelection(1);
            host.settle();
            assertEquals("BTK654321", current(host).isn);
            spinner.setSelection(0);
            host.settle();
            assertEquals("SOS123456", current(host).isn);

            // Only the first buoy keeps advertising; the other expires 60 s after it was last seen
            for (int second = 0; second < 90; second += 10) {
                a.advertise();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                // Each 10 s step re-advertises A before idling, so A was never seen more than 10 s
                // ago, while B's last sighting passes 60 s before the 90 s loop ends.
                assertTrue("still listed at " + second + " s", rows(host).contains("SOS123456"));
            }
            host.settle();
            assertEquals(List.of("SOS123456"), rows(host));
            // Back to one buoy, the spinner hides again and the title shows the remaining buoy.
            assertEquals(View.GONE, spinner.getVisibility());
            assertEquals("SOS123456", host.activity().getSupportActionBar().getTitle().toString());

            // A row that showed a buoy too new for the app is enabled again when it is reused for another
            new StandInBuoy("SOS654321", MAC_B, "OTHER", 18).advertise();
            host.settle();
            RecyclerView.Adapter adapter = list(host).getAdapter();
            // One holder is bound first to position 1, the version 18 buoy, which disables it.
            // Rebinding it to position 0 must restore both enabled state and full alpha.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list(host), 0);
            adapter.bindViewHolder(row, 1);
            assertFalse(row.itemView.isEnabled());
            adapter.bindViewHolder(row, 0);
            assertTrue(row.itemView.isEnabled());
            assertEquals(1f, row.itemView.getAlpha(), 0f);

            // A copy of the list restored from a parcel has no buoys to check, and its check does not fail
            DeviceListAdapter.CREATOR.createFromParcel(Parcel.obtain());
            // 16 s lets the restored copy's scheduled check run at least once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        }
        // Once the app is gone, no out-of-range check is left running
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // A zero time means no task is left scheduled on the main Looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** A logged-in buoy whose advertising changes and then stops, as a connected one's does, stays listed. */
    @Test
    public void aConnectedBuoyStaysListedWhenItsAdvertisingChangesAndStops() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", MAC_A, "PASS", 17);
            User.logIn(host, buoy, "pass");
            // Lets the login settle before the advertised data changes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // A new balance changes the advertising, which is sent once and then never again.
            buoy.setBalance(5);
            buoy.advertise();
            // 90 s in total is past the 60 s expiry, yet a logged-in buoy must stay listed.
            for (int second = 0; second < 90; second += 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            }
            host.settle();
            assertEquals(List.of("SOS123456"), rows(host));
            assertEquals("Connected", rowState(host, 0));
        }
    }

    /** With one buoy logged in, each command for another buoy goes to that one, which is then let go. */
    @Test
    public void eachCommandForAnotherBuoyReachesItAndLetsItGo() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy a = new StandInBuoy("SOS123456", MAC_A, "PASS", 17);
            StandInBuoy b = new StandInBuoy("BTK654321", MAC_B, "OTHER", 17);
            // Two rounds, flash on then off, each time first logging into A so that B is the other
            // buoy.
            for (String flash : new String[] {"FFFF", "0000"}) {
                User.logIn(host, a, "pass");
                b.advertise();
                host.settle();
                ((Spinner) host.activity().findViewById(R.id.toolbar_devices)).setSelection(1);
                host.settle();
                assertEquals("BTK654321", current(host).isn);
                host.open(R.id.navigation_buoy);
                long now = System.currentTimeMillis();
                // the app holds a buoy's next batch for 2 s after a disconnect
                host.waitFor(() -> System.currentTimeMillis() - now > 2500);

                host.activity().findViewById(flash.equals("FFFF") ? R.id.boton_luces_on : R.id.boton_luces_off).performClick();
                host.settle();
                // The dialog appears only while no password for B is stored, so the if covers both
                // the first round and later ones.
                if (host.activity().getSupportFragmentManager().findFragmentByTag("password-request") != null) {
                    enterPassword(host, "other");
                }
                // Both flash values must arrive with the same ",2F" ending. A disconnected B shows
                // that it was let go after the command.
                assertTrue(flash, host.waitFor(() -> b.getCommands().contains("@FF,47," + flash + ",2F") && !b.isConnected()));
            }
        }
    }

    @Test
    public void tappingABuoyAsksThePasswordAndLogsInWithTheRightOne() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", MAC_A, "PASS", 17);
            buoy.advertise();
            host.settle();

            row(host, 0).performClick();
            host.settle();
            // The wrong password is sent upper-cased, as "@FF,50,\"WRONG\"".
            enterPassword(host, "wrong");
            assertTrue(host.waitFor(() -> buoy.getCommands().contains("@FF,50,\"WRONG\"")));
            host.settle();
            // A rejected login leaves the link CONNECTED without LOGGED_IN, and nothing is stored.
            assertEquals(BluetoothStatus.CONNECTED, MainActivity.getMessageReceiver().getBluetoothStatus());
            assertFalse(buoy.isLoggedIn());
            assertNull(MainActivity.messagesDb.getStoredPassword(buoy.getDevice()));
            // Dismisses the dialogs left open by the failed attempt before the next tap.
            cancelShownDialogs();

            row(host, 0).performClick();
            host.settle();
            enterPassword(host, "pass");
            assertTrue(host.waitFor(() -> MainActivity.getMessageReceiver().getBluetoothStatus() == BluetoothStatus.LOGGED_IN));
            host.settle();
            assertTrue(buoy.isLoggedIn());
            assertEquals("Connected", rowState(host, 0));
            assertEquals(View.VISIBLE, host.activity().findViewById(R.id.bluetooth_on).getVisibility());

            // The password was remembered: disconnect, then connect from the menu without a question
            contextMenu(host, 0, "Disconnect");
            assertTrue(host.waitFor(() -> !buoy.isConnected()));
            host.settle();
            // The number of commands so far, so get(sent) below is the first command sent after
            // reconnecting, which must be the login with the stored password.
            int sent = buoy.getCommands().size();
            row(host, 0).performClick();
            host.settle();
            // No dialog means the stored password was used.
            assertNull(host.activity().getSupportFragmentManager().findFragmentByTag("password-request"));
            assertTrue(host.waitFor(buoy::isLoggedIn));
            assertEquals("@FF,50,\"PASS\"", buoy.getCommands().get(sent));
        }
    }

    @Test
    public void theBuoysStatusShowsAndItsShutdownOrLossDisconnects() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", MAC_A, "PASS", 17);
            User.logIn(host, buoy, "pass");

            // setSos(2) is the attack bit alone, so only isAttackSosEnabled is expected. Battery
            // status 1 shows the charging indicators in both the row and the activity.
            buoy.setBattery(1);
            buoy.setSos(2);
            buoy.setFlash(true);
            assertTrue(host.waitFor(() -> current(host).isAttackSosEnabled && current(host).batteryStatus == 1 && current(host).isFlashEnabled));
            host.settle();
            View row = row(host, 0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.battery_charging_indicator).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.battery_ok_indicator).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.sosIndicator).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.flash_on_indicator).getVisibility());
            assertEquals(View.VISIBLE, host.activity().findViewById(R.id.bateria_charging).getVisibility());
            assertEquals(View.GONE, host.activity().findViewById(R.id.bateria).getVisibility());

            // A shutdown reported by the buoy makes the app disconnect and post notification 2023
            // on the device-shutdown channel.
            buoy.setShutdown(true);
            assertTrue(host.waitFor(() -> !buoy.isConnected()));
            assertTrue(host.waitFor(() -> MainActivity.getMessageReceiver().getBluetoothStatus() == BluetoothStatus.DISCONNECTED));
            assertEquals("device-shutdown", notification(2023).getChannelId());

            buoy.setShutdown(false);
            row(host, 0).performClick();
            assertTrue(host.waitFor(buoy::isLoggedIn));
            host.settle();
            // The buoy goes out of range
            List<BluetoothGatt> links = shadowOf(buoy.getDevice()).getBluetoothGatts();
            // Simulates losing the link without any command, which must post notification 2022 on
            // the connection_lost channel.
            shadowOf(links.get(links.size() - 1)).notifyDisconnection(MAC_A);
            assertTrue(host.waitFor(() -> MainActivity.getMessageReceiver().getBluetoothStatus() == BluetoothStatus.DISCONNECTED));
            host.settle();
            assertEquals("connection_lost", notification(2022).getChannelId());
        }
    }

    @Test
    public void theRowsMenuShowsDeviceInfoSwitchesLightsDisconnectsAndForgets() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", MAC_A, "PASS", 17);
            // Map area 1 is shown as the chinese_map string, and 5 as the map version.
            buoy.setMap(1, 5);
            User.logIn(host, buoy, "pass");

            contextMenu(host, 0, "Device info");
            Dialog info = ((DialogFragment) host.activity().getSupportFragmentManager().findFragmentByTag("device-info")).getDialog();
            assertEquals("17", ((TextView) info.findViewById(R.id.value_device_version)).getText().toString());
            assertEquals(host.activity().getString(R.string.chinese_map), ((TextView) info.findViewById(R.id.value_map_area)).getText().toString());
            assertEquals("5", ((TextView) info.findViewById(R.id.value_map_version)).getText().toString());
            CompoundButton lights = info.findViewById(R.id.value_enable_lights);
            assertEquals(View.VISIBLE, lights.getVisibility());
            assertFalse(lights.isChecked());
            lights.performClick();
            assertTrue(host.waitFor(buoy::isLights));
            assertTrue(buoy.getCommands().contains("@FF,4D,01,5D"));
            assertTrue(host.waitFor(() -> current(host).isLightsEnabled));
            info.cancel();
            host.settle();

            contextMenu(host, 0, "Disconnect");
            assertTrue(host.waitFor(() -> !buoy.isConnected()));
            host.settle();
            assertEquals(BluetoothStatus.DISCONNECTED, MainActivity.getMessageReceiver().getBluetoothStatus());
            // After a disconnect, the row shows no state text.
            assertNull(rowState(host, 0));

            // Forgetting removes the stored password, so the next tap must ask for it again.
            contextMenu(host, 0, "Forget device");
            assertNull(MainActivity.messagesDb.getStoredPassword(buoy.getDevice()));
            row(host, 0).performClick();
            host.settle();
            assertNotNull(host.activity().getSupportFragmentManager().findFragmentByTag("password-request"));
        }
    }

    // ---- what the user does and sees ----

    private static RecyclerView list(AppHost host) {
        return host.activity().findViewById(R.id.lv_devices);
    }

    private static View row(AppHost host, int index) {
        // The index counts attached child views, that is, the rows currently laid out, not adapter
        // positions.
        return list(host).getChildAt(index);
    }

    /** The ISNs of the rows shown. */
    private static List<String> rows(AppHost host) {
        RecyclerView list = list(host);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.deviceName)).getText().toString());
        }
        return names;
    }

    /** The state text of a row, or null when it shows none. */
    private static String rowState(AppHost host, int index) {
        TextView state = row(host, index).findViewById(R.id.deviceState);
        // A hidden state text counts as none, so callers can compare against null.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : null;
    }

    private static BluetoothDeviceData current(AppHost host) {
        // Scoped to the activity, so this is the same instance the activity and its fragments use.
        return new ViewModelProvider(host.activity()).get(DevicesViewModel.class).getCurrentDevice().getValue();
    }

    private static void enterPassword(AppHost host, String password) {
        // Assumes the password dialog is showing; otherwise findFragmentByTag returns null and the
        // cast call throws.
        Dialog dialog = ((DialogFragment) host.activity().getSupportFragmentManager().findFragmentByTag("password-request")).getDialog();
        ((EditText) dialog.findViewById(R.id.inputPassword)).setText(password);
        dialog.findViewById(R.id.btnDialog).performClick();
        host.settle();
    }

    /** Long-presses the row and picks the menu item with that title. */
    private static void contextMenu(AppHost host, int index, String title) {
        row(host, index).performLongClick();
        host.settle();
        // The long press has just shown the menu, so it is the latest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                host.settle();
                return;
            }
        }
        // Fails with the missing title instead of clicking nothing.
        throw new AssertionError("no \"" + title + "\" in the menu");
    }

    /** The user backs out of what is still shown, as the connecting progress. */
    private static void cancelShownDialogs() {
        // Only dialogs still showing are cancelled; already dismissed ones stay in Robolectric's
        // list.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
        }
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric returns null when no notification with that id was posted, hence the
        // assertion.
        Notification notification = shadowOf(manager).getNotification(id);
        assertNotNull("notification " + id, notification);
        return notification;
    }
}
