package com.bribevia.zlogbook.fragments;

import android.view.View;

/**
 * Auxiliar listener to be used by {@link BuoyFragment} when a click event occurs
 */
public final class BuoyClickListener implements View.OnClickListener {

    public final int index;
    public final BuoyFragment parent;

    public BuoyClickListener(BuoyFragment parent, int index) {
        this.index = index;
        this.parent = parent;
    }

    @Override
    public final void onClick(View view) {
        // Index 0 calls the first button handler. Every other value calls the second.
        switch (index) {
            case 0:
                parent.onFlashOnRequested(view);
                return;
            default:
                parent.onFlashOffRequested(view);
                return;
        }
    }
}
