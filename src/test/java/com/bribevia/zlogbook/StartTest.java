/*
 * Robolectric checks of the app's start-up. The first test launches MainActivity through AppHost
 * and checks the title, the Bluetooth-off header and that the device list is the first screen. It
 * then taps every bottom navigation item and finally lists the tables of MainActivity.messagesDb.
 * The second test drives the receiver service's unbind ahead of the host's shutdown. Both run
 * inside try-with-resources, so the host is closed even when an assertion fails.
 */
package com.bribevia.zlogbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;

import com.bribevia.zlogbook.fragments.BuoyFragment;
import com.bribevia.zlogbook.fragments.DeviceListFragment;
import com.bribevia.zlogbook.fragments.GpsFragment;
import com.bribevia.zlogbook.fragments.MessageFragment;
import com.bribevia.zlogbook.fragments.SetListFragment;
import com.bribevia.zlogbook.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndEachScreenOpens() {
        try (AppHost host = AppHost.launch()) {
            MainActivity activity = host.activity();
            assertEquals("Z-SOS", activity.getSupportActionBar().getTitle().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.bluetooth_off).getVisibility());
            // With no buoy logged in, the app opens on the device list, and the header shows
            // Bluetooth off rather than on.
            assertTrue(screen(activity) instanceof DeviceListFragment);

            int[] items = {R.id.navigation_buoy, R.id.navigation_messages, R.id.navigation_sets, R.id.navigation_gps, R.id.navigation_devices};
            Class<?>[] screens = {BuoyFragment.class, MessageFragment.class, SetListFragment.class, GpsFragment.class, DeviceListFragment.class};
            // items and screens are paired by index, so the fragment shown in R.id.container after
            // tapping items[i] must be exactly screens[i] and already resumed once AppHost.open
            // has settled the looper.
            for (int i = 0; i < items.length; i++) {
                host.open(items[i]);
                assertEquals(screens[i], screen(activity).getClass());
                assertTrue(screen(activity).isResumed());
            }

            List<String> tables = new ArrayList<>();
            // sqlite_master lists every table in the database. containsAll is used instead of
            // equality so that tables the platform adds on its own, such as android_metadata, do
            // not fail the check.
            try (Cursor c = MainActivity.messagesDb.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
                while (c.moveToNext()) {
                    tables.add(c.getString(0));
                }
            }
            // The list of found tables is the failure message, so a missing table shows what was
            // there instead.
            assertTrue(tables.toString(), tables.containsAll(List.of("messages", "sets", "set_fishes", "devices")));
        }
    }

    /**
     * The user leaves the app: the system unbinds the receiver service once its last client has
     * gone, then the Bluetooth service goes too; the receiver lets go of its broadcasts once.
     */
    @Test
    public void leavingTheAppUnbindsTheReceiverServiceBeforeItsBluetoothServiceGoes() {
        try (AppHost host = AppHost.launch()) {
            // This test has no assertion. It passes when onUnbind on the receiver service and the
            // close() that follows, which disconnects both services, complete without throwing.
            MainActivity.getMessageReceiver().onUnbind(null);
        }
    }

    /**
     * This is the fragment currently held by the activity's container view, or null if none has
     * been added yet.
     */
    private static androidx.fragment.app.Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
