/*
 * Waits up to ten seconds for a tag reported by StartServiceFromNFCActivity's local broadcast and
 * delivers it as NFCData. collectData checks that an NFC adapter exists and is enabled, registers
 * a local receiver, arms a timeout and only then signals the start. Whichever comes first,
 * broadcast or timeout, unregisters the receiver, and the broadcast also cancels the timeout. The
 * listener must be set before collectData.
 */
package com.welvomex.ichecker.frontend.data_services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvomex.ichecker.backend.utils.StringUtils;
import com.welvomex.ichecker.frontend.events.NfcEvent;
import com.welvomex.ichecker.helper.TimeHelper;

public class NfcService implements DataService {

    public static final String NFC_TAG_DETECTED = "com.welvomex.ichecker.NFC_TAG_DETECTED";
    public static final String NFC_TAG_DETECTED_UID_EXTRA = "com.welvomex.ichecker.nfc_tag_detected_intent_uid_extra";
    public static final String NFC_TAG_DETECTED_TYPE_EXTRA = "com.welvomex.ichecker.nfc_tag_detected_intent_data_extra";
    public static final String NFC_TAG_DETECTED_DATA_EXTRA = "com.welvomex.ichecker.nfc_tag_detected_intent_data_extra";

    /**
     * Ten seconds, in milliseconds.
     */
    private static final int NFC_DETECTION_TIMEOUT = 10000;

    private BroadcastReceiver bReceiver = null;
    private LocalBroadcastManager bManager = null;
    private Handler btnTimeoutHandler;
    private Runnable btnTimeoutRunnable;
    private DataServiceResultListener resultListener = null;
    private Activity ctx;

    public NfcService(Activity activity) {
        this.ctx = activity;
    }

    @Override
    public void collectData() {
        // With no adapter or NFC turned off, it rejects without a start callback.
        if(!isNfcServiceActivated()){
            resultListener.onServiceRejected();
            return;
        }
        // The receiver and the timeout each use the other's fields, so both are set up before the
        // timer is posted.
        initLocalBroadCastReceiver();
        initTimeOutHandlers();
        btnTimeoutHandler.postDelayed(btnTimeoutRunnable, NFC_DETECTION_TIMEOUT);
        resultListener.onStartDataCollection();
    }

    @Override
    public void setServiceListener(final DataServiceResultListener listener) {
        this.resultListener = listener;
    }

    private boolean isNfcServiceActivated(){
        NfcManager manager = (NfcManager) ctx.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = null;

        if(manager != null) {
            adapter = manager.getDefaultAdapter();
        }

        return adapter != null && adapter.isEnabled();
    }

    private void initLocalBroadCastReceiver(){
        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(NFC_TAG_DETECTED)) {
                    if(resultListener == null){
                        return;
                    }
                    // Cancelling the timer and unregistering first leaves a single outcome per
                    // collectData.
                    btnTimeoutHandler.removeCallbacks(btnTimeoutRunnable);
                    bManager.unregisterReceiver(bReceiver);
                    final String uid = intent.getStringExtra(NFC_TAG_DETECTED_UID_EXTRA);
                    final String data = intent.getStringExtra(NFC_TAG_DETECTED_DATA_EXTRA);
                    final String type = intent.getStringExtra(NFC_TAG_DETECTED_TYPE_EXTRA);

                    // A broadcast without a uid rejects instead of delivering.
                    if(StringUtils.isEmpty(uid)) {
                        resultListener.onServiceRejected();
                    } else {
                        final NfcEvent.NFCData obj = new NfcEvent.NFCData();
                        obj.uid = uid;
                        obj.data = data;
                        obj.type = type;
                        // The time recorded is when the broadcast arrived, in seconds.
                        obj.timestamp = TimeHelper.getCurrentTimeStampSeconds();
                        resultListener.onDataCollected(obj);
                    }
                }
            }
        };

        bManager = LocalBroadcastManager.getInstance(ctx);
        if(bManager == null){
            return;
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NFC_TAG_DETECTED);
        bManager.registerReceiver(bReceiver, intentFilter);
    }

    private void initTimeOutHandlers() {
        btnTimeoutHandler = new Handler();
        btnTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Unregisters first, so a tag scanned after the timeout reaches no rejected event.
                bManager.unregisterReceiver(bReceiver);
                if(resultListener != null) {
                    resultListener.onServiceRejected();
                }
            }
        };
    }
}
