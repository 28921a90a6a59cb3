package com.bribevia.zlogbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import com.bribevia.zlogbook.stubs.AppHost;
import com.bribevia.zlogbook.stubs.StandInBuoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuoyScreenTest {

    @Test
    public void flashButtonsSendTheCommandAndFollowTheBuoysReply() {
        // The arguments are ISN, MAC, stored password and firmware version. Logging in with "pass"
        // succeeds because the app upper-cases the password, as the "@FF,50,\"WRONG\"" check in
        // BuoysTest shows.
        StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
        try (AppHost host = AppHost.launch()) {
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_buoy);
            View on = host.activity().findViewById(R.id.boton_luces_on);
            View off = host.activity().findViewById(R.id.boton_luces_off);
            // With the flash off, only the button for the next action, "on", is shown.
            assertEquals(View.VISIBLE, on.getVisibility());
            assertEquals(View.GONE, off.getVisibility());

            assertTrue(on.performClick());
            // The buttons swap only after the buoy's reply arrives, so the test waits on
            // visibility instead of checking right after the click.
            assertTrue(host.waitFor(() -> off.getVisibility() == View.VISIBLE));
            assertEquals(View.GONE, on.getVisibility());
            assertTrue(received(buoy, "@FF,47,FFFF,"));

            assertTrue(off.performClick());
            assertTrue(host.waitFor(() -> on.getVisibility() == View.VISIBLE));
            assertEquals(View.GONE, off.getVisibility());
            assertTrue(received(buoy, "@FF,47,0000,"));
        }
    }

    @Test
    public void slidingEachSosToItsEndSendsItAndTheBuoysReplyMarksItActive() {
        StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
        try (AppHost host = AppHost.launch()) {
            host.open(R.id.navigation_buoy);
            // Before any login, all three SOS sliders are disabled.
            assertFalse(sos(host, R.id.sos_emergency).isEnabled() || sos(host, R.id.sos_attack).isEnabled()
                    || sos(host, R.id.sos_breakdown).isEnabled());

            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_buoy);
            // A distance of 0 sends only DOWN and UP, so the knob is tapped but never moved and no
            // SOS may be sent.
            drag(sos(host, R.id.sos_emergency), 0); // a tap on the knob is no slide
            host.settle();
            assertEquals(0, buoy.getSos());

            int[] ids = {R.id.sos_emergency, R.id.sos_attack, R.id.sos_breakdown};
            String[] commands = {"@FF,40,", "@FF,3E,", "@FF,3F,"};
            for (int i = 0; i < ids.length; i++) {
                String command = commands[i];
                // The flags accumulate one bit per slide: i = 0 gives 1, i = 1 gives 3 and i = 2
                // gives 7, so emergency is bit 1, attack bit 2 and breakdown bit 4.
                int flags = (2 << i) - 1;
                slide(sos(host, ids[i]));
                assertTrue(host.waitFor(() -> received(buoy, command) && buoy.getSos() == flags));
            }
            // Leaving the tab and coming back checks that the active marks survive the buoy screen
            // being shown again.
            host.open(R.id.navigation_devices);
            host.open(R.id.navigation_buoy);
            for (int id : ids) {
                assertTrue(host.waitFor(() -> sos(host, id).isActive()));
            }
        }
    }

    @Test
    public void attackAndBreakdownStayDisabledBelowVersion13() {
        // Version 12 is below the threshold of 13, so only the emergency slider is enabled.
        StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 12);
        try (AppHost host = AppHost.launch()) {
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_buoy);
            assertTrue(sos(host, R.id.sos_emergency).isEnabled());
            assertFalse(sos(host, R.id.sos_attack).isEnabled());
            assertFalse(sos(host, R.id.sos_breakdown).isEnabled());

            // A full slide on a disabled widget must not reach the buoy.
            slide(sos(host, R.id.sos_attack));
            host.settle();
            assertFalse(received(buoy, "@FF,3E,"));
        }
    }

    @Test
    public void ackLabelFollowsTheCurrentDevice() {
        StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
        try (AppHost host = AppHost.launch()) {
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_buoy);
            View ack = host.activity().findViewById(R.id.label_ack);
            assertEquals(View.GONE, ack.getVisibility());

            buoy.setAck(true);
            assertTrue(host.waitFor(() -> ack.getVisibility() == View.VISIBLE));
            buoy.setAck(false);
            assertTrue(host.waitFor(() -> ack.getVisibility() == View.GONE));
        }
    }

    /** A finger puts the knob down and lifts it at its end of the label. */
    private static void slide(SosButtonWidget widget) {
        // Moving by the label's width carries the knob's centre to the far end of the label.
        drag(widget, widget.findViewById(R.id.label).getWidth());
    }

    private static void drag(SosButtonWidget widget, float distance) {
        View knob = widget.findViewById(R.id.button);
        int[] at = new int[2];
        knob.getLocationOnScreen(at);
        // The knob's centre in screen coordinates, where all three events are placed.
        float x = at[0] + knob.getWidth() / 2f;
        float y = at[1] + knob.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // All events share the DOWN time as their down time; MOVE comes at +100 ms and UP at +200
        // ms, at the end position.
        knob.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Without a MOVE, an UP at the same spot is a tap.
        if (distance > 0) {
            knob.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x + distance, y, 0));
        }
        knob.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + distance, y, 0));
    }

    private static SosButtonWidget sos(AppHost host, int id) {
        return host.activity().findViewById(id);
    }

    private static boolean received(StandInBuoy buoy, String prefix) {
        // Any earlier command with this prefix counts, so the order and the number of sends are
        // not checked.
        return buoy.getCommands().stream().anyMatch(c -> c.startsWith(prefix));
    }
}
