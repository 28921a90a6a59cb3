package com.bribevia.zlogbook.fragments.dialogs;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

/**
 * Routes checked-change events by kind. The target must be of the type its kind expects, or the
 * cast throws.
 */
public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener
{
	public final int kind;
	public final Object target;
	
	public CheckedChangeDispatcher( int kind, Object target )
	{
		this.kind = kind;
		this.target = target;
	}
	
	@Override
	public final void onCheckedChanged( CompoundButton button, boolean z )
	{
		switch( this.kind )
		{
			// Kind 0 targets a DeviceInfoFragment.
			case 0:
				DeviceInfoFragment.onLightsCheckedChanged( (DeviceInfoFragment) this.target, button, z );
				return;
			default:
				// Every other kind treats the target as a Chip and forwards to its listener only
				// when one is set.
				CompoundButton.OnCheckedChangeListener onCheckedChangeListener = ( (Chip) this.target ).n;
				if( onCheckedChangeListener != null )
				{
					onCheckedChangeListener.onCheckedChanged( button, z );
				}
				return;
		}
	}
}
