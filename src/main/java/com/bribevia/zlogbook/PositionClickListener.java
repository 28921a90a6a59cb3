package com.bribevia.zlogbook;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {
    public final int kind;
    public final PositionWidget widget;

    public PositionClickListener(PositionWidget widget, int i) {
        this.kind = i;
        this.widget = widget;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View view) {
        // Kind 0 handles the date, 1 the coordinates, and any other value the automatic data.
        switch (kind) {
            case 0:
                PositionWidget.onDateClicked(this.widget, view);
                return;
            case 1:
                PositionWidget.onCoordinatesClicked(this.widget, view);
                return;
            default:
                PositionWidget.onAutomaticDataClicked(this.widget, view);
                return;
        }
    }
}
