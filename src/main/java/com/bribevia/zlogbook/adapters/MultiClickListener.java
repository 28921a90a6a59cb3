/*
 * Lets one View.OnClickListener class serve seven click handlers. The mode picks the handler,
 * owner is the object that handles the click or is dismissed, and argument is the extra value it
 * needs, such as a view holder, dialog or view model. Owner and argument are cast for each mode,
 * so a wrong pairing throws ClassCastException only when the view is clicked.
 */
package com.bribevia.zlogbook.adapters;

import android.app.Dialog;
import android.view.View;

import com.bribevia.zlogbook.fragments.MessageFragment;
import com.bribevia.zlogbook.fragments.dialogs.CoordinatePickerFragment;
import com.bribevia.zlogbook.fragments.dialogs.PasswordRequestFragment;
import com.bribevia.zlogbook.viewmodels.DevicesViewModel;
import com.google.android.material.snackbar.Snackbar;

// Runs the click handler selected by mode with its owner and argument
public final class MultiClickListener implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object argument;

    public MultiClickListener(int mode, Object owner, Object argument) {
        this.mode = mode;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void onClick(View v) {
        // Modes 0 to 2 send list-item clicks to the fish, message and set adapters, mode 3 sends a
        // message through the fragment, and modes 4 and 5 confirm the coordinate and password
        // dialogs.
        switch(this.mode) {
            case 0:
                FishListAdapter.handleItemClick((FishListAdapter)this.owner, (FishListAdapter.ViewHolder)this.argument, v);
                return;
            case 1:
                MessageListAdapter.handleItemClick((MessageListAdapter)this.owner, (MessageListAdapter.ViewHolder)this.argument, v);
                return;
            case 2:
                SetListAdapter.handleItemClick((SetListAdapter)this.owner, (SetListAdapter.ViewHolder)this.argument, v);
                return;
            case 3:
                ((MessageFragment)this.owner).sendMessage((DevicesViewModel)this.argument, v);
                return;
            case 4:
                CoordinatePickerFragment.onConfirmClicked((CoordinatePickerFragment)this.owner, (Dialog)this.argument, v);
                return;
            case 5:
                PasswordRequestFragment.onSubmitClicked((PasswordRequestFragment)this.owner, (Dialog)this.argument, v);
                return;
        }
        // Any mode other than 0 to 5 ends here. The argument's own listener runs first, then the
        // owner is dismissed.
        Snackbar snackbar = (Snackbar)this.owner;
        View.OnClickListener onClickListener = (View.OnClickListener)this.argument;
        onClickListener.onClick(v);
        // Because the dismiss comes after the call, the snackbar stays shown until the wrapped
        // listener returns.
        snackbar.dismiss();
    }
}
