/*
 * Callback for a password prompt that passes the entered password to
 * MainActivity.validatePassword, together with the activity, device data and fragment captured at
 * construction.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.fragments.dialogs.PasswordRequestFragment;

public final class PasswordValidationRequest implements PasswordRequestFragment.OnCreateValidationRequest {

    /**
     * All three fields are stored as Object and cast only in request, so a wrong type fails at
     * that call rather than at construction.
     */
    public final Object activity;
    public final Object device;
    public final Object fragment;

    public PasswordValidationRequest(Object activity, Object deviceData, Object fragment) {
        this.activity = activity;
        this.device = deviceData;
        this.fragment = fragment;
    }

    @Override
    public void request(CharSequence password) {
        MainActivity.validatePassword((MainActivity) this.activity, (BluetoothDeviceData) this.device, (PasswordRequestFragment) this.fragment, password);
    }
}
