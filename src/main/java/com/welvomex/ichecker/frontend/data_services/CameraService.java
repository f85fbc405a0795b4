/*
 * Takes a photo into a file made by ImageHelper and hands it to the listener. The front-facing
 * option goes through CameraActivity; otherwise the system camera app is used. The host activity
 * must forward onActivityResult, where a successful result resizes, encodes and deletes the file.
 * A failure to create the file, find a camera app or get RESULT_OK ends in onServiceRejected, and
 * the listener must be set before collectData.
 */
package com.welvomex.ichecker.frontend.data_services;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.welvomex.ichecker.frontend.activity.CameraActivity;
import com.welvomex.ichecker.helper.ImageHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes one photo, shrinks it and hands it to the listener as a Base64 string.
 */
public class CameraService implements DataService {
    /**
     * Differs from BarcodeService's 10, so a host forwarding results to both services can tell
     * captures apart.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;

    private Activity ctx;
    /**
     * Holds the file for the current capture. onActivityResult reads and deletes it, and each
     * collectData replaces it.
     */
    private ImageHelper imageHelper;
    private boolean isFrontFacing = false;
    private DataServiceResultListener evListener;
    private static final int RESIZED_IMG_WIDTH = 768;
    private boolean isDataCollectionStarted = false;

    public CameraService(Activity activity) {
        this.ctx = activity;
        this.isFrontFacing = false;
    }

    public CameraService(Activity activity, final boolean isFrontFacing) {
        this.ctx = activity;
        this.isFrontFacing = isFrontFacing;
    }

    @Override
    public void collectData() {
        this.isDataCollectionStarted = true;
        // If the image file cannot be created, or no camera app resolves, nothing is launched and
        // the collection is rejected.
        evListener.onStartDataCollection();
        dispatchTakePictureIntentFull();
    }

    @Override
    public void setServiceListener(final DataServiceResultListener evListener) {
        this.evListener = evListener;
    }

    private void dispatchTakePictureIntentFull() {

        // The name carries the local date and time down to the second, in US locale digits, so
        // captures in different seconds get different names.
        String imageFileName = "JPEG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + "_";

        File photoFile;
        try {
            imageHelper = new ImageHelper(ctx);
            photoFile = imageHelper.setFileName(imageFileName).createImageFile();

            if( photoFile == null ){
                evListener.onServiceRejected();
                return;
            }
        } catch (IOException ex) {
            evListener.onServiceRejected();
            return;
        }

        if(isFrontFacing){
            final Intent intent = new Intent(ctx, CameraActivity.class);
            intent.putExtra(CameraActivity.CAMERA_INTENT_LENS_FACING_FRONT, true);
            intent.putExtra(CameraActivity.CAMERA_INTENT_IMAGE_CAPTURE, true);
            // CameraActivity receives the absolute file path as a string under EXTRA_OUTPUT, not a
            // URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageHelper.getImage().getAbsolutePath());
            ctx.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(ctx.getPackageManager()) != null) {
                // The file is shared as a content URI through this FileProvider authority so the
                // external camera app can write to it.
                final Uri photoURI = FileProvider.getUriForFile(ctx, "com.welvomex.ichecker.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                ctx.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                evListener.onServiceRejected();
            }
        }
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Same guard as in BarcodeService: only the first result after collectData is handled.
        if(!this.isDataCollectionStarted){
            return;
        }

        this.isDataCollectionStarted = false;

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if(imageHelper != null) {
                // The photo is resized to 768 px wide and encoded with its rotation applied. The
                // file is deleted after the Base64 string is delivered.
                imageHelper.resizeImg(RESIZED_IMG_WIDTH);
                evListener.onDataCollected(imageHelper.rotateAndEncodeImage());
                imageHelper.deleteImage();
            } else {
                evListener.onServiceRejected();
            }
        } else {
            evListener.onServiceRejected();
        }
    }
}
