/*
 * Gives typed access to the inbox message row layout: a ConstraintLayout root with date and
 * snippet TextViews and an ImageView. Inflate builds the tree and passes it to bind. Bind resolves
 * the three children in field order and calls the private constructor only after all succeed, so
 * no instance ever holds a null view.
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

public final class FragmentMessageRowInboxBinding {

  private final ConstraintLayout rootView;

  public final TextView date;

  public final TextView messageSnippet;

  public final ImageView msgIn;

  private FragmentMessageRowInboxBinding(ConstraintLayout rootView, TextView date,
      TextView messageSnippet, ImageView msgIn) {
    this.rootView = rootView;
    this.date = date;
    this.messageSnippet = messageSnippet;
    this.msgIn = msgIn;
  }

  public ConstraintLayout getRootView() {
    return rootView;
  }

  public static FragmentMessageRowInboxBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater call itself never attaches and uses parent only for layout params. So
   * attachToParent true with a null parent fails at addView with NullPointerException.
   */
  public static FragmentMessageRowInboxBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_message_row_inbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentMessageRowInboxBinding bind(View rootView) {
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

      id = R.id.msg_in;
      ImageView msgIn = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (msgIn == null) {
        break missingId;
      }

      return new FragmentMessageRowInboxBinding((ConstraintLayout) rootView, date, messageSnippet,
          msgIn);
    }
    // Reached only through a break, with id holding the first lookup that returned null.
    // getResourceName turns it into a package-qualified name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot() {
    return getRootView();
  }
}
