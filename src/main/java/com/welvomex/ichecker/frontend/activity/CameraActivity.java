/*
 * Runs a CameraX screen that, depending on intent extras, saves one photo to a caller-given path,
 * scans barcodes with ML Kit, or only shows a preview. onCreate reads the extras and sets up the
 * buttons. The first pre-draw of the preview builds the overlay graphics and requests camera
 * permission. Once granted, startCamera fetches the camera provider asynchronously and bindPreview
 * attaches the chosen use case. In multi-barcode mode, accepted codes are stored on the pressed
 * button event and handed to SendDataService. Scanning then resumes on a local broadcast or after
 * the timeout, and the isCameraActive flag keeps those paths from binding twice.
 */
package com.welvomex.ichecker.frontend.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermissions;
import com.welvomex.ichecker.DataHolder;
import com.welvomex.ichecker.R;
import com.welvomex.ichecker.backend.model.BarcodeDataModel;
import com.welvomex.ichecker.frontend.data_services.BarcodeService;
import com.welvomex.ichecker.frontend.events.ButtonEvent;
import com.welvomex.ichecker.frontend.graphic.BarcodeBackground;
import com.welvomex.ichecker.frontend.graphic.BarcodeBox;
import com.welvomex.ichecker.frontend.graphic.BarcodeLoadingAnimation;
import com.welvomex.ichecker.frontend.graphic.BarcodeScanAnimation;
import com.welvomex.ichecker.frontend.graphic.GraphicOverlay;
import com.welvomex.ichecker.helper.TimeHelper;
import com.welvomex.ichecker.service.SendDataService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Pausing ends the screen, so each launch is used for one capture, one scan result, or one
 * multi-barcode session.
 */
public class CameraActivity extends BaseActivity {
    /**
     * Only the camera permission is checked; writing to filePath relies on whatever access the
     * caller's path already allows.
     */
    private final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA};
    /**
     * Set once from the intent: back lens unless the front-facing extra is true.
     */
    private int lensFacing;
    /**
     * When both captureImage and detectBarcode are set, bindPreview binds capture only, so barcode
     * detection never runs.
     */
    private boolean captureImage;
    private boolean detectBarcode;
    /**
     * True from the start of a binding until barcodes are accepted or the provider fails; the
     * broadcast receiver ignores broadcasts while it is true.
     */
    private boolean isCameraActive = false;
    /**
     * True only while the permission check is pending, so the pause caused by the system dialog
     * does not finish the screen.
     */
    private boolean isPermissionRequested = false;
    private Size cameraResolution;
    /**
     * Taken from MediaStore.EXTRA_OUTPUT as a string; while it is null the capture button does
     * nothing.
     */
    private String filePath;
    private Camera camera;
    private ProcessCameraProvider processCameraProvider;
    private ImageView ivFlash;
    private Button btnTakePicture;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;
    private PreviewView previewView;
    private BarcodeScanner barcodeScanner;
    private GraphicOverlay graphicOverlay;
    private BarcodeScanAnimation barcodeAnimation;
    private BarcodeLoadingAnimation loadingAnimation;
    private BarcodeBackground barcodeBackgroundBox;
    private LocalBroadcastManager bManager;
    /**
     * The two handlers and the runnable exist only when multiBarcodeTimeout is positive; every
     * other use checks them for null or runs only in that mode.
     */
    private Handler multiBarcodeTimeoutHandler = null;
    private Handler multiBarcodeWaitHandler = null;
    private Runnable multiBarcodeTimeoutRunnable = null;
    /**
     * Delay in milliseconds passed to postDelayed; the default of -1, or any value of zero or
     * below, selects single-result mode.
     */
    private int multiBarcodeTimeout = -1;
    /**
     * Lets anonymous listeners and lambdas reach the activity without qualified this.
     */
    private CameraActivity ctx;
    /**
     * Intent extra keys read by initCameraSettings.
     */
    public static String CAMERA_INTENT_BARCODE_DETECTION = "camera_intent_barcode_detection";
    public static String CAMERA_INTENT_IMAGE_CAPTURE = "camera_intent_image_capture";
    public static String CAMERA_INTENT_LENS_FACING_FRONT = "camera_intent_lens_facing_front";
    public static String CAMERA_INTENT_MULTI_BARCODE_TIMEOUT = "camera_intent_multi_barcode_timeout";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ctx = this;
        // Cancelled is the default, so every finish that does not reach a success path reports
        // failure to the caller.
        setResult(RESULT_CANCELED);

        initAppBar(R.string.app_name);
        setBackgroundColor(DataHolder.getInstance().getAppBackgroundColor());
        hideActionBar();

        // Fails only when there is no intent at all.
        if (!initCameraSettings(getIntent())) {
            finish();
            return;
        }

        initCameraView();
        initTakePictureButton();
        initFlashLight();

        // Multi-barcode mode needs the broadcast receiver and handlers that re-arm scanning after
        // each accepted batch.
        if (multiBarcodeTimeout > 0) {
            initLocalBroadCastReceiver();
            initMultiBarcodeToHandler();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bManager stays null outside multi-barcode mode, so no unregister is attempted.
        if (bManager != null) {
            bManager.unregisterReceiver(bReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (processCameraProvider != null) {
            processCameraProvider.unbindAll();
        }

        if (barcodeScanner != null) {
            barcodeScanner.close();
        }

        if (multiBarcodeWaitHandler != null) {
            multiBarcodeWaitHandler.removeCallbacksAndMessages(null);
        }

        if (multiBarcodeTimeoutHandler != null) {
            multiBarcodeTimeoutHandler.removeCallbacksAndMessages(null);
        }

        // Any pause ends the screen, except the one for the permission request. The camera is
        // unbound, the scanner closed and pending callbacks dropped first, so nothing runs
        // afterwards.
        if (!isFinishing() && !isPermissionRequested) {
            finish();
        }
    }

    /**
     * Listens only for HomeActivity.INTENT_SERVICE_DATA_SEND through the app-local broadcast
     * manager.
     */
    private void initLocalBroadCastReceiver() {
        bManager = LocalBroadcastManager.getInstance(this);
        if (bManager == null) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HomeActivity.INTENT_SERVICE_DATA_SEND);
        bManager.registerReceiver(bReceiver, intentFilter);
    }

    /**
     * Both this receiver and the timeout runnable restart scanning. A broadcast cancels the
     * pending timeout. If the timeout fires first, startCamera sets isCameraActive, so a later
     * broadcast returns early.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isCameraActive) {
                return;
            }

            if (intent.getAction().equals(HomeActivity.INTENT_SERVICE_DATA_SEND)) {
                multiBarcodeTimeoutHandler.removeCallbacksAndMessages(null);
                reinitCamera();
            }
        }
    };

    /**
     * Replaces the loading animation with the scan animation and rebinds; startCamera's guard
     * makes a call while already bound a no-op.
     */
    private synchronized void reinitCamera() {
        loadingAnimation.stop();
        graphicOverlay.clear();
        graphicOverlay.add(barcodeAnimation);
        graphicOverlay.invalidate();
        startCamera();
    }

    /**
     * Returns false only for a null intent. Missing extras fall back to the back lens, no capture,
     * no detection and timeout -1.
     */
    private boolean initCameraSettings(Intent intent) {
        if (intent == null) {
            return false;
        }

        cameraResolution = new Size(2000, 2000);
        lensFacing = CameraSelector.LENS_FACING_BACK;

        if (intent.getBooleanExtra(CAMERA_INTENT_LENS_FACING_FRONT, false)) {
            lensFacing = CameraSelector.LENS_FACING_FRONT;
        }

        // A missing extra leaves filePath null, which disables the capture button.
        if (intent.getStringExtra(MediaStore.EXTRA_OUTPUT) != null) {
            filePath = intent.getStringExtra(MediaStore.EXTRA_OUTPUT);
        }

        captureImage = intent.getBooleanExtra(CAMERA_INTENT_IMAGE_CAPTURE, false);
        detectBarcode = intent.getBooleanExtra(CAMERA_INTENT_BARCODE_DETECTION, false);
        multiBarcodeTimeout = intent.getIntExtra(CAMERA_INTENT_MULTI_BARCODE_TIMEOUT, -1);

        return true;
    }

    /**
     * Setup is deferred to the first pre-draw, when the preview is attached and laid out. The
     * listener removes itself, so graphics and the permission check run once.
     * prepareImageCaptureUseCase reads previewView.getDisplay(), which is only available once the
     * view is attached.
     */
    private void initCameraView() {
        previewView = findViewById(R.id.camera);
        previewView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        if (previewView.getViewTreeObserver().isAlive()) {
                            previewView.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        initGraphics();
                        // Set before the check so the pause triggered by the permission dialog is
                        // not treated as leaving the screen.
                        isPermissionRequested = true;
                        PermissionManager.getInstance(ctx).checkPermissions(Arrays.asList(REQUIRED_PERMISSIONS), new PermissionManager.PermissionRequestListener() {
                            @Override
                            public void onPermissionGranted() {
                                isPermissionRequested = false;
                                startCamera();
                            }

                            @Override
                            public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                                // The screen stays open without a camera; the next pause finishes
                                // it with a cancelled result.
                                isPermissionRequested = false;
                            }
                        });
                        return true;
                    }

                });

    }

    /**
     * The button is hidden unless image capture was requested.
     */
    private void initTakePictureButton() {
        btnTakePicture = findViewById(R.id.btn_take_picture);
        if (!captureImage) {
            btnTakePicture.setVisibility(View.GONE);
            return;
        }

        btnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filePath == null) {
                    return;
                }

                // Play shutter sound - get volume so that if it is zero, we do not play the sound (respect silent mode)
                int streamType = AudioManager.STREAM_NOTIFICATION;
                AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                int volume = audio.getStreamVolume(streamType);
                // A new sound object is created on each click; it is built even when muted, but
                // plays only at non-zero notification volume.
                final MediaActionSound sound = new MediaActionSound();
                if (volume != 0) {
                    sound.play(MediaActionSound.SHUTTER_CLICK);
                }

                // The capture is written straight to this file; the activity returns only
                // RESULT_OK with no data.
                ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(new File(filePath)).build();

                // The picture is written to filePath. Only a successful save sets RESULT_OK; a
                // failed one closes the screen too.
                imageCapture.takePicture(
                        outputFileOptions,
                        ContextCompat.getMainExecutor(ctx),
                        new ImageCapture.OnImageSavedCallback() {
                            @Override
                            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                                setResult(RESULT_OK);
                                ctx.finish();
                            }

                            @Override
                            public void onError(@NonNull ImageCaptureException exception) {
                                // The result stays cancelled, so the caller rejects the photo.
                                ctx.finish();
                            }
                        }
                );
            }
        });
    }

    /**
     * Front-facing lens hides the torch button, leaving it unselected, so bindPreview never
     * enables the torch.
     */
    private void initFlashLight() {
        ivFlash = findViewById(R.id.flash_button);
        if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            ivFlash.setVisibility(View.GONE);
            return;
        }

        ivFlash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Before the camera is bound only the state is kept; bindPreview applies it.
                if (view.isSelected()) {
                    view.setSelected(false);
                    if (camera != null) camera.getCameraControl().enableTorch(false);
                } else {
                    view.setSelected(true);
                    if (camera != null) camera.getCameraControl().enableTorch(true);
                }
            }
        });
    }

    /**
     * Handlers created here use the current thread's looper, the main thread when called from
     * onCreate.
     */
    private void initMultiBarcodeToHandler() {
        multiBarcodeTimeoutHandler = new Handler();
        // Kept as a field so the same runnable can be posted and later cancelled by
        // removeCallbacksAndMessages.
        multiBarcodeTimeoutRunnable = () -> reinitCamera();
        multiBarcodeWaitHandler = new Handler();
    }

    /**
     * Barcode graphics exist only in detection mode; otherwise the overlay is hidden and the
     * animations stay null.
     */
    private void initGraphics() {
        graphicOverlay = findViewById(R.id.camera_preview_graphic_overlay);

        if (detectBarcode) {
            barcodeBackgroundBox = new BarcodeBackground(graphicOverlay);
            graphicOverlay.addBackground(barcodeBackgroundBox);

            barcodeAnimation = new BarcodeScanAnimation(graphicOverlay, barcodeBackgroundBox.getBarcodeScanningBox());
            loadingAnimation = new BarcodeLoadingAnimation(graphicOverlay, barcodeBackgroundBox.getBarcodeScanningBox());
            graphicOverlay.add(barcodeAnimation);
        } else {
            graphicOverlay.setVisibility(View.GONE);
        }

    }

    private void startCamera() {
        // Guards against binding twice. The flag is cleared only after a barcode is accepted or the
        // camera provider fails, so repeated permission grants or broadcasts do not stack bindings.
        if (isCameraActive) {
            return;
        }

        isCameraActive = true;

        // The provider arrives asynchronously; the listener runs on the main executor, so
        // bindPreview touches views on the UI thread.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(ctx);
        cameraProviderFuture.addListener(() -> {
            try {
                processCameraProvider = cameraProviderFuture.get();
                bindPreview();
            } catch (ExecutionException e) {
                isCameraActive = false;
            } catch (InterruptedException e) {
                isCameraActive = false;
            }
        }, ContextCompat.getMainExecutor(ctx));
    }

    /**
     * Binds the preview plus at most one extra use case to this activity's lifecycle, then
     * re-applies the torch state kept on the flash button.
     */
    void bindPreview() {
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Capture is checked first, so it wins when both flags are set.
        if (captureImage) {
            imageCapture = prepareImageCaptureUseCase();
            camera = processCameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
        } else if (detectBarcode) {
            prepareBarcodeDetectorUseCase();
            camera = processCameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);
        } else {
            camera = processCameraProvider.bindToLifecycle(this, cameraSelector, preview);
        }

        // Covers a torch toggled before binding; camera is always assigned by one of the three
        // branches above.
        if (ivFlash.isSelected()) {
            camera.getCameraControl().enableTorch(true);
        }
    }

    /**
     * Rotation is taken from the display at bind time, so saved images match the orientation the
     * screen had then.
     */
    private ImageCapture prepareImageCaptureUseCase() {
        return new ImageCapture.Builder()
                .setTargetRotation(previewView.getDisplay().getRotation())
                .build();
    }

    /**
     * A fresh scanner client is made on every bind because accepting barcodes or pausing closes
     * the previous one.
     */
    private void prepareBarcodeDetectorUseCase() {
        barcodeScanner = BarcodeScanning.getClient();
        imageAnalysis = new ImageAnalysis.Builder()
                .build();
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), imageProxy -> {
            // Passing the rotation lets ML Kit read the frame upright.
            InputImage inputImage = InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());

            int deviceOrientation = imageProxy.getImageInfo().getRotationDegrees();

            // For 90 or 270 degrees the sides are swapped: a 640x480 frame rotated 90 becomes
            // source size 480x640, matching the upright preview the overlay maps boxes onto.
            if (deviceOrientation == 0 || deviceOrientation == 180) {
                graphicOverlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), false);
            } else {
                graphicOverlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), false);
            }

            barcodeScanner.process(inputImage)
                    .addOnSuccessListener(barcodes -> {
                        // Closing releases the frame so CameraX can deliver the next one; it is
                        // done before any early return.
                        imageProxy.close();

                        barcodeAnimation.start();
                        graphicOverlay.invalidate();

                        // With no codes in the frame the analyzer keeps running and waits for the
                        // next frame.
                        if (barcodes.isEmpty()) {
                            return;
                        }

                        final ArrayList<BarcodeDataModel> detectedBarcodes = new ArrayList<>();
                        for (Barcode barcode : barcodes) {
                            BarcodeBox graphic = new BarcodeBox(graphicOverlay, barcode, Color.RED);

                            // Only codes whose translated box lies wholly inside the scanning
                            // window count. One code half inside is dropped, so scanning continues
                            // if nothing qualifies.
                            if (barcodeBackgroundBox.getBarcodeScanningBox().contains(graphic.translateBoundingBox())) {
                                detectedBarcodes.add(new BarcodeDataModel(barcode.getFormat(), barcode.getRawValue()));
                            }
                        }

                        if (detectedBarcodes.isEmpty()) {
                            return;
                        }

                        // Stops analysis at once so no further frames produce a second batch; the
                        // scanner must be rebuilt by bindPreview before scanning again.
                        barcodeScanner.close();
                        processCameraProvider.unbindAll();

                        // Cleared so a later reinitCamera can bind again.
                        isCameraActive = false;

                        barcodeAnimation.stop();
                        graphicOverlay.clear();

                        // Multi mode shows the loading animation for 2000 ms, then records the
                        // batch; the screen stays open.
                        if (multiBarcodeTimeout > 0) {
                            loadingAnimation.start();
                            graphicOverlay.add(loadingAnimation);
                            graphicOverlay.invalidate();
                            multiBarcodeWaitHandler = new Handler();
                            multiBarcodeWaitHandler.postDelayed(() -> updateCurrentButtonEvent(detectedBarcodes), 2000);
                        } else {
                            // Single mode returns every accepted code in one list under
                            // BarcodeService.BARCODE_DETECTION_EXTRA and closes.
                            Intent intent = new Intent();
                            intent.putParcelableArrayListExtra(BarcodeService.BARCODE_DETECTION_EXTRA, detectedBarcodes);
                            ctx.setResult(RESULT_OK, intent);
                            ctx.finish();
                        }
                    })
                    // A failed frame is released too, so the next one arrives.
                    .addOnFailureListener(e -> imageProxy.close());
        });
    }

    /**
     * Attaches the batch and a timestamp in seconds to the currently pressed button event. It
     * appends that event to the stored list and writes the whole list back. It then starts
     * SendDataService flagged as a multi-barcode read, and finally arms the timeout that restarts
     * scanning.
     */
    private void updateCurrentButtonEvent(ArrayList<BarcodeDataModel> barcode) {
        // Drops any other wait callbacks still queued, so only one batch is recorded per wait.
        multiBarcodeWaitHandler.removeCallbacksAndMessages(null);


        // The same pressed-button event object is reused, so each batch replaces its barcode list
        // and timestamp before being appended again.
        ButtonEvent event = DataHolder.getInstance().getPressedButton();
        event.data.barcode = barcode;
        event.data.timestamp = TimeHelper.getCurrentTimeStampSeconds();

        List<ButtonEvent> events = getAppContext().getAllButtonEvents();
        events.add(event);
        getAppContext().storeButtonEvents(events);

        Intent serviceIntent = new Intent(ctx, SendDataService.class);
        serviceIntent.putExtra(SendDataService.SERVICE_NOTIFY_MULTI_BARCODE_READ, true);
        // From Android O onward, starting the service from here goes through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(serviceIntent);
        } else {
            ctx.startService(serviceIntent);
        }

        // After multiBarcodeTimeout milliseconds scanning resumes even if no broadcast arrives;
        // with 5000 the camera rebinds five seconds after the service was started.
        multiBarcodeTimeoutHandler.postDelayed(multiBarcodeTimeoutRunnable, multiBarcodeTimeout);
    }
}
