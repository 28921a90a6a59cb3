/*
 * Shows the device's current position as latitude and longitude in degrees and decimal minutes.
 * onCreate takes the GpsViewModel from the activity's ViewModelStore, so the activity and any
 * other screen using that store share one instance. onCreateView inflates the layout and observes
 * the model's current location with the view's lifecycle. updateLocation formats each new value
 * into the two text views.
 */
package com.bribevia.zlogbook.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.bribevia.zlogbook.databinding.FragmentGpsBinding;
import com.bribevia.zlogbook.viewmodels.GpsViewModel;

import java.util.Locale;

public class GpsFragment extends Fragment {
    private FragmentGpsBinding binding;

    private GpsViewModel gpsViewModel;

    public GpsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View model shared with the activity
        FragmentActivity owner = requireActivity();
        ViewModelStore store = owner.getViewModelStore();
        ViewModelProvider.Factory factory = owner.getDefaultViewModelProviderFactory();
        CreationExtras extras = owner.getDefaultViewModelCreationExtras();
        ViewModelProvider provider = new ViewModelProvider(store, factory, extras);
        Class<GpsViewModel> modelClass = GpsViewModel.class;
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The key matches the one ViewModelProvider.get(Class) builds by default, so this returns
        // the same instance that a plain get(GpsViewModel.class) on the activity would.
        gpsViewModel = provider.get("androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName), modelClass);
    }

    /**
     * Uses binding, so it must only run after onCreateView. A null location shows a dash in both
     * fields.
     */
    public void updateLocation(Location location) {
        if (location == null) {
            binding.latitude.setText("-");
            binding.longitude.setText("-");
        } else {
            // Degrees and decimal minutes
            double latitude = location.getLatitude();
            // The int cast truncates toward zero, so the minutes keep the sign of the value and
            // Math.abs strips it later. For example, -43.5 gives -43 and -30.0, shown as 43º
            // 30.000' S. Likewise -0.5 gives 0º 30.000' S, because the letter comes from the sign
            // of the whole value.
            int latitude_deg = (int)latitude;
            double latitude_min = (latitude - latitude_deg) * 60;
            String latitude_cap = (latitude >= 0) ? "N" : "S";
            double longitude = location.getLongitude();
            int longitude_deg = (int)longitude;
            double longitude_min = (longitude - longitude_deg) * 60;
            String longitude_cap = (longitude >= 0) ? "E" : "W";

            binding.latitude.setText(String.format(Locale.getDefault(), "%dº %.3f' %s", Math.abs(latitude_deg), Math.abs(latitude_min), latitude_cap));
            binding.longitude.setText(String.format(Locale.getDefault(), "%dº %.3f' %s", Math.abs(longitude_deg), Math.abs(longitude_min), longitude_cap));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentGpsBinding.inflate(inflater, container, false);
        gpsViewModel.getCurrentLocation().observe(getViewLifecycleOwner(), this::updateLocation);

        return binding.getRoot();
    }

}
