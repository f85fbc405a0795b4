/*
 * Starts CameraActivity in barcode mode for a result and turns its reply into a listener callback.
 * collectData sets a started flag, notifies the listener and launches the activity. The host
 * activity must forward its onActivityResult here, where the flag lets only the first result after
 * a collectData count. setServiceListener must be called before collectData.
 */
package com.welvomex.ichecker.frontend.data_services;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.welvomex.ichecker.frontend.activity.CameraActivity;

import java.util.ArrayList;

public class BarcodeService implements DataService {

    public static final int REQUEST_BARCODE_DETECTION = 10;
    public static final String BARCODE_DETECTION_BUNDLE_EXTRA = "icecker_barcode_detection_bundle_data_extra";
    public static final String BARCODE_DETECTION_EXTRA = "icecker_barcode_detection_extra";

    private Activity ctx;
    /**
     * Passed unchanged to CameraActivity as its multi-barcode timeout.
     */
    private int multiBarcodeTimeout = -1;
    private DataServiceResultListener evListener;
    private boolean isDataCollectionStarted = false;

    public BarcodeService(final Activity activity, final int multiBarcodeTimeout) {
        this.ctx = activity;
        this.multiBarcodeTimeout = multiBarcodeTimeout;
    }

    @Override
    public void collectData() {
        this.isDataCollectionStarted = true;
        evListener.onStartDataCollection();
        startBarcodeReadActivity();
    }

    @Override
    public void setServiceListener(final DataServiceResultListener listener) {
        this.evListener = listener;
    }

    private void startBarcodeReadActivity(){
        final Intent intent = new Intent(ctx, CameraActivity.class);
        intent.putExtra(CameraActivity.CAMERA_INTENT_BARCODE_DETECTION, true);
        intent.putExtra(CameraActivity.CAMERA_INTENT_MULTI_BARCODE_TIMEOUT, multiBarcodeTimeout);
        ctx.startActivityForResult(intent, REQUEST_BARCODE_DETECTION);
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Results that arrive without a pending collectData are ignored. The flag is cleared
        // first, so one collectData yields one callback.
        if(!this.isDataCollectionStarted){
            return;
        }

        this.isDataCollectionStarted = false;

        if (requestCode == REQUEST_BARCODE_DETECTION && resultCode == Activity.RESULT_OK && data != null) {
            try {
                // A missing extra passes null to the listener, and any exception while reading
                // becomes a rejection.
                final ArrayList<Parcelable> bundleList = data.getParcelableArrayListExtra(BARCODE_DETECTION_EXTRA);
                evListener.onDataCollected(bundleList);
            } catch (Exception e) {
                evListener.onServiceRejected();
            }
        } else {
            evListener.onServiceRejected();
        }
    }
}
