/*
 * Gives typed access to the device list item layout: a ConstraintLayout root holding two
 * TextViews, six ImageViews, one AppCompatImageButton and one untyped divider View. Inflate builds
 * the tree and passes it to bind, which resolves the ten children in field order. Bind runs the
 * private constructor only when every lookup succeeds. An absent id stops bind at once with a
 * NullPointerException naming it, so later ids are not checked and each field of a built instance
 * is non-null.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class ListitemDeviceBinding {

  private final ConstraintLayout rootView;

  /**
   * The battery, flash and SOS ImageViews each sit under their own id. This class stores them all
   * and sets none of their visibility.
   */
  public final ImageView batteryChargingIndicator;

  public final ImageView batteryLowIndicator;

  public final ImageView batteryOkIndicator;

  public final TextView deviceName;

  public final TextView deviceState;

  /**
   * Kept as plain View, so any widget type under this id is accepted.
   */
  public final View divider;

  public final ImageView flashOffIndicator;

  public final ImageView flashOnIndicator;

  /**
   * Typed as AppCompatImageButton rather than ImageView, so the view under this id must be that
   * class or a subclass for the cast in bind to pass.
   */
  public final AppCompatImageButton prohibitedAreaIndicator;

  public final ImageView sosIndicator;

  private ListitemDeviceBinding(ConstraintLayout rootView, ImageView batteryChargingIndicator,
      ImageView batteryLowIndicator, ImageView batteryOkIndicator, TextView deviceName,
      TextView deviceState, View divider, ImageView flashOffIndicator,
      ImageView flashOnIndicator, AppCompatImageButton prohibitedAreaIndicator,
      ImageView sosIndicator) {
    this.rootView = rootView;
    this.batteryChargingIndicator = batteryChargingIndicator;
    this.batteryLowIndicator = batteryLowIndicator;
    this.batteryOkIndicator = batteryOkIndicator;
    this.deviceName = deviceName;
    this.deviceState = deviceState;
    this.divider = divider;
    this.flashOffIndicator = flashOffIndicator;
    this.flashOnIndicator = flashOnIndicator;
    this.prohibitedAreaIndicator = prohibitedAreaIndicator;
    this.sosIndicator = sosIndicator;
  }

  public ConstraintLayout getRootView() {
    return rootView;
  }

  public static ListitemDeviceBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation is always detached. When attachToParent is true, addView appends the root to parent,
   * which must then be non-null.
   */
  public static ListitemDeviceBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.listitem_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ListitemDeviceBinding bind(View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.battery_charging_indicator;
      ImageView batteryChargingIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (batteryChargingIndicator == null) {
        break missingId;
      }

      id = R.id.battery_low_indicator;
      ImageView batteryLowIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (batteryLowIndicator == null) {
        break missingId;
      }

      id = R.id.battery_ok_indicator;
      ImageView batteryOkIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (batteryOkIndicator == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.deviceState;
      TextView deviceState = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (deviceState == null) {
        break missingId;
      }

      id = R.id.divider;
      // No cast here, unlike the other nine lookups, because the field is declared as View.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.flash_off_indicator;
      ImageView flashOffIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (flashOffIndicator == null) {
        break missingId;
      }

      id = R.id.flash_on_indicator;
      ImageView flashOnIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (flashOnIndicator == null) {
        break missingId;
      }

      id = R.id.prohibitedAreaIndicator;
      // Throws ClassCastException if the view found is not an AppCompatImageButton; this is
      // separate from the missing-view path.
      AppCompatImageButton prohibitedAreaIndicator =
          (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
      if (prohibitedAreaIndicator == null) {
        break missingId;
      }

      id = R.id.sosIndicator;
      ImageView sosIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (sosIndicator == null) {
        break missingId;
      }

      // Several arguments share the ImageView type, so swapping two of them would still compile;
      // their order must match the constructor's parameters.
      return new ListitemDeviceBinding((ConstraintLayout) rootView, batteryChargingIndicator,
          batteryLowIndicator, batteryOkIndicator, deviceName, deviceState, divider,
          flashOffIndicator, flashOnIndicator, prohibitedAreaIndicator, sosIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot() {
    return getRootView();
  }
}
