/*
 * Observer from androidx lifecycle that forwards each changed value to one of four view methods,
 * picked by kind. Kind 2 expects a Location, while every other kind expects BluetoothDeviceData.
 * Both the observed data type and the target must therefore match the kind.
 */
package com.bribevia.zlogbook;

import android.location.Location;

import androidx.lifecycle.Observer;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.fragments.BuoyFragment;
import com.bribevia.zlogbook.fragments.GpsFragment;
import com.bribevia.zlogbook.fragments.SetFragment;

public final class ViewUpdateObserver implements Observer {

    // Selects which view receives the observed value.
    public final int kind;
    public final Object target;

    public ViewUpdateObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged(Object value) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                activity.updateView((BluetoothDeviceData) value);
                return;
            }
            case 1: {
                BuoyFragment fragment = (BuoyFragment) this.target;
                fragment.refreshView((BluetoothDeviceData) value);
                return;
            }
            case 2: {
                GpsFragment fragment = (GpsFragment) this.target;
                fragment.updateLocation((Location) value);
                return;
            }
            // Every kind except 0, 1 and 2, negative ones included, updates the send button
            // visibility on a SetFragment.
            default: {
                SetFragment fragment = (SetFragment) this.target;
                fragment.updateSendButtonVisibility((BluetoothDeviceData) value);
                return;
            }
        }
    }
}
