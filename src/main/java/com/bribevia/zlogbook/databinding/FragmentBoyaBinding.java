/*
 * Gives typed access to layout fragment_boya: a ConstraintLayout root with two ImageButtons, a
 * TextView and three SosButtonWidget views. Every instance is built by bind, called either
 * directly or from inflate, and bind returns only after all six ids are found under the root. The
 * six public fields are final and non-null in any binding that is returned.
 */
package com.bribevia.zlogbook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.SosButtonWidget;

import androidx.viewbinding.ViewBindings;

public final class FragmentBoyaBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton botonLucesOff;

  @NonNull
  public final ImageButton botonLucesOn;

  @NonNull
  public final TextView labelAck;

  @NonNull
  public final SosButtonWidget sosAttack;

  @NonNull
  public final SosButtonWidget sosBreakdown;

  @NonNull
  public final SosButtonWidget sosEmergency;

  /**
   * Private constructor: only bind builds instances, after checking every view.
   */
  private FragmentBoyaBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton botonLucesOff, @NonNull ImageButton botonLucesOn,
      @NonNull TextView labelAck, @NonNull SosButtonWidget sosAttack,
      @NonNull SosButtonWidget sosBreakdown, @NonNull SosButtonWidget sosEmergency) {
    this.rootView = rootView;
    this.botonLucesOff = botonLucesOff;
    this.botonLucesOn = botonLucesOn;
    this.labelAck = labelAck;
    this.sosAttack = sosAttack;
    this.sosBreakdown = sosBreakdown;
    this.sosEmergency = sosEmergency;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBoyaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBoyaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the fragment's root itself. Attaching is left to
    // the check below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_boya, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBoyaBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // boton_luces_off is checked first; if it and sos_emergency are both absent, the error names
      // only boton_luces_off.
      id = R.id.boton_luces_off;
      ImageButton botonLucesOff = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (botonLucesOff == null) {
        break missingId;
      }

      id = R.id.boton_luces_on;
      ImageButton botonLucesOn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (botonLucesOn == null) {
        break missingId;
      }

      id = R.id.label_ack;
      TextView labelAck = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelAck == null) {
        break missingId;
      }

      id = R.id.sos_attack;
      // The SosButtonWidget casts throw ClassCastException if a view with the id exists but is of
      // another class.
      SosButtonWidget sosAttack = (SosButtonWidget) ViewBindings.findChildViewById(rootView, id);
      if (sosAttack == null) {
        break missingId;
      }

      id = R.id.sos_breakdown;
      SosButtonWidget sosBreakdown = (SosButtonWidget) ViewBindings.findChildViewById(rootView, id);
      if (sosBreakdown == null) {
        break missingId;
      }

      id = R.id.sos_emergency;
      SosButtonWidget sosEmergency = (SosButtonWidget) ViewBindings.findChildViewById(rootView, id);
      if (sosEmergency == null) {
        break missingId;
      }

      // All six lookups passed. The root must be a ConstraintLayout for this cast to succeed.
      return new FragmentBoyaBinding((ConstraintLayout) rootView, botonLucesOff, botonLucesOn,
          labelAck, sosAttack, sosBreakdown, sosEmergency);
    }
    // id holds the resource id of the lookup that broke out, and getResourceName turns it into the
    // name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
