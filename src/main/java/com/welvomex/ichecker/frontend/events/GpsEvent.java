/*
 * Holds a plain GPS snapshot: coordinates from a Location and the current time as a string. A null
 * Location leaves the coordinates at 0 and the timestamp null.
 */
package com.welvomex.ichecker.frontend.events;

import android.location.Location;

import com.welvomex.ichecker.helper.TimeHelper;

public class GpsEvent {
    public String type = "gps";
    public double lat;
    public double lng;
    public String timestamp;

    public GpsEvent(Location loc) {
        if (loc == null) return;
        this.lat = loc.getLatitude();
        this.lng = loc.getLongitude();
        this.timestamp = TimeHelper.getCurrentTimeStamp();
    }

}
