/*
 * Lists Bluetooth devices in a RecyclerView backed by the adapter shared on MainActivity, and adds
 * the service's current device to that adapter on create and on resume. If MessageReceiverService
 * is not stored yet, it registers a callback with ServiceDeclaration and does the add once the
 * service arrives. Context menu actions connect, disconnect, forget or show info for the device
 * the adapter recorded for that menu.
 */
package com.bribevia.zlogbook.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.data.DeviceData;
import com.bribevia.zlogbook.databinding.FragmentDevicesBinding;
import com.bribevia.zlogbook.fragments.dialogs.DeviceInfoFragment;
import com.bribevia.zlogbook.services.MessageReceiverService;
import com.bribevia.zlogbook.services.ServiceDeclaration;

import java.util.Optional;

public class DeviceListFragment extends Fragment {

    /**
     * Used through isNotConnected as the filter that leaves connected devices in the action bar
     * when a device is removed.
     */
    private static boolean checkNotConnected(BluetoothDeviceData device) {
        return !device.isConnected();
    }

    private static void removeFromActionBar(BluetoothDeviceData device) {
        MainActivity.actionBarManager.removeDevice(device);
    }

    private MessageReceiverService service = null;

    private FragmentDevicesBinding binding = null;

    public static boolean isNotConnected(BluetoothDeviceData device) {
        return checkNotConnected(device);
    }

    public static void removeDeviceFromActionBar(BluetoothDeviceData device) {
        removeFromActionBar(device);
    }

    /**
     * These are static entry points that the callbacks registered in onCreate and onResume call
     * with the fragment and the delivered service.
     */
    public static void onServiceReadyForCreate(DeviceListFragment from, MessageReceiverService service) {
        from.bindServiceOnCreate(service);
    }

    public static void onServiceReadyForResume(DeviceListFragment from, MessageReceiverService service) {
        from.bindServiceOnResume(service);
    }

    /**
     * Stores the service so that later lifecycle calls skip the callback route, then adds the
     * current device, if any, to the shared adapter.
     */
    private void bindServiceOnCreate(MessageReceiverService service) {
        this.service = service;

        Optional<BluetoothDevice> device = this.service.getCurrentDevice();

        device.ifPresent(MainActivity.mLeDeviceListAdapter::add);
    }

    /**
     * Takes the same steps as the create variant; the two differ only in which lifecycle method
     * registered them.
     */
    private void bindServiceOnResume(MessageReceiverService service) {
        this.service = service;

        Optional<BluetoothDevice> device = this.service.getCurrentDevice();

        device.ifPresent(MainActivity.mLeDeviceListAdapter::add);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        this.binding = FragmentDevicesBinding.inflate(inflater, container, false);

        // This must follow inflation, since setListAdapter reads the binding.
        setListAdapter(MainActivity.mLeDeviceListAdapter);

        return this.binding.getRoot();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no service, the add is deferred to the callback, and the early return keeps the
        // code below from dereferencing the null field.
        if (this.service == null) {
            ServiceDeclaration.getInstance(MessageReceiverService.class).addOnServiceInitializedListener((MessageReceiverService binder) -> onServiceReadyForCreate(DeviceListFragment.this, binder));
            return;
        }

        Optional<BluetoothDevice> device = this.service.getCurrentDevice();

        device.ifPresent(MainActivity.mLeDeviceListAdapter::add);
    }

    @Override
    public void onResume() {
        super.onResume();

        // As in onCreate, the add waits for the service callback while no service is stored.
        if (this.service == null) {
            ServiceDeclaration.getInstance(MessageReceiverService.class).addOnServiceInitializedListener((MessageReceiverService binder) -> onServiceReadyForResume(DeviceListFragment.this, binder));
            return;
        }

        Optional<BluetoothDevice> device = this.service.getCurrentDevice();

        device.ifPresent(MainActivity.mLeDeviceListAdapter::add);
    }

    private void setListAdapter(RecyclerView.Adapter<?> adapter) {
        this.binding.lvDevices.setAdapter(adapter);
        this.binding.lvDevices.setLayoutManager(new LinearLayoutManager(this.getContext()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {


        // The device the adapter recorded for the open context menu; every branch below acts on
        // it.
        BluetoothDeviceData device = MainActivity.mLeDeviceListAdapter.getContextMenuDevice();
        if (item.getItemId() == R.id.menu_connect) {
            ((MainActivity)this.requireActivity()).requestConnection(device);
            // The adapter marks the device as connecting right after the request, before any
            // connection result is known.
            MainActivity.mLeDeviceListAdapter.setConnectingDevice(device);
            return true;
        } else if (item.getItemId() == R.id.menu_disconnect) {
            // Clears the connected mark in the adapter first, then disconnects through the service
            // with the SILENT notification type.
            MainActivity.mLeDeviceListAdapter.setConnectedDevice(null);
            ServiceDeclaration.getInstance(MessageReceiverService.class).service.disconnectBluetoothService(MessageReceiverService.NotificationType.SILENT);
            return true;
        } else if (item.getItemId() == R.id.menu_remove) {
            // Deletes the stored record, then refreshes the list for its address. The device is
            // dropped from the action bar only if it is not connected, so a connected device keeps
            // its action bar entry.
            MainActivity.messagesDb.removeDevice(new DeviceData(device));
            MainActivity.mLeDeviceListAdapter.refresh(device.getAddress());

            Optional<BluetoothDeviceData> deviceInfo = MainActivity.actionBarManager.getDeviceData(device.getAddress());
            deviceInfo.filter(DeviceListFragment::isNotConnected)
                    .ifPresent(DeviceListFragment::removeDeviceFromActionBar);

            return true;
        } else if (item.getItemId() == R.id.menu_device_info) {
            // Logs the device's isn field, or "null", before and after the info dialog is shown.
            Log.d("CTX_DEVICE", "Preparando device info = " + (device == null ? "null" : device.isn));
            new DeviceInfoFragment(device).show(getParentFragmentManager(), "device-info");
            Log.d("CTX_DEVICE", "Mostrando dInfoFragment = " + (device != null ? device.isn : "null"));
            return true;
        }

        // Any other menu item goes to the default Fragment handling.
        return super.onContextItemSelected(item);
    }

}
