/*
 * Adapts a mode code and one stored argument to the single-argument Consumer interface, so one
 * class can stand for several different callbacks. accept picks a target by mode and casts both
 * the stored argument and the accepted value to the types that target expects. A pairing of the
 * wrong types throws ClassCastException only when accept runs, not at construction.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.adapters.SetListAdapter;
import com.bribevia.zlogbook.bluetooth.ApplicationMessageProcessor;
import com.bribevia.zlogbook.bluetooth.BluetoothCommand;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceManager;
import com.bribevia.zlogbook.bluetooth.CommandBatchProcessTask;
import com.bribevia.zlogbook.data.SetData;

import java.util.List;
import java.util.function.Consumer;

public final class ActionConsumer implements Consumer
{
    /**
     * Bound at construction; its expected type depends on mode, for example a BluetoothCommand for
     * mode 0 or a List for mode 1.
     */
    public final Object argument;
    public final int mode;
    
    public ActionConsumer(final int mode, final Object argument) {
        this.mode = mode;
        this.argument = argument;
    }
    
    @Override
    public final void accept(final Object o) {
        switch (this.mode) {
            // Any mode outside 0 to 3 lands here, treating argument as the MainActivity and the
            // accepted value as device data.
            default: {
                ApplicationMessageProcessor.startUpgradeOnActivity((MainActivity)this.argument, (BluetoothDeviceData)o);
                return;
            }
            case 0: {
                MainActivity.executeCommandTask((BluetoothCommand)this.argument, (CommandBatchProcessTask)o);
                return;
            }
            case 1: {
                MainActivity.appendAndExecuteBatch((List)this.argument, (CommandBatchProcessTask)o);
                return;
            }
            case 2: {
                ((BluetoothDeviceManager)this.argument).remove((BluetoothDeviceData)o);
                return;
            }
            case 3: {
                SetListAdapter.notifySetClicked((SetData)this.argument, (SetListAdapter.OnSetClickedEventListener)o);
                return;
            }
        }
    }
}
