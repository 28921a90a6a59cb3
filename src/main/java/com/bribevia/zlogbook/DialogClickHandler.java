/*
 * Turns a dialog button click into a call on MainActivity or on an ApplicationMessageProcessor,
 * passing the dialog and the button value on unchanged. The constructor used decides the mode: the
 * device constructor takes an explicit mode, with 0 for the decline handler and 1 for the confirm
 * handler.
 */
package com.bribevia.zlogbook;

import android.content.DialogInterface;

import com.bribevia.zlogbook.bluetooth.ApplicationMessageProcessor;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

public final class DialogClickHandler implements DialogInterface.OnClickListener
{
    public final MainActivity mainActivity;
    public final Object argument;
    public final int mode;
    
    /**
     * With mode 0 or 1 the argument is passed on as device data; any other mode reaches the
     * default branch, which casts it to ApplicationMessageProcessor.
     */
    public DialogClickHandler(final MainActivity mainActivity, final BluetoothDeviceData argument, final int mode) {
        this.mode = mode;
        this.mainActivity = mainActivity;
        this.argument = argument;
    }

    /**
     * Sets mode 2, which no case names, so clicks reach the default branch and
     * applyUpgradeToCurrentDevice on argument.
     */
    public DialogClickHandler(final ApplicationMessageProcessor argument, final MainActivity mainActivity) {
        this.mode = 2;
        this.argument = argument;
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (this.mode) {
            default: {
                ((ApplicationMessageProcessor)this.argument).applyUpgradeToCurrentDevice(this.mainActivity, dialogInterface, n);
                return;
            }
            case 0: {
                MainActivity.onFirmwareUpdateDeclined(this.mainActivity, (BluetoothDeviceData)this.argument, dialogInterface, n);
                return;
            }
            case 1: {
                MainActivity.onUpdateConfirmed(this.mainActivity, (BluetoothDeviceData)this.argument, dialogInterface, n);
                return;
            }
        }
    }
}
