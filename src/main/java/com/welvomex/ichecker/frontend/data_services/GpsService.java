/*
 * Gets one location through GPSDataProvider and passes it to the listener. When location is turned
 * off, it rejects at once. The start callback fires before that check, so a rejection always
 * follows a start.
 */
package com.welvomex.ichecker.frontend.data_services;

import android.app.Activity;
import android.location.Location;

import com.welvomex.ichecker.frontend.provider.GPSDataProvider;

public class GpsService implements DataService {

    DataServiceResultListener evListener;
    private Activity ctx;

    /**
     * Provider name of the empty Location sent when the provider reports null, so the listener
     * always receives a Location object and can tell this case by its provider name.
     */
    public static String dummyProvider = "dummy";

    public GpsService(Activity activity) {
        this.ctx = activity;
    }

    @Override
    public void collectData() {
        evListener.onStartDataCollection();
        final GPSDataProvider provider = new GPSDataProvider(ctx);

        if(!provider.isLocationEnabled()){
            evListener.onServiceRejected();
            return;
        }

        provider.getCurrentLocation(location -> {

            if(location == null) {
                location = new Location(dummyProvider);
            }

            if(evListener != null) {
                evListener.onDataCollected(location);
            }
        });

    }

    @Override
    public void setServiceListener(final DataServiceResultListener listener) {
        this.evListener = listener;
    }
}
