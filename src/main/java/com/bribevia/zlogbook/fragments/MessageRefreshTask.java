/*
 * Runnable that asks MessageFragment to refresh its message list with the GuiManager captured when
 * the task was built, so the refresh can run later without any further arguments.
 */
package com.bribevia.zlogbook.fragments;

import com.bribevia.zlogbook.GuiManager;

public final class MessageRefreshTask implements Runnable {

    public final int index;
    public final MessageFragment parent;
    /**
     * Passed unchanged to requestListRefresh on each run.
     */
    public final GuiManager manager;

    public MessageRefreshTask(MessageFragment parent, GuiManager manager, int index) {
        this.index = index;
        this.parent = parent;
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Every index runs the same requestListRefresh. The manager is the one captured at
        // construction.
        switch (index) {
            case 0:
                parent.requestListRefresh(manager);
                return;
            case 1:
                parent.requestListRefresh(manager);
                return;
            default:
                parent.requestListRefresh(manager);
                return;
        }
    }
}
