/*
 * Gives typed access to the set row layout, whose root is a FrameLayout rather than a
 * ConstraintLayout. Under it sit two ImageViews, a ConstraintLayout, a RelativeLayout and two
 * TextViews, each exposed as a field. Inflate builds the tree and delegates to bind, which
 * resolves the six children in field order. Bind throws NullPointerException naming the first
 * absent id, so a constructed binding never holds a null view.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentSetRowBinding {

  private final FrameLayout rootView;

  public final ImageView deleteIcon1;

  public final ImageView deleteIcon2;

  /**
   * A nested ConstraintLayout found by id, distinct from the FrameLayout root returned by
   * getRootView.
   */
  public final ConstraintLayout foregroundView;

  public final TextView setEndDate;

  public final TextView setWeight;

  /**
   * Found under its own id and cast to RelativeLayout. Like every other field it is only a
   * reference; this class sets no visibility or position.
   */
  public final RelativeLayout viewBackground;

  private FragmentSetRowBinding(FrameLayout rootView, ImageView deleteIcon1, ImageView deleteIcon2,
      ConstraintLayout foregroundView, TextView setEndDate, TextView setWeight,
      RelativeLayout viewBackground) {
    this.rootView = rootView;
    this.deleteIcon1 = deleteIcon1;
    this.deleteIcon2 = deleteIcon2;
    this.foregroundView = foregroundView;
    this.setEndDate = setEndDate;
    this.setWeight = setWeight;
    this.viewBackground = viewBackground;
  }

  public FrameLayout getRootView() {
    return rootView;
  }

  public static FragmentSetRowBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentSetRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches; addView below does that when asked. So attachToParent true with
    // a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_set_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentSetRowBinding bind(View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.deleteIcon1;
      ImageView deleteIcon1 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (deleteIcon1 == null) {
        break missingId;
      }

      id = R.id.deleteIcon2;
      ImageView deleteIcon2 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (deleteIcon2 == null) {
        break missingId;
      }

      id = R.id.foreground_view;
      ConstraintLayout foregroundView = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (foregroundView == null) {
        break missingId;
      }

      id = R.id.set_end_date;
      TextView setEndDate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (setEndDate == null) {
        break missingId;
      }

      id = R.id.set_weight;
      TextView setWeight = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (setWeight == null) {
        break missingId;
      }

      id = R.id.viewBackground;
      RelativeLayout viewBackground = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (viewBackground == null) {
        break missingId;
      }

      // The root is cast to FrameLayout here, so a layout whose root is any other type throws
      // ClassCastException even though all six children were found.
      return new FragmentSetRowBinding((FrameLayout) rootView, deleteIcon1, deleteIcon2,
          foregroundView, setEndDate, setWeight, viewBackground);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot() {
    return getRootView();
  }
}
