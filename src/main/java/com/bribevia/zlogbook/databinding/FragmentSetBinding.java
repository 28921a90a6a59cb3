/*
 * Gives typed access to the set screen layout: a ConstraintLayout root holding two
 * FloatingActionButtons, two PositionWidget views, a RecyclerView and four TextViews. Inflate
 * builds the tree and passes it to bind, which looks up the nine children in field order. It stops
 * at the first absent id with NullPointerException, so only a full match reaches the private
 * constructor and all nine fields of an instance are non-null. No listeners, adapters or text are
 * set here.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bribevia.zlogbook.PositionWidget;
import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentSetBinding {

  private final ConstraintLayout rootView;

  public final FloatingActionButton bAddFish;

  public final FloatingActionButton bSend;

  /**
   * Typed as PositionWidget. Bind casts the found view to that class, so the layout must use it
   * under this id.
   */
  public final PositionWidget endPosition;

  public final RecyclerView fishList;

  public final TextView sendStatus;

  public final PositionWidget startPosition;

  public final TextView textView2;

  public final TextView textView3;

  public final TextView totalWeight;

  private FragmentSetBinding(ConstraintLayout rootView, FloatingActionButton bAddFish,
      FloatingActionButton bSend, PositionWidget endPosition, RecyclerView fishList,
      TextView sendStatus, PositionWidget startPosition, TextView textView2, TextView textView3,
      TextView totalWeight) {
    this.rootView = rootView;
    this.bAddFish = bAddFish;
    this.bSend = bSend;
    this.endPosition = endPosition;
    this.fishList = fishList;
    this.sendStatus = sendStatus;
    this.startPosition = startPosition;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.totalWeight = totalWeight;
  }

  public ConstraintLayout getRootView() {
    return rootView;
  }

  /**
   * Equivalent to inflate with a null parent and no attaching; the root then carries no layout
   * params from a container.
   */
  public static FragmentSetBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentSetBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Always inflated detached. The optional attach happens through addView, which throws
    // NullPointerException if attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.fragment_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentSetBinding bind(View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.bAddFish;
      FloatingActionButton bAddFish = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (bAddFish == null) {
        break missingId;
      }

      id = R.id.bSend;
      FloatingActionButton bSend = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (bSend == null) {
        break missingId;
      }

      id = R.id.endPosition;
      // Both PositionWidget lookups cast to the same class, so if a view with this id is of
      // another type the cast throws ClassCastException.
      PositionWidget endPosition = (PositionWidget) ViewBindings.findChildViewById(rootView, id);
      if (endPosition == null) {
        break missingId;
      }

      id = R.id.fishList;
      RecyclerView fishList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (fishList == null) {
        break missingId;
      }

      id = R.id.send_status;
      TextView sendStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sendStatus == null) {
        break missingId;
      }

      id = R.id.startPosition;
      PositionWidget startPosition = (PositionWidget) ViewBindings.findChildViewById(rootView, id);
      if (startPosition == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.totalWeight;
      TextView totalWeight = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (totalWeight == null) {
        break missingId;
      }

      // Same-typed arguments such as startPosition and endPosition, or textView2 and textView3,
      // can be swapped without a compile error, so their order here must match the constructor's
      // parameters.
      return new FragmentSetBinding((ConstraintLayout) rootView, bAddFish, bSend, endPosition,
          fishList, sendStatus, startPosition, textView2, textView3, totalWeight);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, for example "com.bribevia.zlogbook:id/fishList"
    // when fishList is the first missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot() {
    return getRootView();
  }
}
