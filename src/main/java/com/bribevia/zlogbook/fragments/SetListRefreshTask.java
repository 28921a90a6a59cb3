/*
 * Runnable that SetListFragment posts five seconds after a state reply. Index 0 follows a
 * successful reply and any other index a failed one.
 */
package com.bribevia.zlogbook.fragments;

import com.bribevia.zlogbook.GuiManager;

public final class SetListRefreshTask implements Runnable {

    public final int index;
    public final SetListFragment parent;
    public final GuiManager supportActivity;

    public SetListRefreshTask(SetListFragment parent, GuiManager supportActivity, int index) {
        this.index = index;
        this.parent = parent;
        this.supportActivity = supportActivity;
    }

    @Override
    public final void run() {
        // Both paths end in the same list refresh on the fragment.
        switch (index) {
            case 0:
                SetListFragment.refreshAfterSent(parent, supportActivity);
                return;
            default:
                SetListFragment.refreshAfterRetry(parent, supportActivity);
                return;
        }
    }
}
