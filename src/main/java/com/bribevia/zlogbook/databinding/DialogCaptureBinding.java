/*
 * Gives typed access to layout dialog_capture: a ConstraintLayout root with a Button, a Spinner,
 * an EditText and two TextViews. inflate builds the view tree and hands it to bind. bind looks up
 * all five ids in a fixed order and returns a binding only when every one is found; otherwise it
 * throws NullPointerException naming the first id that failed.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class DialogCaptureBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnDialog;

  @NonNull
  public final Spinner inputFishType;

  @NonNull
  public final EditText inputKilos;

  @NonNull
  public final TextView labelEspecie;

  @NonNull
  public final TextView labelKilos;

  private DialogCaptureBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnDialog,
      @NonNull Spinner inputFishType, @NonNull EditText inputKilos, @NonNull TextView labelEspecie,
      @NonNull TextView labelKilos) {
    this.rootView = rootView;
    this.btnDialog = btnDialog;
    this.inputFishType = inputFishType;
    this.inputKilos = inputKilos;
    this.labelEspecie = labelEspecie;
    this.labelKilos = labelKilos;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout's own root. Attaching, when asked, is
    // done separately below and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCaptureBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnDialog;
      // Lookup order decides which id the error names: btnDialog is checked first, so its absence
      // is reported even if later views are missing too.
      Button btnDialog = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnDialog == null) {
        break missingId;
      }

      id = R.id.inputFishType;
      Spinner inputFishType = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (inputFishType == null) {
        break missingId;
      }

      id = R.id.inputKilos;
      // A view with id inputKilos that is not an EditText fails this cast with ClassCastException,
      // not with the missing-view error.
      EditText inputKilos = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (inputKilos == null) {
        break missingId;
      }

      id = R.id.label_especie;
      TextView labelEspecie = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelEspecie == null) {
        break missingId;
      }

      id = R.id.label_kilos;
      TextView labelKilos = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelKilos == null) {
        break missingId;
      }

      // The root cast needs a ConstraintLayout; any other root view throws ClassCastException
      // here.
      return new DialogCaptureBinding((ConstraintLayout) rootView, btnDialog, inputFishType,
          inputKilos, labelEspecie, labelKilos);
    }
    // The message carries the resource name, for example com.bribevia.zlogbook:id/inputKilos, not
    // the raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
