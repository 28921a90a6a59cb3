/*
 * Holds the latest Location in a LiveData. The getter returns the MutableLiveData itself, so
 * callers can also set it directly, outside the thread check below.
 */
package com.bribevia.zlogbook.viewmodels;

import android.location.Location;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The phone's last known location, fed by the activity. Null until the first fix.
 */
public class GpsViewModel extends ViewModel {

	private final MutableLiveData<Location> currentLocation = new MutableLiveData<>();

	public MutableLiveData<Location> getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * May be called off the main thread; there the value is posted and observers see it later.
	 */
	public void setCurrentLocation(Location location) {
		// LiveData allows setValue only on the main thread. Values posted from other threads
		// arrive later, and only the last of several quick posts is seen.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			currentLocation.setValue(location);
		} else {
			currentLocation.postValue(location);
		}
	}
}
