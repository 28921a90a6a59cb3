package com.bribevia.zlogbook.stubs;

import com.bribevia.zlogbook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, with two stand-in buoys advertising, opens each of the five
 * screens and writes a picture of each to target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandInBuoy first = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
        StandInBuoy second = new StandInBuoy("SOS654321", "00:11:22:33:44:66", "PASS", 17);
        try (AppHost host = AppHost.launch()) {
            first.advertise();
            second.advertise();
            host.settle();
            int[] screens = {R.id.navigation_devices, R.id.navigation_buoy, R.id.navigation_messages, R.id.navigation_sets, R.id.navigation_gps};
            String[] names = {"devices", "buoy", "messages", "sets", "gps"};
            for (int i = 0; i < screens.length; i++) {
                host.open(screens[i]);
                System.out.println("Screen " + names[i] + ": " + host.screenshot(names[i]).getAbsolutePath());
            }
        }
    }
}
