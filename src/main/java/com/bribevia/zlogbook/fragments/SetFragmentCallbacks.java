/*
 * Serves SetFragment as the callback for the capture picker and for three PositionWidget requests.
 * All three position requests arrive through the single execute method and are told apart only by
 * the index set at construction, while capture results ignore the index and go to
 * addFishFromPicker.
 */
package com.bribevia.zlogbook.fragments;

import com.bribevia.zlogbook.PositionWidget;
import com.bribevia.zlogbook.data.FishType;
import com.bribevia.zlogbook.fragments.dialogs.CapturePickerFragment;

/**
 * Auxiliar callback to be used by {@link SetFragment}
 */
public final class SetFragmentCallbacks implements CapturePickerFragment.OnCaptureSetListener,
        PositionWidget.OnAutomaticDataRequested,
        PositionWidget.OnCoordinatesRequested,
        PositionWidget.OnDateTimeRequested {

    public final int index;
    public final SetFragment parent;

    public SetFragmentCallbacks(SetFragment parent, int index) {
        this.index = index;
        this.parent = parent;
    }

    @Override
    public void onCaptureSet(FishType fish, int quantity) {
        parent.addFishFromPicker(fish, quantity);
    }

    @Override
    public void execute(PositionWidget widget) {
        // Index 1 means coordinates and 2 means date and time; 0 or any other value falls to the
        // automatic-data request.
        switch (index) {
            case 1:
                parent.requestCoordinatesListener(widget);
                return;
            case 2:
                parent.requestDateTimeListener(widget);
                return;
            default:
                parent.requestAutomaticDataListener(widget);
                return;
        }
    }
}
