/*
 * Gives typed access to layout dialog_password: a ConstraintLayout root with an ImageView, a
 * Button, an EditText, a CheckBox and a TextView. inflate builds the tree and forwards it to bind.
 * bind finds each id in turn and either returns a fully populated binding or throws
 * NullPointerException naming the first absent view.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bribevia.zlogbook.R;

import androidx.viewbinding.ViewBindings;

public final class DialogPasswordBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView passwordIcon;

  @NonNull
  public final Button btnDialog;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final CheckBox rememberPassword;

  @NonNull
  public final TextView textDialog;

  private DialogPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView passwordIcon, @NonNull Button btnDialog, @NonNull EditText inputPassword,
      @NonNull CheckBox rememberPassword, @NonNull TextView textDialog) {
    this.rootView = rootView;
    this.passwordIcon = passwordIcon;
    this.btnDialog = btnDialog;
    this.inputPassword = inputPassword;
    this.rememberPassword = rememberPassword;
    this.textDialog = textDialog;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the result is the layout root. Attaching, if wanted, happens
    // next and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPasswordBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // passwordIcon is checked first, so its absence is reported even when btnDialog or later
      // views are also missing.
      id = R.id.passwordIcon;
      ImageView passwordIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (passwordIcon == null) {
        break missingId;
      }

      id = R.id.btnDialog;
      Button btnDialog = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnDialog == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      EditText inputPassword = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.rememberPassword;
      // A view with id rememberPassword that is not a CheckBox throws ClassCastException at this
      // cast, not the missing-view NullPointerException.
      CheckBox rememberPassword = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (rememberPassword == null) {
        break missingId;
      }

      id = R.id.textDialog;
      TextView textDialog = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textDialog == null) {
        break missingId;
      }

      // Reached only with all five views found. The root cast requires a ConstraintLayout.
      return new DialogPasswordBinding((ConstraintLayout) rootView, passwordIcon, btnDialog,
          inputPassword, rememberPassword, textDialog);
    }
    // id here is the one set just before the break that exited the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
