/*
 * Gives typed access to the views of the fish row layout: a ConstraintLayout root with one
 * ImageView and two TextViews. Both inflate overloads build the tree and pass it to bind. Bind
 * looks up each child by id and runs the private constructor only when all three are found, so
 * every field of an instance is non-null.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentFishRowBinding {

  private final ConstraintLayout rootView;

  public final ImageView deleteIcon;

  public final TextView setEndDate;

  public final TextView setWeight;

  private FragmentFishRowBinding(ConstraintLayout rootView, ImageView deleteIcon,
      TextView setEndDate, TextView setWeight) {
    this.rootView = rootView;
    this.deleteIcon = deleteIcon;
    this.setEndDate = setEndDate;
    this.setWeight = setWeight;
  }

  public ConstraintLayout getRootView() {
    return rootView;
  }

  public static FragmentFishRowBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches, so parent only lends layout params. Attaching is done by addView
   * below, which needs a non-null parent whenever attachToParent is true.
   */
  public static FragmentFishRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_fish_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentFishRowBinding bind(View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.deleteIcon;
      ImageView deleteIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (deleteIcon == null) {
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

      // A root that is not a ConstraintLayout fails this cast with ClassCastException, even after
      // every child was found.
      return new FragmentFishRowBinding((ConstraintLayout) rootView, deleteIcon, setEndDate,
          setWeight);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot() {
    return getRootView();
  }
}
