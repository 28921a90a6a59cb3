/*
 * Looks up device data through the action bar manager. The raw argument is cast to String, so any
 * other type throws ClassCastException.
 */
package com.bribevia.zlogbook.bluetooth;

import com.bribevia.zlogbook.ActionBarManager;

import java.util.function.Function;

// Maps a device address to its device data
public final class DeviceDataFunction implements Function {
    public final ActionBarManager actionBarManager;

    public DeviceDataFunction(ActionBarManager actionBarManager) {
        this.actionBarManager = actionBarManager;
    }

    @Override
    public final Object apply(Object address) {
        return actionBarManager.getDeviceData((String) address);
    }
}
