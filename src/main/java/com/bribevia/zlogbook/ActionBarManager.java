/*
 * Keeps the toolbar's device spinner and title in step with the devices known to the Bluetooth
 * device manager, and pushes the selected device into a DevicesViewModel. Added devices reach
 * handleDeviceAdded from two places: the listener registered in the constructor, and addDevice,
 * which posts to the toolbar for connected devices. handleDeviceAdded lists each device once,
 * picks a selection if none exists, and redraws the title. The fields selectedDeviceAddress,
 * forceDefaultTitle and titleId together decide whether the toolbar shows the default title, a
 * single device's ISN, or the spinner.
 */
package com.bribevia.zlogbook;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceManager;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageBuilder;
import com.bribevia.zlogbook.viewmodels.DevicesViewModel;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;

/**
 * Manager for the Action Bar.
 */
public class ActionBarManager {

	/**
	 * Every title and spinner visibility change goes through this toolbar; the spinner is looked
	 * up inside it by R.id.toolbar_devices each time.
	 */
	private Toolbar toolbar;

	/**
	 * Used to send commands, and also cast to ViewModelStoreOwner to fetch the DevicesViewModel,
	 * so the object passed in must implement both.
	 */
	private final GuiManager guiManager;

	/**
	 * The authoritative list of devices; entries are looked up by address here rather than taken
	 * from the adapter.
	 */
	private final BluetoothDeviceManager bluetoothDeviceManager;

	/**
	 * The title of the toolbar.
	 */
	private int titleId = -1;

	/**
	 * Array adapter for available devices.
	 */
	private ArrayAdapter<BluetoothDeviceData> availableDeviceAdapter;

	/**
	 * Hex address of the current device
	 */
	private String selectedDeviceAddress = null;

	/**
	 * Determine whether the title set by <code>setTitle</code> should be displayed, overriding
	 * the display of the currently selected device
	 */
	private boolean forceDefaultTitle = false;

	public ActionBarManager(final Toolbar toolbar, GuiManager guiManager, BluetoothDeviceManager bluetoothDeviceManager) {
		this.toolbar = toolbar;
		this.guiManager = guiManager;
		this.bluetoothDeviceManager = bluetoothDeviceManager;

		// The listener ignores the position and passes only the data on to handleDeviceAdded.
		this.bluetoothDeviceManager.addListener((BluetoothDeviceManager.OnDeviceAdded) (position, data) -> onDeviceAdded(this, data));

		// Create array adapter for available devices
		availableDeviceAdapter = new ArrayAdapter<>(this.toolbar.getContext(),
				R.layout.support_simple_spinner_dropdown_item,
				new ArrayList<>());
		// The collapsed spinner and its open dropdown use different layouts.
		availableDeviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = toolbar.findViewById(R.id.toolbar_devices);
		spinner.setAdapter(availableDeviceAdapter);

		// Hide the spinner unless several devices are available
		if (availableDeviceAdapter.getCount() <= 1) {
			// The adapter was just built empty, so its count is 0 here and the spinner always
			// starts hidden; showCurrentDeviceTitle shows it once more than one device is listed.
			spinner.setVisibility(View.GONE);
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
				// Maps the chosen row back to its device and makes it the current one;
				// programmatic setSelection calls can also end up here.
				BluetoothDeviceData item = availableDeviceAdapter.getItem(pos);
				updateCurrentDevice(item);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	/**
	 * The index is ignored; removal works by equality of the data object.
	 */
	private void handleDeviceRemoved(int deviceIndex, BluetoothDeviceData bluetoothDeviceData) {
		removeDevice(bluetoothDeviceData);
	}

	/**
	 * Static entry point used by the constructor's lambda to reach the private handler.
	 */
	public static void onDeviceAdded(ActionBarManager instance, BluetoothDeviceData bluetoothDeviceData) {
		instance.handleDeviceAdded(bluetoothDeviceData);
	}

	public static void onDeviceRemoved(ActionBarManager instance, int deviceIndex, BluetoothDeviceData bluetoothDeviceData) {
		instance.handleDeviceRemoved(deviceIndex, bluetoothDeviceData);
	}

	/**
	 * ArrayAdapter.getPosition uses equals, so a device already in the list is not added again,
	 * but the title refresh below still runs.
	 */
	private void handleDeviceAdded(BluetoothDeviceData bluetoothDeviceData) {
		if (availableDeviceAdapter.getPosition(bluetoothDeviceData) < 0) {
			availableDeviceAdapter.add(bluetoothDeviceData);
		}

		if (selectedDeviceAddress == null) {
			// Only the first device seen while nothing is selected becomes current; later
			// additions keep the existing selection.
			updateCurrentDevice(bluetoothDeviceData);
		}

		if (forceDefaultTitle) {
			showDefaultTitle();
		} else {
			showCurrentDeviceTitle();
		}

		// The manager's entry for the selected address, which a new data object replaces only
		// when its advertising changed, replaces the one held by the view model.
		if (selectedDeviceAddress != null && selectedDeviceAddress.equals(bluetoothDeviceData.getAddress())) {
			// Look up the devices view model of the GUI manager
			ViewModelStoreOwner owner = (ViewModelStoreOwner) guiManager;
			// Casting null succeeds, so this check is what reports a missing GUI manager, with the
			// message "owner".
			Objects.requireNonNull(owner, "owner");
			ViewModelStore viewModelStore = owner.getViewModelStore();
			// Owners that supply their own factory and creation extras get them; all other owners
			// fall back to NewInstanceFactory and empty extras.
			boolean hasDefaults = owner instanceof HasDefaultViewModelProviderFactory;
			ViewModelProvider.Factory providerFactory;
			if (hasDefaults) {
				providerFactory = ((HasDefaultViewModelProviderFactory) owner).getDefaultViewModelProviderFactory();
			} else {
				providerFactory = ViewModelProvider.NewInstanceFactory.getInstance();
			}
			CreationExtras creationExtras;
			if (hasDefaults) {
				creationExtras = ((HasDefaultViewModelProviderFactory) owner).getDefaultViewModelCreationExtras();
			} else {
				creationExtras = CreationExtras.Empty.INSTANCE;
			}
			Objects.requireNonNull(viewModelStore, "store");
			Objects.requireNonNull(providerFactory, "factory");
			Objects.requireNonNull(creationExtras, "defaultCreationExtras");
			ViewModelProvider provider = new ViewModelProvider(viewModelStore, providerFactory, creationExtras);
			Class<DevicesViewModel> modelClass = DevicesViewModel.class;
			String className = modelClass.getCanonicalName();
			// getCanonicalName is null only for local, anonymous or array classes, and the key
			// below cannot be built without it.
			if (className == null) {
				throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
			}
			// This prefix plus the canonical name is the key ViewModelProvider uses by default, so
			// this returns the same instance as provider.get(DevicesViewModel.class).
			final DevicesViewModel viewModel = provider.get(
					"androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(className), modelClass);
			// If the manager has no entry for the selected address, the data from this event is
			// used instead.
			viewModel.setCurrentDevice(bluetoothDeviceManager.findAddress(selectedDeviceAddress).orElse(bluetoothDeviceData));
		}
	}


	/**
	 * With exactly one listed device, the spinner is hidden and the title is that device's ISN.
	 * With two or more, the title is cleared and the spinner is shown. With none, the title and
	 * spinner are left unchanged. The spinner is then pointed at the manager's entry for the
	 * selected address.
	 */
	private synchronized void showCurrentDeviceTitle() {
		if (selectedDeviceAddress == null || forceDefaultTitle) {
			showDefaultTitle();
		} else {
			// Show current device title
			if (availableDeviceAdapter.getCount() == 1) {
				toolbar.findViewById(R.id.toolbar_devices).setVisibility(View.GONE);
				toolbar.setTitle(availableDeviceAdapter.getItem(0).getIsn());
			} else if (availableDeviceAdapter.getCount() > 1) {
				toolbar.findViewById(R.id.toolbar_devices).setVisibility(View.VISIBLE);
				toolbar.setTitle(null);
			}

			BluetoothDeviceData selectedDeviceData = bluetoothDeviceManager.findAddress(selectedDeviceAddress).orElse(null);
			Spinner spinner = toolbar.findViewById(R.id.toolbar_devices);
			// The index comes from the adapter's equals match against the object the manager
			// returns, not from the address string.
			spinner.setSelection(availableDeviceAdapter.getPosition(selectedDeviceData));
		}
	}

	/**
	 * A titleId of -1 means setTitle was never called, so the built-in fallback text is shown.
	 */
	private void showDefaultTitle() {
		// Hide the spinner
		toolbar.findViewById(R.id.toolbar_devices).setVisibility(View.GONE);
		// Set title to default
		if (titleId != -1) {
			toolbar.setTitle(titleId);
		} else {
			toolbar.setTitle("Z-SOS");
		}
	}

	/**
	 * A null argument selects the first listed device, or nothing if the list is empty; an
	 * argument with a different address switches the selection; the same address leaves it as it
	 * is. In every case the manager's entry for the resulting address, or null, is written to the
	 * view model.
	 */
	private void updateCurrentDevice(BluetoothDeviceData deviceData) {
		if (deviceData == null) {
			// Assign default device, first one available
			selectedDeviceAddress = availableDeviceAdapter.getCount() > 0 ? availableDeviceAdapter.getItem(0).getAddress() : null;
		} else if (!Objects.equals(selectedDeviceAddress, deviceData.getDevice().getAddress())) {
			selectedDeviceAddress = deviceData.getDevice().getAddress();
		}

		// Look up the devices view model of the GUI manager
		ViewModelStoreOwner owner = (ViewModelStoreOwner) guiManager;
		Objects.requireNonNull(owner, "owner");
		ViewModelStore viewModelStore = owner.getViewModelStore();
		boolean hasDefaults = owner instanceof HasDefaultViewModelProviderFactory;
		ViewModelProvider.Factory providerFactory;
		if (hasDefaults) {
			providerFactory = ((HasDefaultViewModelProviderFactory) owner).getDefaultViewModelProviderFactory();
		} else {
			providerFactory = ViewModelProvider.NewInstanceFactory.getInstance();
		}
		CreationExtras creationExtras;
		if (hasDefaults) {
			creationExtras = ((HasDefaultViewModelProviderFactory) owner).getDefaultViewModelCreationExtras();
		} else {
			creationExtras = CreationExtras.Empty.INSTANCE;
		}
		Objects.requireNonNull(viewModelStore, "store");
		Objects.requireNonNull(providerFactory, "factory");
		Objects.requireNonNull(creationExtras, "defaultCreationExtras");
		ViewModelProvider provider = new ViewModelProvider(viewModelStore, providerFactory, creationExtras);
		Class<DevicesViewModel> modelClass = DevicesViewModel.class;
		String className = modelClass.getCanonicalName();
		if (className == null) {
			throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
		}
		final DevicesViewModel viewModel = provider.get(
				"androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(className), modelClass);
		viewModel.setCurrentDevice(bluetoothDeviceManager.findAddress(selectedDeviceAddress).orElse(null));
	}

	/**
	 * The messages request is sent before any bookkeeping, so it goes out even when the device is
	 * not stored below.
	 */
	public void addDevice(final BluetoothDeviceData bluetoothDeviceData) {
		// If we are connected and we have messages, ask for messages
		if (bluetoothDeviceData.isConnected() && bluetoothDeviceData.isHasMessages()) {
			guiManager.sendBluetoothCommand(BluetoothMessageBuilder.requestMessages());
		}

		// Devices from version 14 on are always added, older ones only if not known yet
		if (bluetoothDeviceData.getDeviceVersion() >= 14 || !bluetoothDeviceManager.findAddress(bluetoothDeviceData.getAddress()).isPresent()) {
			bluetoothDeviceManager.add(bluetoothDeviceData);
		}

		// Disconnected devices are stored but never added to the spinner, and the title is left
		// unchanged.
		if (!bluetoothDeviceData.isConnected()) return;

		// View.post runs handleDeviceAdded later on the toolbar's UI thread, so the adapter and
		// views are changed on that thread.
		toolbar.post(() -> handleDeviceAdded(bluetoothDeviceData));
	}

	public Optional<BluetoothDeviceData> getDeviceData(String deviceHexAddress) {
		return bluetoothDeviceManager.findAddress(deviceHexAddress);
	}

	public Optional<BluetoothDeviceData> getDeviceDataFromIsn(String isn) {
		return bluetoothDeviceManager.find(new NamedDevicePredicate(isn, 0));
	}

	/**
	 * Example: with [A, B] listed and A selected, removing A leaves [B], and B becomes current.
	 * Removing the last device clears the selection, and the default title is shown.
	 */
	public void removeDevice(final BluetoothDeviceData bluetoothDeviceData) {
		// ArrayAdapter.remove drops only the first entry equal to the argument.
		availableDeviceAdapter.remove(bluetoothDeviceData);

		if (Objects.equals(bluetoothDeviceData.getAddress(), selectedDeviceAddress)) {
			if (availableDeviceAdapter.getCount() > 0) {
				updateCurrentDevice(availableDeviceAdapter.getItem(0));
			} else {
				updateCurrentDevice(null);
			}
		}

		if (selectedDeviceAddress == null || forceDefaultTitle) {
			showDefaultTitle();
		} else {
			showCurrentDeviceTitle();
		}
	}

	/**
	 * Sets the toolbar title.
	 *
	 * @param titleId string id
	 */
	public void setTitle(final int titleId) {
		// The stored id is only visible while the default title is displayed, either when nothing
		// is selected or when forceDefaultTitle is true.
		this.titleId = titleId;
		showCurrentDeviceTitle();
	}

	/**
	 * Force always display default title set by <code>setTitle</code>
	 * @param forceDefaultTitle determine whether the title set by <code>setTitle</code> should be displayed, overriding
	 * 							the display of the currently selected device
	 */
	public void shouldForceDefaultTitle(final boolean forceDefaultTitle) {
		// The toolbar is redrawn at once, so turning the flag off brings back the device title or
		// the spinner straight away.
		this.forceDefaultTitle = forceDefaultTitle;
		showCurrentDeviceTitle();
	}

	/**
	 * Updates the toolbar color.
	 *
	 * @param colorResourceId resource id
	 * @param theme           theme
	 */
	public void updateColor(final int colorResourceId, final Resources.Theme theme) {
		Resources resources = toolbar.getResources();
		// Themed color lookup needs API 23
		int color = Build.VERSION.SDK_INT >= 23 ? ResourcesCompat.getColor(resources, colorResourceId, theme) : resources.getColor(colorResourceId);
		final ColorDrawable colorDrawable = new ColorDrawable(color);
		updateColor(colorDrawable);
	}

	/**
	 * Updates the toolbar color.
	 *
	 * @param colorDrawable color drawable
	 */
	public void updateColor(final ColorDrawable colorDrawable) {
		// Replaces the whole toolbar background with a flat color.
		toolbar.setBackground(colorDrawable);
	}


	/**
	 * A null ISN on the device gives false, but a null isn argument throws NullPointerException.
	 */
	public static boolean matchesIsn(String isn, BluetoothDeviceData deviceData) {
		return isn.equals(deviceData.getIsn());
	}
}
