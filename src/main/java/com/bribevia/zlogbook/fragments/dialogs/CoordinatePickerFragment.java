/*
 * Shows a non-cancelable dialog for entering latitude and longitude as degrees, minutes and
 * seconds, prefilled from values given as counts of seconds, and passes the parsed parts to a
 * listener. onCreateDialog splits each stored value into its input fields and gives the confirm
 * button a MultiClickListener built with this fragment and the dialog. confirmCoordinates, reached
 * through onConfirmClicked, parses all six fields. The dialog closes only when parsing succeeds or
 * no listener is set, so bad input keeps it open and shows an error snackbar.
 */
package com.bribevia.zlogbook.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bribevia.zlogbook.GuiManager;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.adapters.MultiClickListener;
import com.bribevia.zlogbook.databinding.DialogCoordinatesBinding;

public class CoordinatePickerFragment extends DialogFragment
{
	private double latitude;
	private double longitude;
	/**
	 * These flags tell onCreateDialog whether to prefill each coordinate; a coordinate that was
	 * never set leaves its fields empty.
	 */
	private boolean latitudeIsSet = false;
	private boolean longitudeIsSet = false;
	private OnCoordinatesSetListener onCoordinatesSetListener = null;
	
	private DialogCoordinatesBinding binding = null;
	
	// Entry point used by the shared click listener
	public static void onConfirmClicked( CoordinatePickerFragment fragment, Dialog dialog, View view )
	{
		fragment.confirmCoordinates( dialog, view );
	}
	
	private void confirmCoordinates( Dialog dialog, View view )
	{
		try
		{
			// Without a listener nothing is parsed and the dialog just closes.
			if( onCoordinatesSetListener != null )
			{
				// An empty or non-numeric field throws NumberFormatException, which skips both the
				// listener call and the dismiss.
				int latDeg = Integer.parseInt( binding.inputLatDegree.getText().toString() );
				int latMin = Integer.parseInt( binding.inputLatMinute.getText().toString() );
				float latSec = Float.parseFloat( binding.inputLatSecond.getText().toString() );
				
				int longDeg = Integer.parseInt( binding.inputLongDegree.getText().toString() );
				int longMin = Integer.parseInt( binding.inputLongMinute.getText().toString() );
				float longSec = Float.parseFloat( binding.inputLongSecond.getText().toString() );
				
				onCoordinatesSetListener.onCoordinateSet( latDeg, latMin, latSec, longDeg, longMin, longSec );
			}
			
			dialog.dismiss();
		}
		catch( NumberFormatException e )
		{
			// The hosting activity must implement GuiManager, or this cast fails.
			GuiManager manager = (GuiManager) requireActivity();
			
			manager.showSnackBar( R.string.error_input_not_valid );
		}
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog( @Nullable Bundle savedInstanceState )
	{
		binding = DialogCoordinatesBinding.inflate( getLayoutInflater() );
		
		final Dialog dialog = new Dialog( requireContext() );
		
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setCancelable( false );
		dialog.setContentView( binding.getRoot() );
		
		if( latitudeIsSet )
		{
			// The magnitude is split and the degrees take the sign back, which gives the hemisphere.
			// Example: 3723.5 gives 1 degree (3600), then (int)62.05 - 60 = 2 minutes, then
			// 3723.5 - 3600 - 120 = 3.5 seconds.
			int latDeg = (int) ( Math.abs( latitude ) / 3600 );
			int latMin = (int) ( Math.abs( latitude ) / 60 ) - ( latDeg * 60 );
			double latSec = Math.abs( latitude ) - ( latDeg * 3600 ) - ( latMin * 60 );
			
			// Only the degrees carry the sign, while minutes and seconds stay non-negative
			// magnitudes, so -3723.5 shows as -1, 2 and 3.5.
			binding.inputLatDegree.setText( String.valueOf( latitude < 0 ? -latDeg : latDeg ) );
			binding.inputLatMinute.setText( String.valueOf( latMin ) );
			binding.inputLatSecond.setText( String.valueOf( latSec ) );
		}
		
		if( longitudeIsSet )
		{
			// Same split as for latitude, applied to the longitude in seconds.
			int longDeg = (int) ( Math.abs( longitude ) / 3600 );
			int longMin = (int) ( Math.abs( longitude ) / 60 ) - ( longDeg * 60 );
			double longSec = Math.abs( longitude ) - ( longDeg * 3600 ) - ( longMin * 60 );
			
			binding.inputLongDegree.setText( String.valueOf( longitude < 0 ? -longDeg : longDeg ) );
			binding.inputLongMinute.setText( String.valueOf( longMin ) );
			binding.inputLongSecond.setText( String.valueOf( longSec ) );
		}
		
		Button positive = dialog.findViewById( R.id.btnDialog );
		
		// The listener receives this fragment and the dialog, which are the arguments
		// onConfirmClicked takes.
		positive.setOnClickListener( new MultiClickListener( 4, this, dialog ) );
		
		return dialog;
	}
	
	/**
	 * The value is a count of seconds, as the division by 3600 in onCreateDialog shows. Call this
	 * before the dialog is created.
	 */
	public void setLatitude( double latitude )
	{
		this.latitude = latitude;
		latitudeIsSet = true;
	}
	
	public void setLongitude( double longitude )
	{
		this.longitude = longitude;
		longitudeIsSet = true;
	}
	
	public void setOnCoordinatesSetListener( OnCoordinatesSetListener onCoordinatesSetListener )
	{
		this.onCoordinatesSetListener = onCoordinatesSetListener;
	}
	
	public interface OnCoordinatesSetListener
	{
		/**
		 * Degrees are signed by hemisphere, and seconds keep their fraction.
		 */
		void onCoordinateSet( int latDeg, int latMin, float latSec, int longDeg, int longMin, float longSec );
	}
}
