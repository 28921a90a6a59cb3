/*
 * Binds the widget_position layout: a ConstraintLayout root holding an auto Button plus paired
 * editable and read-only views for coordinates and date. inflate creates the view and hands it to
 * bind. bind looks up the five children by id and builds the binding only when every one is found,
 * otherwise it throws with the name of the first missing one.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class WidgetPositionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button auto;

  @NonNull
  public final EditText editableCoordinates;

  @NonNull
  public final EditText editableDate;

  @NonNull
  public final TextView nonEditableCoordinates;

  @NonNull
  public final TextView nonEditableDate;

  private WidgetPositionBinding(@NonNull ConstraintLayout rootView, @NonNull Button auto,
      @NonNull EditText editableCoordinates, @NonNull EditText editableDate,
      @NonNull TextView nonEditableCoordinates, @NonNull TextView nonEditableDate) {
    this.rootView = rootView;
    this.auto = auto;
    this.editableCoordinates = editableCoordinates;
    this.editableDate = editableDate;
    this.nonEditableCoordinates = nonEditableCoordinates;
    this.nonEditableDate = nonEditableDate;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetPositionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetPositionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the layout root itself, and the optional
    // addView below attaches it, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.widget_position, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetPositionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order, and id is set before each one, so on a break it holds the first
    // id that came back null. For example, if editable_coordinates and editable_date are both
    // absent, only editable_coordinates is reported.
    missingId: {
      id = R.id.auto;
      // Each cast trusts the layout's view type. A view with the right id but a different class
      // raises ClassCastException instead of the missing-view error.
      Button auto = (Button) ViewBindings.findChildViewById(rootView, id);
      if (auto == null) {
        break missingId;
      }

      id = R.id.editable_coordinates;
      EditText editableCoordinates = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (editableCoordinates == null) {
        break missingId;
      }

      id = R.id.editable_date;
      EditText editableDate = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (editableDate == null) {
        break missingId;
      }

      id = R.id.non_editable_coordinates;
      TextView nonEditableCoordinates = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nonEditableCoordinates == null) {
        break missingId;
      }

      id = R.id.non_editable_date;
      TextView nonEditableDate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nonEditableDate == null) {
        break missingId;
      }

      // This line is reached only when all five lookups succeeded, and the root must be a
      // ConstraintLayout for this cast.
      return new WidgetPositionBinding((ConstraintLayout) rootView, auto, editableCoordinates,
          editableDate, nonEditableCoordinates, nonEditableDate);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception message
    // names the view rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
