/*
 * Shared UI steps for the tests that need a connected buoy. tapBuoy opens the Devices screen,
 * waits until the buoy has advertised and a row appears, taps the first row, and fills the
 * "password-request" dialog if one shows. logIn adds a wait until the header's Bluetooth-on view
 * becomes visible.
 */
package com.bribevia.zlogbook;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.stubs.AppHost;
import com.bribevia.zlogbook.stubs.StandInBuoy;

/** What a user does to reach a buoy, shared by the tests. */
final class User {

    private User() {
    }

    /**
     * Taps the advertising buoy in Devices and, when the app asks, types the password, keeping it
     * where the dialog offers that.
     */
    static void tapBuoy(AppHost host, StandInBuoy buoy, String password) {
        host.open(R.id.navigation_devices);
        RecyclerView list = host.activity().findViewById(R.id.lv_devices);
        // advertise() is called again on every poll, so the buoy keeps advertising until the scan
        // list shows at least one row. The condition fails the test after waitFor's 20-second
        // limit.
        assertTrue(host.waitFor(() -> buoy.advertise() > 0 && list.getChildCount() > 0));
        // The first row is tapped, so the buoy is expected to be the only device listed, or at
        // least the first one.
        list.getChildAt(0).performClick();
        host.settle();
        DialogFragment dialog = (DialogFragment) host.activity().getSupportFragmentManager().findFragmentByTag("password-request");
        // The dialog may not appear at all, for example when a password is already known, and then
        // the password steps are skipped.
        if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
            ((EditText) dialog.requireDialog().findViewById(R.id.inputPassword)).setText(password);
            CheckBox remember = dialog.requireDialog().findViewById(R.id.rememberPassword);
            // performClick toggles the box, so it is clicked only when it is shown and still
            // unchecked. A second call therefore never unchecks it.
            if (remember.getVisibility() == View.VISIBLE && !remember.isChecked()) {
                remember.performClick();
            }
            dialog.requireDialog().findViewById(R.id.btnDialog).performClick();
        }
    }

    /** Taps the buoy and logs in: the header shows Bluetooth on. */
    static void logIn(AppHost host, StandInBuoy buoy, String password) {
        tapBuoy(host, buoy, password);
        assertTrue(host.waitFor(() -> host.activity().findViewById(R.id.bluetooth_on).getVisibility() == View.VISIBLE));
    }
}
