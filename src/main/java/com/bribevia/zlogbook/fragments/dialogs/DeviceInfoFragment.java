/*
 * Shows a cancelable dialog with a Bluetooth device's version and map area, the map version when
 * an area is set, and a switch that turns the device lights on or off. Values come from the
 * BluetoothDeviceData given to the constructor, and with none every number shows as 0. Toggling
 * the switch goes through a CheckedChangeDispatcher of kind 0 to onLightsCheckedChanged, which
 * sends a lights command through the hosting MainActivity.
 */
package com.bribevia.zlogbook.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageBuilder;
import com.bribevia.zlogbook.databinding.DialogDeviceInfoBinding;

import java.util.Locale;

public class DeviceInfoFragment extends DialogFragment
{
	private BluetoothDeviceData deviceData = null;
	
	DialogDeviceInfoBinding binding = null;
	
	/**
	 * Leaves deviceData null, so the dialog shows zeros, the invalid-map text and no lights
	 * switch.
	 */
	public DeviceInfoFragment() { }
	
	public DeviceInfoFragment( BluetoothDeviceData deviceData )
	{
		this.deviceData = deviceData;
	}
	
	// Entry point used by the shared checked-change listener
	public static void onLightsCheckedChanged( DeviceInfoFragment fragment, CompoundButton button, boolean isChecked )
	{
		fragment.toggleLights( button, isChecked );
	}
	
	/**
	 * Sends the switch's new state as a lights command; the hosting activity must be a
	 * MainActivity.
	 */
	private void toggleLights( CompoundButton button, boolean isChecked )
	{
		( (MainActivity) requireActivity() ).sendBluetoothCommand( BluetoothMessageBuilder.lightsModeEnabled( isChecked ) );
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog( @Nullable Bundle savedInstanceState )
	{
		binding = DialogDeviceInfoBinding.inflate( getLayoutInflater() );
		
		final Dialog dialog = new Dialog( requireContext() );
		
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setCancelable( true );
		dialog.setContentView( binding.getRoot() );
		
		int deviceVersion = deviceData == null ? 0 : deviceData.deviceVersion;
		int mapArea = deviceData == null ? 0 : deviceData.mapArea;
		int mapVersion = deviceData == null ? 0 : deviceData.mapVersion;
		boolean areLightsEnabled = deviceData != null && deviceData.isLightsEnabled;
		// The lights switch is offered only for device version 13 or later while the device is
		// connected.
		boolean enableLightsToggle = deviceData != null && deviceVersion >= 13 && deviceData.isConnected();
		
		binding.valueDeviceVersion.setText( String.format( Locale.getDefault(), "%d", deviceVersion ) );
		// Both branches are string resource ids, so setText(int) looks up the text.
		binding.valueMapArea.setText( deviceData != null ? deviceData.getMapAreaName() : R.string.map_version_invalid );
		
		// A map area of 0 hides the whole map version row.
		if( mapArea != 0 )
		{
			binding.labelMapVersion.setVisibility( View.VISIBLE );
			binding.valueMapVersion.setVisibility( View.VISIBLE );
			binding.valueMapVersion.setText( String.format( Locale.getDefault(), "%d", mapVersion ) );
		}
		else
		{
			binding.labelMapVersion.setVisibility( View.GONE );
			binding.valueMapVersion.setVisibility( View.GONE );
		}
		
		binding.labelEnableLights.setVisibility( enableLightsToggle ? View.VISIBLE : View.GONE );
		// The state is set before the listener is attached, so opening the dialog does not send a
		// lights command.
		binding.valueEnableLights.setChecked( areLightsEnabled );
		binding.valueEnableLights.setOnCheckedChangeListener( new CheckedChangeDispatcher( 0, this ) );
		binding.valueEnableLights.setVisibility( enableLightsToggle ? View.VISIBLE : View.GONE );
		
		return dialog;
	}
}
