/*
 * Gives typed access to layout fragment_devices: a ConstraintLayout root and one RecyclerView,
 * lv_devices. inflate creates the tree and passes it to bind, which returns a binding only if
 * lv_devices is found under the root and otherwise throws NullPointerException naming that id.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentDevicesBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView lvDevices;

  private FragmentDevicesBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView lvDevices) {
    this.rootView = rootView;
    this.lvDevices = lvDevices;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout root. A true attachToParent with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDevicesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the missing view.
    int id;
    missingId: {
      id = R.id.lv_devices;
      // A view with id lv_devices that is not a RecyclerView throws ClassCastException here
      // instead.
      RecyclerView lvDevices = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (lvDevices == null) {
        break missingId;
      }

      // The root cast requires a ConstraintLayout.
      return new FragmentDevicesBinding((ConstraintLayout) rootView, lvDevices);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
