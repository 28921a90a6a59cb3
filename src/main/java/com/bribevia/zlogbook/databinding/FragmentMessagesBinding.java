/*
 * Gives typed access to the messages screen layout: a ConstraintLayout root with two TextViews, a
 * FloatingActionButton, a RecyclerView and an EditText. Inflate creates the tree and passes it to
 * bind. Bind fetches the five children in field order and runs the private constructor only once
 * all are found. Callers that already hold an inflated tree can call bind directly instead of
 * inflate.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentMessagesBinding {

  private final ConstraintLayout rootView;

  public final TextView balanceBox;

  public final FloatingActionButton buttonSend;

  public final TextView lengthBox;

  /**
   * Only the view reference is captured; this class gives the RecyclerView no adapter or layout
   * manager.
   */
  public final RecyclerView listaMensajes;

  /**
   * Held as EditText, so the lookup in bind fails with ClassCastException if the id names some
   * other view type.
   */
  public final EditText messageBox;

  private FragmentMessagesBinding(ConstraintLayout rootView, TextView balanceBox,
      FloatingActionButton buttonSend, TextView lengthBox, RecyclerView listaMensajes,
      EditText messageBox) {
    this.rootView = rootView;
    this.balanceBox = balanceBox;
    this.buttonSend = buttonSend;
    this.lengthBox = lengthBox;
    this.listaMensajes = listaMensajes;
    this.messageBox = messageBox;
  }

  public ConstraintLayout getRootView() {
    return rootView;
  }

  public static FragmentMessagesBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Parent is passed to the inflater only for layout params, and attachment is left to addView
   * below. With attachToParent true, a null parent throws NullPointerException there.
   */
  public static FragmentMessagesBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentMessagesBinding bind(View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.balance_box;
      TextView balanceBox = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (balanceBox == null) {
        break missingId;
      }

      id = R.id.button_send;
      // The cast targets the Material FloatingActionButton class, so a plain button under this id
      // is rejected with ClassCastException.
      FloatingActionButton buttonSend = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.length_box;
      TextView lengthBox = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (lengthBox == null) {
        break missingId;
      }

      id = R.id.lista_mensajes;
      RecyclerView listaMensajes = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (listaMensajes == null) {
        break missingId;
      }

      id = R.id.message_box;
      EditText messageBox = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (messageBox == null) {
        break missingId;
      }

      return new FragmentMessagesBinding((ConstraintLayout) rootView, balanceBox, buttonSend,
          lengthBox, listaMensajes, messageBox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view is raised as NullPointerException, with a message like "Missing required
    // view with ID: com.bribevia.zlogbook:id/button_send".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public View getRoot() {
    return getRootView();
  }
}
