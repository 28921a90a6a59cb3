/*
 * Gives typed access to the GPS layout: a LinearLayout root holding three TextViews. Inflate
 * creates the tree and delegates to bind, which checks the latitude, longitude and textView11 ids
 * in that order. It builds the binding only when all three are present and otherwise throws
 * NullPointerException naming the first absent id.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentGpsBinding {

  private final LinearLayout rootView;

  public final TextView latitude;

  public final TextView longitude;

  public final TextView textView11;

  private FragmentGpsBinding(LinearLayout rootView, TextView latitude, TextView longitude,
      TextView textView11) {
    this.rootView = rootView;
    this.latitude = latitude;
    this.longitude = longitude;
    this.textView11 = textView11;
  }

  public LinearLayout getRootView() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no layout params from a container and is left
   * unattached.
   */
  public static FragmentGpsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentGpsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_gps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentGpsBinding bind(View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.latitude;
      // Each lookup also casts, so an id bound to a view that is not a TextView throws
      // ClassCastException rather than the missing-view error.
      TextView latitude = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (latitude == null) {
        break missingId;
      }

      id = R.id.longitude;
      TextView longitude = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (longitude == null) {
        break missingId;
      }

      id = R.id.textView11;
      TextView textView11 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView11 == null) {
        break missingId;
      }

      return new FragmentGpsBinding((LinearLayout) rootView, latitude, longitude, textView11);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Same object as getRootView, widened to View.
   */
  public View getRoot() {
    return getRootView();
  }
}
