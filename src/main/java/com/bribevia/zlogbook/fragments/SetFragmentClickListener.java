package com.bribevia.zlogbook.fragments;

import android.view.View;

/**
 * Auxiliar listener to be used by {@link SetFragment} when a click event occurs
 */
public final class SetFragmentClickListener implements View.OnClickListener {

    public final int index;
    public final SetFragment parent;

    public SetFragmentClickListener(SetFragment parent, int index) {
        this.index = index;
        this.parent = parent;
    }

    @Override
    public final void onClick(View view) {
        // Index 0 sends the set. Every other value opens the capture picker.
        switch (index) {
            case 0:
                parent.sendSet(view);
                return;
            default:
                parent.onCapturePickerClick(view);
                return;
        }
    }
}
