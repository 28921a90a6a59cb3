/*
 * Sends clicks on a position widget to one of three handlers, chosen by kind when the listener is
 * built: 0 goes to the date handler, 1 to the coordinates handler, and any other value to the
 * automatic data handler.
 */
package com.bribevia.zlogbook;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {
    public final int kind;
    public final PositionWidget widget;

    public PositionClickListener(PositionWidget widget, int kind) {
        this.kind = kind;
        this.widget = widget;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View view) {
        switch (kind) {
            case 0:
                this.widget.handleDateClick(view);
                return;
            case 1:
                this.widget.handleCoordinatesClick(view);
                return;
            default:
                this.widget.handleAutomaticDataClick(view);
                return;
        }
    }
}
