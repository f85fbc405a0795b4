package com.welvomex.ichecker.frontend.data_services;

public interface DataServiceResultListener {
    void onStartDataCollection();
    /**
     * The object's type depends on the service: Bitmap, Location, String, NFCData or a Parcelable
     * list.
     */
    void onDataCollected(final Object data);
    void onServiceRejected();
}
