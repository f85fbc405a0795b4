/*
 * Shows the first pending server message as HTML in a web view, or the last stored message when
 * none is pending, and records that the user accepted it. onCreate picks the message through
 * getMessageToShow, which also vibrates, plays the notification sound and keeps a copy of a
 * non-secure message; a message that needs no confirmation leaves the queue at once. Acceptance
 * comes from the OK button or from the page requesting a URL whose host is the close marker, and
 * both paths run handleMessageAccepted. That method confirms at most once: it removes the message,
 * stores a confirm event and starts the send service. onPause relaunches the activity while
 * messages remain queued, or while an unaccepted message is showing on an awake screen.
 */
package com.welvomex.ichecker.frontend.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welvomex.ichecker.DataHolder;
import com.welvomex.ichecker.R;
import com.welvomex.ichecker.backend.model.PositiveResponeModel;
import com.welvomex.ichecker.backend.utils.StringUtils;
import com.welvomex.ichecker.frontend.events.MsgConfirmEvent;
import com.welvomex.ichecker.helper.TimeHelper;
import com.welvomex.ichecker.service.SendDataService;

import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MessageActivity.class.getSimpleName();
    /**
     * Host that a link in the message body targets to accept and close the message; a body
     * containing this text anywhere gets no OK button, so the page's own link is the way out.
     */
    private static final String MESSAGE_CLOSE_URL = "close_window.this";
    private PositiveResponeModel.Message messageToShow = null;
    private Context ctx;
    /**
     * Becomes true once the shown message needs no further confirmation; it keeps
     * handleMessageAccepted from confirming twice and lets onPause leave an empty queue alone.
     */
    private boolean isMessageAccepted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ctx = this;
        initAppBar(R.string.server_message_text);
        setBackgroundColor(DataHolder.getInstance().getAppBackgroundColor());
        hideSettingsButton();
        hideLastMessageButton();

        messageToShow = getMessageToShow();

        // With neither a pending nor a stored message there is nothing to show, so the activity
        // closes before any view is set up.
        if (messageToShow == null){
            finish();
            return;
        }

        initText(messageToShow.body);
        initButton(messageToShow.body);

        // Index 0 is the message getMessageToShow took from the queue, so it is removed right
        // away; a re-shown stored copy lands here too, because its copy has need_confirm cleared.
        if (!messageToShow.need_confirm){
            getAppContext().removeServerMessage(0);
            isMessageAccepted = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        List<PositiveResponeModel.Message> messages = getAppContext().getServerMessages();

        // The activity may only be left when the queue is empty and either the message was
        // accepted or the screen is off; every other case falls through to the relaunch below.
        if (messages == null || messages.isEmpty()) {
            if (isMessageAccepted) { //don't handle this case if message has been accepted
                return;
            }
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) { //do nothing if the screen is off
                return;
            }
        }

        // bring the message back to the front
        finish();
        // The new instance runs getMessageToShow again and so shows whatever is now first in the
        // queue.
        Intent i = new Intent(this, MessageActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(i);
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Vibrates for 1000 ms; VibrationEffect exists from API 26, and older versions use
                // the plain duration overload.
                v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(1000);
            }
        }
    }

    private void playSound() {
        // Any failure while loading or playing the ringtone is only printed, so the message still
        // shows without sound.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PositiveResponeModel.Message getMessageToShow(){
        PositiveResponeModel.Message res = null;

        List<PositiveResponeModel.Message> serverMessages = getAppContext().getServerMessages();

        // An empty queue re-shows the stored last message, without vibration or sound.
        if (serverMessages.size() == 0) {
            res = getAppContext().getLastServerMessages();
        } else {
            res = serverMessages.get(0);
            vibrate();
            playSound();
            // Secure messages are never stored, so they can't be shown again once they leave the
            // queue.
            if (!res.secure) { //it is not a secure message - store a copy of it for later use
                PositiveResponeModel.Message messageCopy = new PositiveResponeModel.Message(res);
                messageCopy.need_confirm = false; //the stored copy doesn't need a confirmation
                getAppContext().storeLastServerMessage(messageCopy);
            }
        }

        return res;
    }

    private void initButton(String messageBody){

        Button btnOk = findViewById(R.id.btn_ok);

        if (messageBody.contains(MESSAGE_CLOSE_URL)){
            btnOk.setVisibility(View.GONE);
            return;
        }

        btnOk.setVisibility(View.VISIBLE);

        String backgroundColor = DataHolder.getInstance().getAppBackgroundColor();
        // A colour string that Color.parseColor rejects leaves the button with its layout
        // background.
        if (StringUtils.isNotEmpty(backgroundColor)){
            try{
                btnOk.setBackgroundColor(Color.parseColor(backgroundColor));
            } catch (Exception ignored){
            }
        }

        btnOk.setOnClickListener(this);
    }

    private void initText(String messageBody){
        WebView messageWebView = findViewById(R.id.wv_server_message);
        messageWebView.loadDataWithBaseURL(null, messageBody, "text/html", "utf-8", null);

        messageWebView.setWebViewClient(new WebViewClient(){

            // Requests the page makes by itself, not only clicked links, are checked; an empty
            // response for the marker keeps that request off the network.
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (checkUrlForAcceptanceMessage(request)) {
                    handleMessageAccepted();
                    return new WebResourceResponse(null, null, null);
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Returning true stops navigation to the marker host, and every other link loads in
            // the web view.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (checkUrlForAcceptanceMessage(request)){
                    handleMessageAccepted();
                    return true;
                }
                return false;
            }
        });
    }

    private boolean checkUrlForAcceptanceMessage(WebResourceRequest request){
        if (request != null && request.getUrl() != null) {
            String urlToCheck = request.getUrl().getHost();
            String urlToCheckFavIcon = request.getUrl().getLastPathSegment();

            // A request whose last path segment contains favicon.ico never counts as acceptance,
            // even when it goes to the marker host.
            if (StringUtils.isNotEmpty(urlToCheckFavIcon) && urlToCheckFavIcon.toLowerCase().contains("favicon.ico")) {
                return false;
            }

            return MESSAGE_CLOSE_URL.equals(urlToCheck);
        }
        return false;
    }

    private void sendMessageAccepted(){
        MsgConfirmEvent e = new MsgConfirmEvent();
        // The event carries the message id and the current time in seconds; the service is started
        // with the SERVER_MESSAGE_CONFIRMED extra set to true.
        e.data.timestamp = TimeHelper.getCurrentTimeStampSeconds();
        e.data.id = messageToShow.id;
        getAppContext().storeAllMessageConfirmEvent(e);

        startSendDataService(ctx, SendDataService.SERVER_MESSAGE_CONFIRMED);
    }

    private void startSendDataService(Context ctx, String key){
        // The started flag is set before the service is launched; from API 26 it is started as a
        // foreground service.
        getAppContext().setIsServiceStarted(true);
        Intent i = new Intent(ctx, SendDataService.class);
        i.putExtra(key, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    private void handleMessageAccepted(){

        // Messages without need_confirm were already removed in onCreate, so only confirmable
        // messages are removed and reported here, and only the first time.
        if (messageToShow.need_confirm && !isMessageAccepted){ //don`t do it twice no matter of need_confirm
            getAppContext().removeServerMessage(0);
            sendMessageAccepted();
        }

        // Setting the flag before finish keeps onPause from relaunching the activity when the
        // queue is now empty.
        isMessageAccepted = true;

        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            handleMessageAccepted();
        }
    }
}
