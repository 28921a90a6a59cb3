/*
 * Shows buoy controls for the device currently selected in the activity-scoped DevicesViewModel:
 * flash on/off, three SOS buttons and an ack label. Presses are turned into Bluetooth commands
 * sent through MainActivity. onCreateView wires the listeners and subscribes to the current
 * device. Each emitted value, including null, flows through refreshView into helpers that set
 * visibility, alpha, enabled and active state.
 */
package com.bribevia.zlogbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.SosButtonWidget;
import com.bribevia.zlogbook.bluetooth.BluetoothCommand;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageBuilder;
import com.bribevia.zlogbook.bluetooth.BluetoothStatus;
import com.bribevia.zlogbook.databinding.FragmentBoyaBinding;
import com.bribevia.zlogbook.services.MessageReceiverService;
import com.bribevia.zlogbook.services.ServiceDeclaration;
import com.bribevia.zlogbook.viewmodels.DevicesViewModel;

public class BuoyFragment extends Fragment {

    private FragmentBoyaBinding binding = null;

    private void updateFlashStatus(@Nullable BluetoothDeviceData selectedDevice) {
        MessageReceiverService service = ServiceDeclaration.getInstance(MessageReceiverService.class).service;

        // The controls are enabled when the selected device is connected, or otherwise when the
        // fragment is attached and the service reports LOGGED_IN. Because && binds tighter than
        // ||, each side is evaluated as a whole.
        boolean enabled = selectedDevice != null && selectedDevice.isConnected()
                || this.getActivity() != null && service != null && service.getBluetoothStatus() == BluetoothStatus.LOGGED_IN;

        boolean flashEnabled = selectedDevice != null && selectedDevice.isFlashEnabled;

        // While enabled, only one button shows: Off when flash is on, and On when flash is off.
        // When not enabled, On stays visible but disabled at half alpha, and Off is hidden.
        this.binding.botonLucesOn.setVisibility(enabled && flashEnabled ? View.GONE : View.VISIBLE);
        this.binding.botonLucesOn.setAlpha(enabled ? 1.0f : 0.5f);
        this.binding.botonLucesOn.setEnabled(enabled);

        this.binding.botonLucesOff.setVisibility(!enabled || !flashEnabled ? View.GONE : View.VISIBLE);
        this.binding.botonLucesOff.setAlpha(enabled ? 1.0f : 0.5f);
        this.binding.botonLucesOff.setEnabled(enabled);
    }

    private void updateSosStatus(@Nullable BluetoothDeviceData selectedDevice) {
        this.binding.sosEmergency.setActive(selectedDevice != null && selectedDevice.isEmergencySosEnabled);
        this.binding.sosAttack.setActive(selectedDevice != null && selectedDevice.isAttackSosEnabled);
        this.binding.sosBreakdown.setActive(selectedDevice != null && selectedDevice.isBreakdownSosEnabled);
    }

    private void applyVersionLimitations(@Nullable BluetoothDeviceData selectedDevice) {
        // SOS availability uses isLoggedIn, unlike the isConnected check used for the flash
        // buttons.
        boolean connected = selectedDevice != null && selectedDevice.isLoggedIn();

        this.binding.sosEmergency.setEnabled(connected);
        // When connected is false, && stops before deviceVersion is read, so a null device is
        // never dereferenced. Attack and breakdown need version 13 or above; for example, a
        // logged-in version 12 device gets only the emergency button.
        this.binding.sosAttack.setEnabled(connected && selectedDevice.deviceVersion >= 13);
        this.binding.sosBreakdown.setEnabled(connected && selectedDevice.deviceVersion >= 13);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        this.binding = FragmentBoyaBinding.inflate(inflater, container, false);

        this.binding.sosAttack.setOnActivatedListener((SosButtonWidget sos) -> onAttackSosRequested(sos));
        this.binding.sosBreakdown.setOnActivatedListener((SosButtonWidget sos) -> onBreakdownSosRequested(sos));
        this.binding.sosEmergency.setOnActivatedListener((SosButtonWidget sos) -> onEmergencySosRequested(sos));
        this.binding.botonLucesOn.setOnClickListener((View v) -> onFlashOnRequested(v));
        this.binding.botonLucesOff.setOnClickListener((View v) -> onFlashOffRequested(v));

        ViewModelProvider provider = new ViewModelProvider(this.requireActivity());
        DevicesViewModel devices = provider.get(DevicesViewModel.class);
        // Observation is tied to the view lifecycle, so refreshView stops receiving values once
        // the fragment's view is destroyed.
        devices.getCurrentDevice().observe(this.getViewLifecycleOwner(), deviceListItem -> refreshView(deviceListItem));

        return this.binding.getRoot();
    }

    public void refreshView(@Nullable BluetoothDeviceData selectedDevice) {
        // Guards calls that arrive before onCreateView has created the binding.
        if (this.binding == null) {
            return;
        }

        this.binding.labelAck.setVisibility(selectedDevice != null && selectedDevice.isAckEnabled ? View.VISIBLE : View.GONE);

        this.updateFlashStatus(selectedDevice);

        this.updateSosStatus(selectedDevice);

        this.applyVersionLimitations(selectedDevice);
    }

    void onFlashOnRequested(View view) {
        sendCommand(BluetoothMessageBuilder.setFlashEnabled(true));
    }

    void onFlashOffRequested(View view) {
        sendCommand(BluetoothMessageBuilder.setFlashEnabled(false));
    }

    void onEmergencySosRequested(SosButtonWidget sos) {
        // The emergency, attack and breakdown buttons pass the codes 1, 2 and 4 to sendSos.
        sendCommand(BluetoothMessageBuilder.sendSos(1));
    }

    void onAttackSosRequested(SosButtonWidget sos) {
        sendCommand(BluetoothMessageBuilder.sendSos(2));
    }

    void onBreakdownSosRequested(SosButtonWidget sos) {
        sendCommand(BluetoothMessageBuilder.sendSos(4));
    }

    private void sendCommand(BluetoothCommand command) {
        // A command is dropped without error when the fragment has no activity. The cast assumes
        // the host activity is a MainActivity.
        MainActivity mainActivity = ((MainActivity)this.getActivity());

        if (mainActivity != null) {
            mainActivity.sendBluetoothCommand(command);
        }
    }
}
