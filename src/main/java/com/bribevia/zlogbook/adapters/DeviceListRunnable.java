/*
 * Packs an adapter, an item position and a mode into a Runnable, so that one of four
 * DeviceListAdapter notify calls for that position can be posted and run later.
 */
package com.bribevia.zlogbook.adapters;

// Runs the DeviceListAdapter item update selected by mode
public final class DeviceListRunnable implements Runnable {
    public final int mode;
    public final DeviceListAdapter adapter;
    public final int position;

    public DeviceListRunnable(DeviceListAdapter adapter, int position, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void run() {
        // Modes 0, 1 and 2 pick removed, inserted and changed, and every other value calls
        // invokeNotifyItemChangedFromList.
        switch(this.mode) {
            case 0:
                this.adapter.invokeNotifyItemRemoved(this.position);
                return;
            case 1:
                this.adapter.invokeNotifyItemInserted(this.position);
                return;
            case 2:
                this.adapter.invokeNotifyItemChanged(this.position);
                return;
        }
        this.adapter.invokeNotifyItemChangedFromList(this.position);
    }
}
