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
    public void onDateTimeSet(int date, int month, int year, int hour, int minute) {
        // Arguments are forwarded unchanged in day, month, year, hour, minute order.
        SetFragment.applyDateTime(positionWidget, date, month, year, hour, minute);
    }

    @Override
    public void onCoordinateSet(int longDegrees, int longMinutes, float longSeconds, int latDegrees, int latMinutes, float latSeconds) {
        // Longitude values come before latitude, and this order must match applyCoordinates.
        SetFragment.applyCoordinates(positionWidget, longDegrees, longMinutes, longSeconds, latDegrees, latMinutes, latSeconds);
    }
}
