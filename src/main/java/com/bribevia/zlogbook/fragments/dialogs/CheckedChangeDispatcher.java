package com.bribevia.zlogbook.fragments.dialogs;

import android.widget.CompoundButton;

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
	public final void onCheckedChanged( CompoundButton button, boolean isChecked )
	{
		switch( this.kind )
		{
			// Kind 0 targets a DeviceInfoFragment.
			case 0:
				DeviceInfoFragment.onLightsCheckedChanged( (DeviceInfoFragment) this.target, button, isChecked );
				return;
			default:
				// Every other kind treats the target as the listener and forwards to it only when
				// one is set (a Chip keeps its own listener private).
				CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (CompoundButton.OnCheckedChangeListener) this.target;
				if( onCheckedChangeListener != null )
				{
					onCheckedChangeListener.onCheckedChanged( button, isChecked );
				}
				return;
		}
	}
}
