/*
 * Gives typed access to the set list layout: a ConstraintLayout root with one FloatingActionButton
 * and one RecyclerView. Inflate builds the tree and hands it to bind, which looks up both
 * children, the button first. Bind runs the private constructor only when both exist; otherwise it
 * throws NullPointerException naming the first absent id.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentSetListBinding {

  private final ConstraintLayout rootView;

  public final FloatingActionButton bAddSet;

  public final RecyclerView setListView;

  private FragmentSetListBinding(ConstraintLayout rootView, FloatingActionButton bAddSet,
      RecyclerView setListView) {
    this.rootView = rootView;
    this.bAddSet = bAddSet;
    this.setListView = setListView;
  }

  public ConstraintLayout getRootView() {
    return rootView;
  }

  public static FragmentSetListBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Parent, when given, only shapes layout params during inflation. Attaching is done here through
   * addView and then needs a non-null parent.
   */
  public static FragmentSetListBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_set_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentSetListBinding bind(View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.bAddSet;
      FloatingActionButton bAddSet = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (bAddSet == null) {
        break missingId;
      }

      id = R.id.setListView;
      RecyclerView setListView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (setListView == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException at this cast, after both
      // children were found.
      return new FragmentSetListBinding((ConstraintLayout) rootView, bAddSet, setListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Same object as getRootView, returned as View.
   */
  public View getRoot() {
    return getRootView();
  }
}
