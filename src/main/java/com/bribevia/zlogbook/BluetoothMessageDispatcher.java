/*
 * Packs a target and up to three captured values into one BluetoothMessageConsumer, so a reply
 * carrying the GUI manager, the device data and a message string can be routed to one of two
 * handlers. Mode 0 sends it to MainActivity.onMapCommandReplied with the target as the activity.
 * Every other mode calls handleSendResponse on the target as a MessageFragment.
 */
package com.bribevia.zlogbook;

import android.app.ProgressDialog;

import com.bribevia.zlogbook.bluetooth.BluetoothCommand;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageConsumer;
import com.bribevia.zlogbook.data.MessageData;
import com.bribevia.zlogbook.fragments.MessageFragment;
import com.bribevia.zlogbook.services.MessageReceiverService;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class BluetoothMessageDispatcher implements BluetoothMessageConsumer
{
    /**
     * Its type follows mode: a MainActivity for mode 0 and a MessageFragment otherwise. first,
     * second and third are cast the same way at dispatch, so each must match the mode they were
     * built with.
     */
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;
    public final int mode;
    
    public BluetoothMessageDispatcher(final Object target, final Object first, final Object second, final Object third, final int mode) {
        this.mode = mode;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }
    
    @Override
    public final void consume(final GuiManager guiManager, final BluetoothDeviceData bluetoothDeviceData, final String s) {
        switch (this.mode) {
            default: {
                ((MessageFragment)this.target).handleSendResponse((MessageReceiverService)this.first, (BluetoothCommand)this.second, (MessageData)this.third, guiManager, bluetoothDeviceData, s);
                return;
            }
            case 0: {
                MainActivity.onMapCommandReplied((MainActivity)this.target, (AtomicInteger)this.first, (ProgressDialog)this.second, (ArrayList)this.third, guiManager, bluetoothDeviceData, s);
                return;
            }
        }
    }
}
