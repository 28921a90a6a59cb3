/*
 * Consumes a received Bluetooth message by handing it, with the GUI manager and device data, to
 * one of four receivers chosen by kind. The receivers are a MainActivity (0), a
 * CommandBatchProcessTask (1), a MessageFragment (2) or a SetListFragment (any other value). The
 * target given at construction must have the type its kind expects, since it is cast on every
 * message.
 */
package com.bribevia.zlogbook;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageConsumer;
import com.bribevia.zlogbook.bluetooth.CommandBatchProcessTask;
import com.bribevia.zlogbook.fragments.MessageFragment;
import com.bribevia.zlogbook.fragments.SetListFragment;

public final class ReceivedMessageDispatcher implements BluetoothMessageConsumer {

    // Selects which target the message is forwarded to.
    public final int kind;
    public final Object target;

    public ReceivedMessageDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void consume(GuiManager guiManager, BluetoothDeviceData deviceData, String message) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                activity.onDeviceVersionReceived(guiManager, deviceData, message);
                return;
            }
            case 1: {
                CommandBatchProcessTask task = (CommandBatchProcessTask) this.target;
                // For kind 1 the message goes to clearCurrentConsumer on the batch task, the only
                // branch whose target is not an activity or fragment.
                task.clearCurrentConsumer(guiManager, deviceData, message);
                return;
            }
            case 2: {
                MessageFragment fragment = (MessageFragment) this.target;
                fragment.handleBuoyResponse(guiManager, deviceData, message);
                return;
            }
            // Any kind outside 0 to 2 reaches this branch; unlike the others it calls a static
            // method and passes the fragment as its first argument.
            default: {
                SetListFragment fragment = (SetListFragment) this.target;
                SetListFragment.handleMessageReceived(fragment, guiManager, deviceData, message);
                return;
            }
        }
    }
}
