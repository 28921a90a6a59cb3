/*
 * Holds one LiveData of the selected BluetoothDeviceData. The getter exposes it read-only, and the
 * setter picks setValue or postValue according to the calling thread.
 */
package com.bribevia.zlogbook.viewmodels;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

/**
 * The device selected in the action bar, shared by the activity and its fragments. Null when no
 * device is selected.
 */
public class DevicesViewModel extends ViewModel {

	private final MutableLiveData<BluetoothDeviceData> currentDevice = new MutableLiveData<>();

	public LiveData<BluetoothDeviceData> getCurrentDevice() {
		return currentDevice;
	}

	/**
	 * May be called off the main thread; there the value is posted and observers see it later.
	 */
	public void setCurrentDevice(BluetoothDeviceData device) {
		// setValue is allowed only on the main thread. Elsewhere postValue queues the change, and
		// several posts made before it runs collapse into the last value.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			currentDevice.setValue(device);
		} else {
			currentDevice.postValue(device);
		}
	}
}
