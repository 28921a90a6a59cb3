/*
 * Checks that the GPS screen turns the phone's latest location into degrees and decimal minutes
 * with a hemisphere letter, and that it updates as new locations arrive. Locations are injected
 * through Robolectric's shadow LocationManager, and host.settle() lets the screen handle each one
 * before the labels are read. The "en" qualifier keeps the text in the form the assertions expect.
 */
package com.bribevia.zlogbook;

import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.bribevia.zlogbook.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class GpsScreenTest {

    @Test
    public void gpsScreenShowsThePhonesPosition() {
        try (AppHost host = AppHost.launch()) {
            host.open(R.id.navigation_gps);
            TextView latitude = host.activity().findViewById(R.id.latitude);
            TextView longitude = host.activity().findViewById(R.id.longitude);
            // Before any location arrives, both labels hold a dash.
            assertEquals("-", latitude.getText().toString());
            assertEquals("-", longitude.getText().toString());

            LocationManager locationManager = host.activity().getSystemService(LocationManager.class);
            shadowOf(locationManager).simulateLocation(location(43.5, 3.25));
            host.settle();
            // 43.5 gives 43 whole degrees and 0.5 × 60 = 30.000 minutes; 3.25 gives 3º and 0.25 ×
            // 60 = 15.000'.
            assertEquals("43º 30.000' N", latitude.getText().toString());
            assertEquals("3º 15.000' E", longitude.getText().toString());

            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // the app asks for one fix a second
            shadowOf(locationManager).simulateLocation(location(-12.2575, -5.1));
            host.settle();
            // Negative values show their magnitude with S or W: 0.2575 × 60 = 15.450' and 0.1 × 60
            // = 6.000'.
            assertEquals("12º 15.450' S", latitude.getText().toString());
            assertEquals("5º 6.000' W", longitude.getText().toString());
        }
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both timestamps are taken from the current clocks, so each location carries the time it
        // was made.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
