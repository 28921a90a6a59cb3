/*
 * Gives typed access to the own-message row layout: a ConstraintLayout root with date and snippet
 * TextViews and three ImageViews. Inflate builds the tree and delegates to bind, which resolves
 * all five children in field order. The first absent id aborts with NullPointerException, so a
 * constructed instance holds five non-null views.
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

public final class FragmentMessageRowOwnBinding {

  private final ConstraintLayout rootView;

  public final TextView date;

  public final TextView messageSnippet;

  /**
   * The three ImageView fields come from separate ids. Bind only checks that they exist, and
   * nothing here decides which of them is visible.
   */
  public final ImageView msgOutError;

  public final ImageView msgOutOk;

  public final ImageView msgOutPending;

  private FragmentMessageRowOwnBinding(ConstraintLayout rootView, TextView date,
      TextView messageSnippet, ImageView msgOutError, ImageView msgOutOk,
      ImageView msgOutPending) {
    this.rootView = rootView;
    this.date = date;
    this.messageSnippet = messageSnippet;
    this.msgOutError = msgOutError;
    this.msgOutOk = msgOutOk;
    this.msgOutPending = msgOutPending;
  }

  public ConstraintLayout getRootView() {
    return rootView;
  }

  public static FragmentMessageRowOwnBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated detached and added to parent as its last child only when attachToParent
   * is true; parent must then be non-null.
   */
  public static FragmentMessageRowOwnBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_message_row_own, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentMessageRowOwnBinding bind(View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.date;
      TextView date = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.message_snippet;
      TextView messageSnippet = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (messageSnippet == null) {
        break missingId;
      }

      id = R.id.msg_out_error;
      // A view with this id that is not an ImageView makes the cast throw ClassCastException,
      // instead of the NullPointerException used for absent views.
      ImageView msgOutError = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (msgOutError == null) {
        break missingId;
      }

      id = R.id.msg_out_ok;
      ImageView msgOutOk = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (msgOutOk == null) {
        break missingId;
      }

      id = R.id.msg_out_pending;
      ImageView msgOutPending = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (msgOutPending == null) {
        break missingId;
      }

      return new FragmentMessageRowOwnBinding((ConstraintLayout) rootView, date, messageSnippet,
          msgOutError, msgOutOk, msgOutPending);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Returns the same object as getRootView, typed as View.
   */
  public View getRoot() {
    return getRootView();
  }
}
