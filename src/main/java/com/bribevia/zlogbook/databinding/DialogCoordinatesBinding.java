/*
 * Gives typed access to layout dialog_coordinates: a ConstraintLayout root with one Button, six
 * EditTexts (inputLatDegree through inputLongSecond) and eight TextViews. Every instance is built
 * by bind, whether it is called directly on an existing root or reached from inflate. bind
 * resolves the fifteen ids one after another and builds the binding only after all are found, so
 * every public field of a returned binding is set. A single absent id aborts the whole bind with
 * NullPointerException.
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

import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class DialogCoordinatesBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnDialog;

  @NonNull
  public final EditText inputLatDegree;

  @NonNull
  public final EditText inputLatMinute;

  @NonNull
  public final EditText inputLatSecond;

  @NonNull
  public final EditText inputLongDegree;

  @NonNull
  public final EditText inputLongMinute;

  @NonNull
  public final EditText inputLongSecond;

  @NonNull
  public final TextView labelLatitude;

  @NonNull
  public final TextView labelLongitude;

  /**
   * Field names follow the layout ids, so textView maps to R.id.textView and textView4 to
   * textView8 map to R.id.textView4 to R.id.textView8.
   */
  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView8;

  private DialogCoordinatesBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnDialog,
      @NonNull EditText inputLatDegree, @NonNull EditText inputLatMinute,
      @NonNull EditText inputLatSecond, @NonNull EditText inputLongDegree,
      @NonNull EditText inputLongMinute, @NonNull EditText inputLongSecond,
      @NonNull TextView labelLatitude, @NonNull TextView labelLongitude, @NonNull TextView textView,
      @NonNull TextView textView4, @NonNull TextView textView5, @NonNull TextView textView6,
      @NonNull TextView textView7, @NonNull TextView textView8) {
    // Private constructor: instances come only from bind, which passes in views it has already
    // found.
    this.rootView = rootView;
    this.btnDialog = btnDialog;
    this.inputLatDegree = inputLatDegree;
    this.inputLatMinute = inputLatMinute;
    this.inputLatSecond = inputLatSecond;
    this.inputLongDegree = inputLongDegree;
    this.inputLongMinute = inputLongMinute;
    this.inputLongSecond = inputLongSecond;
    this.labelLatitude = labelLatitude;
    this.labelLongitude = labelLongitude;
    this.textView = textView;
    this.textView4 = textView4;
    this.textView5 = textView5;
    this.textView6 = textView6;
    this.textView7 = textView7;
    this.textView8 = textView8;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCoordinatesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, attaching is skipped and the root's layout_ attributes are not applied to
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCoordinatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the dialog's root, not parent. Attaching is
    // done by addView below when requested.
    View root = inflater.inflate(R.layout.dialog_coordinates, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true; a null parent then throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCoordinatesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Apart from the final return, the only way out of this block is a break, so the code after it
    // always sees id holding the lookup that failed.
    missingId: {
      id = R.id.btnDialog;
      Button btnDialog = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnDialog == null) {
        break missingId;
      }

      // The six EditText lookups run in the order LatDegree, LatMinute, LatSecond, LongDegree,
      // LongMinute, LongSecond. The first one absent is the one reported.
      id = R.id.inputLatDegree;
      EditText inputLatDegree = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (inputLatDegree == null) {
        break missingId;
      }

      id = R.id.inputLatMinute;
      EditText inputLatMinute = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (inputLatMinute == null) {
        break missingId;
      }

      id = R.id.inputLatSecond;
      EditText inputLatSecond = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (inputLatSecond == null) {
        break missingId;
      }

      id = R.id.inputLongDegree;
      EditText inputLongDegree = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (inputLongDegree == null) {
        break missingId;
      }

      id = R.id.inputLongMinute;
      EditText inputLongMinute = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (inputLongMinute == null) {
        break missingId;
      }

      id = R.id.inputLongSecond;
      EditText inputLongSecond = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (inputLongSecond == null) {
        break missingId;
      }

      id = R.id.label_latitude;
      TextView labelLatitude = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelLatitude == null) {
        break missingId;
      }

      id = R.id.label_longitude;
      TextView labelLongitude = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelLongitude == null) {
        break missingId;
      }

      // Plain textView is checked before textView4 to textView8, so with textView and textView6
      // both missing the message names textView.
      id = R.id.textView;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = R.id.textView6;
      TextView textView6 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      // All fifteen views are non-null here. The root cast throws ClassCastException if the layout
      // root is not a ConstraintLayout.
      return new DialogCoordinatesBinding((ConstraintLayout) rootView, btnDialog, inputLatDegree,
          inputLatMinute, inputLatSecond, inputLongDegree, inputLongMinute, inputLongSecond,
          labelLatitude, labelLongitude, textView, textView4, textView5, textView6, textView7,
          textView8);
    }
    // id still holds the value from its last assignment before the break, which is exactly the
    // lookup that came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
