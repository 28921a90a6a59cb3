/*
 * Sends focus changes on a position widget to one handler: kind 0 goes to the date handler, and
 * any other value goes to the coordinates handler, together with the view and its new focus state.
 */
package com.bribevia.zlogbook;

import android.view.View;

public final class PositionFocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final PositionWidget widget;

    public PositionFocusListener(PositionWidget widget, int kind) {
        this.kind = kind;
        this.widget = widget;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(final View view, final boolean hasFocus) {
        switch (kind) {
            case 0:
                this.widget.handleDateFocus(view, hasFocus);
                return;
            default:
                this.widget.handleCoordinatesFocus(view, hasFocus);
                return;
        }
    }
}
