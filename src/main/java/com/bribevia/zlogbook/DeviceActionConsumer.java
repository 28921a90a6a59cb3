/*
 * Puts one of several actions on a single object behind Consumer, chosen by mode alone. Nothing is
 * captured, so everything the action needs arrives through accept. The accepted value is cast per
 * mode, for example to a MessageListAdapter for mode 0 and to a CommandBatchProcessTask for mode
 * 4.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.adapters.MessageListAdapter;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.CommandBatchProcessTask;
import com.bribevia.zlogbook.bluetooth.CommandRunner;
import com.bribevia.zlogbook.fragments.DeviceListFragment;

import java.util.function.Consumer;

public final class DeviceActionConsumer implements Consumer
{
    public final int mode;
    
    public DeviceActionConsumer(final int mode) {
        this.mode = mode;
    }
    
    @Override
    public final void accept(final Object o) {
        switch (this.mode) {
            // Modes outside 0 to 4 end here and remove the given device from the action bar.
            default: {
                DeviceListFragment.removeDeviceFromActionBar((BluetoothDeviceData)o);
                return;
            }
            case 0: {
                ((MessageListAdapter)o).markAllMessagesAsRead();
                return;
            }
            case 1: {
                MainActivity.disconnectAndRemoveDevice((BluetoothDeviceData)o);
                return;
            }
            case 2: {
                ((BluetoothDeviceData)o).connect();
                return;
            }
            case 3: {
                ((BluetoothDeviceData)o).disconnect();
                return;
            }
            case 4: {
                CommandRunner.executeOnUiThread((CommandBatchProcessTask)o);
                return;
            }
        }
    }
}
