/*
 * Adapts untyped androidx Observer callbacks to typed MessageFragment methods, with the index
 * fixed at construction deciding both the target method and the cast applied to the value.
 */
package com.bribevia.zlogbook.fragments;

import androidx.lifecycle.Observer;

import com.bribevia.zlogbook.adapters.MessageListAdapter;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

public final class MessageFragmentObserver implements Observer {

    public final int index;
    public final MessageFragment parent;

    public MessageFragmentObserver(MessageFragment parent, int index) {
        this.index = index;
        this.parent = parent;
    }

    @Override
    public final void onChanged(Object value) {
        // Index 0 expects BluetoothDeviceData, while index 1 and any other value expect a
        // MessageListAdapter; a value of another type throws ClassCastException.
        switch (index) {
            case 0:
                parent.refreshNewMessageBoxState((BluetoothDeviceData) value);
                return;
            case 1:
                parent.setListAdapter((MessageListAdapter) value);
                return;
            default:
                parent.scrollOnAdapterChange((MessageListAdapter) value);
                return;
        }
    }
}
