/*
 * Runnable that asks SetFragment to refresh its send status with the GuiManager captured when the
 * task was created, so the refresh can run later with no arguments.
 */
package com.bribevia.zlogbook.fragments;

import com.bribevia.zlogbook.GuiManager;

public final class SetFragmentTask implements Runnable {

    public final int index;
    public final SetFragment parent;
    /**
     * Passed unchanged to requestSendStatusRefresh on each run.
     */
    public final GuiManager manager;

    public SetFragmentTask(SetFragment parent, GuiManager manager, int index) {
        this.index = index;
        this.parent = parent;
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Every index runs the same requestSendStatusRefresh. The manager is the one captured at
        // construction.
        switch (index) {
            case 0:
                parent.requestSendStatusRefresh(manager);
                return;
            default:
                parent.requestSendStatusRefresh(manager);
                return;
        }
    }
}
