/*
 * Holds an activity and a mode so one of two static MainActivity refreshes can run as a Runnable:
 * mode 0 refreshes the Bluetooth header, and any other value triggers a state update.
 */
package com.bribevia.zlogbook;

public final class MainActivityTask implements Runnable
{
    public final int mode;
    public final MainActivity mainActivity;
    
    public MainActivityTask(final MainActivity mainActivity, final int mode) {
        this.mode = mode;
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                MainActivity.triggerStateUpdate(this.mainActivity);
                return;
            }
            case 0: {
                MainActivity.refreshBluetoothHeader(this.mainActivity);
                return;
            }
        }
    }
}
