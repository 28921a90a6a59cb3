package com.bribevia.zlogbook.adapters;

import android.app.Dialog;
import android.view.View;

import com.google.android.material.datepicker.l_2;
import com.bribevia.zlogbook.fragments.MessageFragment;
import com.bribevia.zlogbook.fragments.dialogs.CoordinatePickerFragment;
import com.bribevia.zlogbook.fragments.dialogs.PasswordRequestFragment;
import com.bribevia.zlogbook.viewmodels.DevicesViewModel;

import u1.i_2;
import u1.k_2;

// Runs the click handler selected by mode with its owner and argument
public final class MultiClickListener implements View.OnClickListener {
    /**
     * Owner and argument are cast on each click to the types the mode expects, so a mismatch
     * throws ClassCastException only when clicked.
     */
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
        switch(this.mode) {
            case 0:
                FishListAdapter.onFishItemClick((FishListAdapter)this.owner, (FishListAdapter.ViewHolder)this.argument, v);
                return;
            case 1:
                MessageListAdapter.onMessageItemClick((MessageListAdapter)this.owner, (MessageListAdapter.ViewHolder)this.argument, v);
                return;
            case 2:
                SetListAdapter.onSetItemClick((SetListAdapter)this.owner, (SetListAdapter.ViewHolder)this.argument, v);
                return;
            case 3:
                MessageFragment.onAttachViewClick((MessageFragment)this.owner, (DevicesViewModel)this.argument, v);
                return;
            case 4:
                CoordinatePickerFragment.onDialogButtonClick((CoordinatePickerFragment)this.owner, (Dialog)this.argument, v);
                return;
            case 5:
                PasswordRequestFragment.onDialogButtonClick((PasswordRequestFragment)this.owner, (Dialog)this.argument, v);
                return;
        }
        // Any mode other than 0 to 5 ends here. The argument's own listener runs first, then a(1)
        // is called on the owner.
        Object object = this.owner;
        i_2 baseTransientBar = (k_2)object;
        l_2 onClickListener = (l_2)this.argument;
        onClickListener.onClick(v);
        baseTransientBar.a(1);
    }
}
