/*
 * Gives typed access to the views of layout activity_main: a ConstraintLayout root holding six
 * ImageViews, a BottomNavigationView, a Spinner and a Toolbar. Callers either inflate the layout,
 * optionally attaching it to a parent, or pass an already inflated root to bind. bind resolves
 * every id before building the object, so a returned binding has all nine view fields set, and the
 * fields are final.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityMainBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bateria;

  @NonNull
  public final ImageView bateriaCharging;

  @NonNull
  public final ImageView bateriaWarn;

  @NonNull
  public final ImageView bluetoothConnecting;

  @NonNull
  public final ImageView bluetoothOff;

  @NonNull
  public final ImageView bluetoothOn;

  @NonNull
  public final BottomNavigationView navView;

  @NonNull
  public final Spinner titleSpinner;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView bateria,
      @NonNull ImageView bateriaCharging, @NonNull ImageView bateriaWarn,
      @NonNull ImageView bluetoothConnecting, @NonNull ImageView bluetoothOff,
      @NonNull ImageView bluetoothOn, @NonNull BottomNavigationView navView,
      @NonNull Spinner titleSpinner, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bateria = bateria;
    this.bateriaCharging = bateriaCharging;
    this.bateriaWarn = bateriaWarn;
    this.bluetoothConnecting = bluetoothConnecting;
    this.bluetoothOff = bluetoothOff;
    this.bluetoothOn = bluetoothOn;
    this.navView = navView;
    this.titleSpinner = titleSpinner;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and the root's layout_ attributes have no
    // container to apply to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the root's layout attributes can be resolved, but attachToRoot is false
    // so the call returns the inflated root itself instead of parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Apart from the return at its end, the only way out of this labeled block is a break, so the
    // code after it always sees id holding the lookup that failed.
    missingId: {
      id = R.id.bateria;
      // findChildViewById yields null when no view under rootView has this id. A view that has the
      // id but is not an ImageView fails the cast with ClassCastException instead.
      ImageView bateria = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (bateria == null) {
        break missingId;
      }

      id = R.id.bateria_charging;
      ImageView bateriaCharging = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (bateriaCharging == null) {
        break missingId;
      }

      id = R.id.bateria_warn;
      ImageView bateriaWarn = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (bateriaWarn == null) {
        break missingId;
      }

      id = R.id.bluetooth_connecting;
      ImageView bluetoothConnecting = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (bluetoothConnecting == null) {
        break missingId;
      }

      id = R.id.bluetooth_off;
      ImageView bluetoothOff = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (bluetoothOff == null) {
        break missingId;
      }

      id = R.id.bluetooth_on;
      ImageView bluetoothOn = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (bluetoothOn == null) {
        break missingId;
      }

      id = R.id.nav_view;
      BottomNavigationView navView = (BottomNavigationView) ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.title_spinner;
      Spinner titleSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (titleSpinner == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. A root that is not a ConstraintLayout fails
      // this cast.
      return new ActivityMainBinding((ConstraintLayout) rootView, bateria, bateriaCharging,
          bateriaWarn, bluetoothConnecting, bluetoothOff, bluetoothOn, navView, titleSpinner,
          toolbar);
    }
    // Because checks run in field order, the message names the first missing view: if both bateria
    // and toolbar are absent, only bateria is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
