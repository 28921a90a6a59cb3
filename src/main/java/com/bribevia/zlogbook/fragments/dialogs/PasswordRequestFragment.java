/*
 * Asks for a password in a non-cancelable dialog with an optional remember-password checkbox, and
 * hands the entered text to a validation callback. Submitting upper-cases the input, marks the
 * dialog as waiting for a response and dismisses it. onDismiss then calls the cancel callback only
 * when no request was made. Callers read getPassword and shouldRememberPassword after the request,
 * and the setters must run before the dialog is created because onCreateDialog reads the
 * forced-remember flag.
 */
package com.bribevia.zlogbook.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bribevia.zlogbook.adapters.MultiClickListener;
import com.bribevia.zlogbook.databinding.DialogPasswordBinding;

import java.util.Locale;

public class PasswordRequestFragment extends DialogFragment
{
	/**
	 * Set only once a password has been sent to a validation listener; it tells onDismiss that
	 * this dismissal is not a cancellation.
	 */
	private boolean waitingResponse = false;
	private String password = null;
	private boolean shouldRememberPassword = false;
	private boolean forcedPasswordRemember = false;
	
	private OnCreateValidationRequest onCreateValidationRequest = null;
	private OnRequestCancelled onRequestCancelled = null;
	
	DialogPasswordBinding binding = null;
	
	public interface OnCreateValidationRequest
	{
		void request( CharSequence password );
	}
	
	public interface OnRequestCancelled
	{
		void execute();
	}
	
	// Entry points used by the shared click listeners
	public static void onRememberClicked( PasswordRequestFragment fragment, View view )
	{
		fragment.toggleRemember( view );
	}
	
	public static void onSubmitClicked( PasswordRequestFragment fragment, Dialog dialog, View view )
	{
		fragment.submitPassword( dialog, view );
	}
	
	private void toggleRemember( View view )
	{
		shouldRememberPassword = binding.rememberPassword.isChecked();
	}
	
	private void submitPassword( Dialog dialog, View view )
	{
		// Upper-cased with a fixed locale so the result does not depend on the device language.
		password = binding.inputPassword.getText().toString().toUpperCase( Locale.ENGLISH );
		
		// Without a validation listener, the dismissal below counts as a cancellation and triggers
		// onRequestCancelled.
		if( onCreateValidationRequest != null )
		{
			waitingResponse = true;
			
			onCreateValidationRequest.request( password );
		}
		
		dialog.dismiss();
	}
	
	/**
	 * Null until the user submits.
	 */
	public String getPassword()
	{
		return password;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog( @Nullable Bundle savedInstanceState )
	{
		binding = DialogPasswordBinding.inflate( getLayoutInflater() );
		
		// Create the Dialog
		final Dialog dialog = new Dialog( requireContext() );
		
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setCancelable( false );
		dialog.setContentView( binding.getRoot() );
		
		// Remember password toggle
		if( forcedPasswordRemember )
		{
			shouldRememberPassword = true;
			binding.rememberPassword.setVisibility( View.GONE );
		}
		else
		{
			shouldRememberPassword = binding.rememberPassword.isChecked();
			binding.rememberPassword.setVisibility( View.VISIBLE );
			binding.rememberPassword.setOnClickListener( v -> onRememberClicked( this, v ) );
		}
		
		// Dialog buttons listeners
		binding.btnDialog.setOnClickListener( new MultiClickListener( 5, this, dialog ) );
		
		return dialog;
	}
	
	@Override
	public void onDismiss( @NonNull DialogInterface dialog )
	{
		// Any dismissal without a pending validation request, including a dismiss from code, calls
		// the cancel callback.
		if( !waitingResponse && onRequestCancelled != null )
		{
			onRequestCancelled.execute();
		}
		
		super.onDismiss( dialog );
	}
	
	public void setOnCreateValidationRequest( OnCreateValidationRequest onCreateValidationRequest )
	{
		this.onCreateValidationRequest = onCreateValidationRequest;
	}
	
	public void setOnRequestCancelled( OnRequestCancelled onRequestCancelled )
	{
		this.onRequestCancelled = onRequestCancelled;
	}
	
	public void setRememberForced( boolean forced )
	{
		this.forcedPasswordRemember = forced;
	}
	
	public boolean shouldRememberPassword()
	{
		return shouldRememberPassword;
	}
}
