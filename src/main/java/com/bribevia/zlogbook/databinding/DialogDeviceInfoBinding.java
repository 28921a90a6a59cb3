/*
 * Gives typed access to layout dialog_device_info: a ConstraintLayout root holding four label_
 * TextViews, four value_ views (three TextViews and a SwitchMaterial) and an ImageView. inflate
 * creates the tree and passes it to bind, and bind can also wrap a root inflated elsewhere. bind
 * fetches the nine ids in field order and returns a binding only when each one is present, so
 * callers can use every field without null checks.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class DialogDeviceInfoBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView labelDeviceVersion;

  @NonNull
  public final TextView labelEnableLights;

  @NonNull
  public final TextView labelMapArea;

  @NonNull
  public final TextView labelMapVersion;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView valueDeviceVersion;

  /**
   * Unlike the other value_ fields this one is a SwitchMaterial, a compound button with a checked
   * state, so its lookup casts to that type.
   */
  @NonNull
  public final SwitchMaterial valueEnableLights;

  @NonNull
  public final TextView valueMapArea;

  @NonNull
  public final TextView valueMapVersion;

  private DialogDeviceInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView labelDeviceVersion, @NonNull TextView labelEnableLights,
      @NonNull TextView labelMapArea, @NonNull TextView labelMapVersion,
      @NonNull ImageView logo, @NonNull TextView valueDeviceVersion,
      @NonNull SwitchMaterial valueEnableLights, @NonNull TextView valueMapArea,
      @NonNull TextView valueMapVersion) {
    this.rootView = rootView;
    this.labelDeviceVersion = labelDeviceVersion;
    this.labelEnableLights = labelEnableLights;
    this.labelMapArea = labelMapArea;
    this.labelMapVersion = labelMapVersion;
    this.logo = logo;
    this.valueDeviceVersion = valueDeviceVersion;
    this.valueEnableLights = valueEnableLights;
    this.valueMapArea = valueMapArea;
    this.valueMapVersion = valueMapVersion;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is inflated standalone and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeviceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the inflated root rather than parent, and that
    // root is what bind needs.
    View root = inflater.inflate(R.layout.dialog_device_info, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeviceInfoBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups stop at the first null, so later views are not searched once one is missing.
    missingId: {
      id = R.id.label_device_version;
      TextView labelDeviceVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelDeviceVersion == null) {
        break missingId;
      }

      id = R.id.label_enable_lights;
      TextView labelEnableLights = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelEnableLights == null) {
        break missingId;
      }

      id = R.id.label_map_area;
      TextView labelMapArea = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelMapArea == null) {
        break missingId;
      }

      id = R.id.label_map_version;
      TextView labelMapVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelMapVersion == null) {
        break missingId;
      }

      id = R.id.logo;
      // logo sits between the label_ and value_ lookups because checks follow field order. With
      // logo and value_map_area both missing, the message names logo.
      ImageView logo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.value_device_version;
      TextView valueDeviceVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (valueDeviceVersion == null) {
        break missingId;
      }

      id = R.id.value_enable_lights;
      // A view with this id that is not a SwitchMaterial throws ClassCastException here rather
      // than the missing-view error.
      SwitchMaterial valueEnableLights = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (valueEnableLights == null) {
        break missingId;
      }

      id = R.id.value_map_area;
      TextView valueMapArea = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (valueMapArea == null) {
        break missingId;
      }

      id = R.id.value_map_version;
      TextView valueMapVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (valueMapVersion == null) {
        break missingId;
      }

      // Every lookup has succeeded. The root must be a ConstraintLayout or this cast throws
      // ClassCastException.
      return new DialogDeviceInfoBinding((ConstraintLayout) rootView, labelDeviceVersion,
          labelEnableLights, labelMapArea, labelMapVersion, logo, valueDeviceVersion,
          valueEnableLights, valueMapArea, valueMapVersion);
    }
    // id still holds the value set just before the break, that is, the id whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
