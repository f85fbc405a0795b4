package com.welvomex.ichecker.frontend.data_services;

public interface DataServiceResultListener {
    void onStartDataCollection();
    /**
     * The object's type depends on the service: Location, String (a note or a Base64 photo),
     * NFCData or a Parcelable list.
     */
    void onDataCollected(final Object data);
    void onServiceRejected();
}
