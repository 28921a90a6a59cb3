/*
 * Shows a non-cancelable dialog where the user picks a fish type from a spinner and types a
 * quantity, then reports both to a listener when the button is pressed. The setters only store the
 * defaults and the listener, and onCreateDialog reads them, so they must be called before the
 * dialog is created. Fish types pass between the spinner and the FishType enum as strings: the
 * selected entry of the fish_types array is handed to FishType.valueOf.
 */
package com.bribevia.zlogbook.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.data.FishType;
import com.bribevia.zlogbook.databinding.DialogCaptureBinding;

import java.util.Locale;

public class CapturePickerFragment extends DialogFragment
{
	private OnCaptureSetListener onCaptureSetListener = null;
	private FishType defaultFishType = null;
	private int defaultQuantity = 0;
	
	DialogCaptureBinding binding = null;
	
	public interface OnCaptureSetListener
	{
		void onCaptureSet( FishType type, int quantity );
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog( @Nullable Bundle savedInstanceState )
	{
		binding = DialogCaptureBinding.inflate( getLayoutInflater() );
		
		String[] types = getResources().getStringArray( R.array.fish_types );
		
		final Dialog dialog = new Dialog( requireContext() );
		
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setCancelable( false );
		dialog.setContentView( binding.getRoot() );
		
		// Selects the spinner entry whose text equals the default type's toString; if no entry
		// matches, the spinner keeps its initial selection.
		if( defaultFishType != null )
		{
			for( int i = 0, j = types.length; i < j; i++ )
			{
				if( defaultFishType.toString().equals( types[i] ) )
				{
					binding.inputFishType.setSelection( i );
					break;
				}
			}
		}
		
		// A default of zero or less leaves the quantity field empty.
		if( defaultQuantity > 0 )
		{
			binding.inputKilos.setText( String.format( Locale.getDefault(), "%d", defaultQuantity ) );
		}
		
		binding.btnDialog.setOnClickListener( view -> {
			// Without a listener the button only closes the dialog.
			if( onCaptureSetListener != null )
			{
				FishType type = FishType.valueOf( types[binding.inputFishType.getSelectedItemPosition()] );
				
				String quantityStr = binding.inputKilos.getText().toString();
				
				// An empty field reports a quantity of 0.
				int quantity = quantityStr.isEmpty() ? 0 : Integer.parseInt( quantityStr );
				
				onCaptureSetListener.onCaptureSet( type, quantity );
			}
			
			dialog.dismiss();
		} );
		
		return dialog;
	}
	
	public void setDefaultFishType( FishType defaultFishType )
	{
		this.defaultFishType = defaultFishType;
	}
	
	public void setDefaultQuantity( int defaultQuantity )
	{
		this.defaultQuantity = defaultQuantity;
	}
	
	public void setOnCaptureSetListener( OnCaptureSetListener onCaptureSetListener )
	{
		this.onCaptureSetListener = onCaptureSetListener;
	}
}
