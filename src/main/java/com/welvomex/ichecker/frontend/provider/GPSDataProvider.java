package com.welvomex.ichecker.frontend.provider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.util.Consumer;

/**
 * Gets one GPS fix from LocationManager. The callback runs on the main thread, with null when no
 * fix came in time.
 */
public class GPSDataProvider {

    private final Activity ctx;
    private final LocationManager locationManager;

    public GPSDataProvider(Activity activity) {
        this.ctx = activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns false without calling the callback when location is off or not permitted.
     */
    public boolean getCurrentLocation(Consumer<Location> callback) {
        if (!isLocationEnabled() || ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        LocationManagerCompat.getCurrentLocation(locationManager, LocationManager.GPS_PROVIDER, null,
                ContextCompat.getMainExecutor(ctx), callback);
        return true;
    }
}
