/*
 * Shows a position's date and coordinates in a composite view that switches between editable
 * fields with an automatic-fill button and read-only labels. Each constructor inflates the layout
 * into this view, wires clicks and focus changes, finds the five child views and applies the
 * editable flag. Tapping or focusing a field, or pressing the button, only fires the matching
 * request listener. The listener answers through setPosition, setDate or setCoords, which write
 * both copies of each value.
 */
package com.bribevia.zlogbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bribevia.zlogbook.data.SetData;

public class PositionWidget extends ConstraintLayout {
    public interface OnAutomaticDataRequested {
        void execute(PositionWidget sender);
    }

    public interface OnCoordinatesRequested {
        void execute(PositionWidget sender);
    }

    public interface OnDateTimeRequested {
        void execute(PositionWidget sender);
    }

    private final Button   auto;
    private final TextView editableDate;
    private final TextView editableCoordinates;

    private final TextView nonEditableDate;
    private final TextView nonEditableCoordinates;

    /**
     * Starts true, so a new widget shows the editable fields until setEditable(false) is called.
     */
    private boolean editable = true;

    /**
     * Each slot holds a single listener, and the add methods replace rather than append. A null
     * slot makes the matching event do nothing.
     */
    private OnCoordinatesRequested   onCoordinatesRequested   = null;
    private OnDateTimeRequested      onDateTimeRequested      = null;
    private OnAutomaticDataRequested onAutomaticDataRequested = null;

    /**
     * Null until setPosition is first called; getPosition returns it as stored.
     */
    private SetData.PositionData position;

    public PositionWidget(Context context) {
        super(context);
        // Inflation has to come before the lookups below, since the child views exist only once
        // the layout is attached to this view.
        View v = createCustomViews(context);

        editableDate = v.findViewById(R.id.widget_position_edit_date);
        editableCoordinates = v.findViewById(R.id.widget_position_edit_coord);

        nonEditableDate = v.findViewById(R.id.widget_position_label_date);
        nonEditableCoordinates = v.findViewById(R.id.widget_position_label_coord);

        auto = v.findViewById(R.id.widget_position_btn_auto);

        setEditable(editable);
    }

    public PositionWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = createCustomViews(context);

        editableDate = v.findViewById(R.id.widget_position_edit_date);
        editableCoordinates = v.findViewById(R.id.widget_position_edit_coord);

        nonEditableDate = v.findViewById(R.id.widget_position_label_date);
        nonEditableCoordinates = v.findViewById(R.id.widget_position_label_coord);

        auto = v.findViewById(R.id.widget_position_btn_auto);
        // The styled attributes are obtained and released at once; no attribute is read from them.
        context.obtainStyledAttributes(attrs, R.styleable.PositionWidget).recycle();

        setEditable(editable);
    }

    public PositionWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View v = createCustomViews(context);

        editableDate = v.findViewById(R.id.widget_position_edit_date);
        editableCoordinates = v.findViewById(R.id.widget_position_edit_coord);

        nonEditableDate = v.findViewById(R.id.widget_position_label_date);
        nonEditableCoordinates = v.findViewById(R.id.widget_position_label_coord);

        auto = v.findViewById(R.id.widget_position_btn_auto);
        context.obtainStyledAttributes(attrs, R.styleable.PositionWidget).recycle();

        setEditable(editable);
    }

    /**
     * Inflating with attachToRoot true returns this widget itself, so lookups through the returned
     * view search the inflated children.
     */
    private View createCustomViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.widget_geolocation, this, true);

        // Method references on this instance read the listener fields when an event fires, so
        // listeners set after construction still fire.
        v.findViewById(R.id.widget_position_edit_date)
         .setOnClickListener(PositionWidget.this::handleDateClick);
        v.findViewById(R.id.widget_position_edit_date)
         .setOnFocusChangeListener(PositionWidget.this::handleDateFocus);

        v.findViewById(R.id.widget_position_edit_coord)
         .setOnClickListener(PositionWidget.this::handleCoordinatesClick);
        v.findViewById(R.id.widget_position_edit_coord)
         .setOnFocusChangeListener(PositionWidget.this::handleCoordinatesFocus);

        v.findViewById(R.id.widget_position_btn_auto)
         .setOnClickListener(PositionWidget.this::handleAutomaticDataClick);

        return v;
    }

    /**
     * Reacts only on gaining focus, so moving away from the field fires nothing.
     */
    void handleDateFocus(View v, boolean hasFocus) {
        if (hasFocus && onDateTimeRequested != null) {
            onDateTimeRequested.execute(this);
        }
    }

    void handleDateClick(View v) {
        if (onDateTimeRequested != null) onDateTimeRequested.execute(this);
    }

    void handleCoordinatesFocus(View v, boolean hasFocus) {
        if (hasFocus && onCoordinatesRequested != null) {
            onCoordinatesRequested.execute(this);
        }
    }

    void handleCoordinatesClick(View v) {
        if (onCoordinatesRequested != null) onCoordinatesRequested.execute(this);
    }

    void handleAutomaticDataClick(View v) {
        if (onAutomaticDataRequested != null) onAutomaticDataRequested.execute(this);
    }

    /**
     * Replaces any earlier listener instead of adding one; passing null stops automatic requests
     * from firing.
     */
    public void addOnAutomaticDataRequestedListener(OnAutomaticDataRequested response) {
        onAutomaticDataRequested = response;
    }

    public void addOnCoordinatesRequestedListener(OnCoordinatesRequested response) {
        onCoordinatesRequested = response;
    }

    public void addOnDateTimeRequestedListener(OnDateTimeRequested response) {
        onDateTimeRequested = response;
    }

    public SetData.PositionData getPosition() {
        return position;
    }

    public void setAutoEnabled(boolean autoEnabled) {
        auto.setEnabled(autoEnabled);
    }

    /**
     * Both copies get the same text, so a later switch of editable mode shows the current value
     * with no extra refresh.
     */
    public void setCoords(CharSequence coords) {
        editableCoordinates.setText(coords);
        nonEditableCoordinates.setText(coords);
    }

    public void setDate(CharSequence date) {
        editableDate.setText(date);
        nonEditableDate.setText(date);
    }

    /**
     * Toggles the two pairs in opposite directions; GONE rather than INVISIBLE means the hidden
     * copy takes no layout space, and the automatic button hides along with the editable pair.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;

        editableDate.setVisibility(this.editable ? View.VISIBLE : View.GONE);
        editableCoordinates.setVisibility(this.editable ? View.VISIBLE : View.GONE);

        nonEditableDate.setVisibility(this.editable ? View.GONE : View.VISIBLE);
        nonEditableCoordinates.setVisibility(this.editable ? View.GONE : View.VISIBLE);

        auto.setVisibility(this.editable ? View.VISIBLE : View.GONE);
    }

    /**
     * position has to be non-null, since its methods are called at once. An unset timestamp or
     * unset coordinates clear the matching text to an empty string rather than leaving the old
     * value.
     */
    public void setPosition(SetData.PositionData position) {
        this.position = position;

        if (position.isTimestampSet()) {
            setDate(position.formatTimestamp());
        } else {
            setDate("");
        }

        if (position.areCoordinatesSet()) {
            setCoords(position.formatCoordinates());
        } else {
            setCoords("");
        }
    }
}
