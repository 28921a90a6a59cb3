package com.bribevia.zlogbook.fragments;

import com.bribevia.zlogbook.PositionWidget;
import com.bribevia.zlogbook.fragments.dialogs.CoordinatePickerFragment;
import com.bribevia.zlogbook.fragments.dialogs.DateTimePickerFragment;

/**
 * Auxiliar listener to be used by {@link SetFragment} to control the
 * different pickers for the dates and coordinates
 */
public final class SetFragmentPickerListener implements DateTimePickerFragment.OnDateTimeSetListener, CoordinatePickerFragment.OnCoordinatesSetListener {

    /**
     * The widget is fixed at construction, so each picker result is applied to this one widget.
     */
    public final PositionWidget positionWidget;

    public SetFragmentPickerListener(PositionWidget positionWidget) {
        this.positionWidget = positionWidget;
    }
    @Override
    public void onDateTimeSet(int year, int month, int day, int hour, int minute) {
        // Arguments are forwarded unchanged in year, month, day, hour, minute order.
        SetFragment.applyDateTime(positionWidget, year, month, day, hour, minute);
    }

    @Override
    public void onCoordinateSet(int latDegrees, int latMinutes, float latSeconds, int longDegrees, int longMinutes, float longSeconds) {
        // Latitude values come before longitude, and this order must match applyCoordinates.
        SetFragment.applyCoordinates(positionWidget, latDegrees, latMinutes, latSeconds, longDegrees, longMinutes, longSeconds);
    }
}
