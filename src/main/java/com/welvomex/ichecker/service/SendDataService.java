/*
 * Runs as a sticky foreground service that batches locally stored NFC, button,
 * message-confirmation and system events into one JSON-RPC payload and sends it to the server, or
 * sends a heartbeat with Wi-Fi, mobile, GPS and NFC flags when nothing is stored. Sends go through
 * serviceHandler, which holds at most one pending post of the service itself as a Runnable. Each
 * run rebuilds the payload, reschedules the next run and an AlarmManager wake-up, and starts a
 * SendDataTask unless the payload is empty. A broadcast receiver and a network callback turn NFC
 * off, GPS off, clock changes and lost connectivity into stored system events, and each of these
 * triggers an immediate send. A positive reply clears every stored list and may show server
 * messages and fetch a new configuration, while a transport failure retries after one minute.
 */
package com.welvomex.ichecker.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvomex.ichecker.AppContext;
import com.welvomex.ichecker.DataHolder;
import com.welvomex.ichecker.R;
import com.welvomex.ichecker.backend.model.AppException;
import com.welvomex.ichecker.backend.model.NegativeResponseModel;
import com.welvomex.ichecker.backend.model.PositiveResponeModel;
import com.welvomex.ichecker.backend.utils.StringUtils;
import com.welvomex.ichecker.broadcast.AlarmBroadcastReceiver;
import com.welvomex.ichecker.frontend.activity.HomeActivity;
import com.welvomex.ichecker.frontend.activity.MessageActivity;
import com.welvomex.ichecker.frontend.events.ButtonEvent;
import com.welvomex.ichecker.frontend.events.HeartBeatEvent;
import com.welvomex.ichecker.frontend.events.MsgConfirmEvent;
import com.welvomex.ichecker.frontend.events.NfcEvent;
import com.welvomex.ichecker.frontend.events.SystemEvent;
import com.welvomex.ichecker.frontend.task.AsyncCallback;
import com.welvomex.ichecker.frontend.task.SendDataTask;
import com.welvomex.ichecker.frontend.utils.Messenger;
import com.welvomex.ichecker.helper.GetConfigurationHelper;
import com.welvomex.ichecker.helper.JsonRPCHelper;
import com.welvomex.ichecker.helper.TimeHelper;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Implements Runnable so that the service instance itself is what serviceHandler posts, and run
 * only forwards to sendCollectedDataToServer.
 */
public class SendDataService extends Service implements Runnable
{
    //retry period in minutes after a failed send
    private static final int REPEAT_MESSAGE_TIME = 1;
    //the delay before reporting a lost network
    public static final int NETWORK_LOST_TIMEOUT = 10 * 1000;

    public static final String STOP_SERVICE_EXTRA = "smart_guard_stop_service";
    /**
     * Boolean extra read by shouldSendData; when it is true, the start counts as a send request
     * only if the last recorded run is far enough in the past.
     */
    public static final String SERVICE_START_INITIAL = "ichecker_service_start_initial";

    public static final String SERVICE_NFC_TAG_DETECTED = "smart_guard_service_nfc_tag_detected";
    public static final String SERVICE_NOTIFY_MULTI_BARCODE_READ = "smart_guard_service_notify_multi_barcode_read";
    public static final String SERVICE_BUTTON_PRESSED = "smart_guard_service_btn_pressed";
    public static final String SERVICE_HEARTBEAT = "smart_guard_service_heartbeat";
    public static final String SERVICE_PERIODIC_START = "smart_guard_service_periodic_start";
    private static final String TAG = SendDataService.class.getSimpleName();
    public static final String SERVER_MESSAGE_CONFIRMED = "ichecker_server_message_confirmed";

    private static final String FOREGROUND_SERVICE_CHANNEL_ID = "SmartGuardForegroundServiceNotificationChanel";
    private static final String NOTIFICATIONS_CHANNEL_ID = "SmartGuardNotificationsNotificationChanel";

    /**
     * Fixed offset for the AlarmManager wake-up set in scheduleNextAlarm, independent of the
     * heartbeat or retry timeout used for the handler post.
     */
    public static final int START_SERVICE_PERIOD = 10 * 60 * 1000; //10 minutes
    /**
     * Guards the one-time channel, foreground and first-send setup in onStartCommand, since the
     * system calls onStartCommand for every start request but calls onCreate only once per
     * instance.
     */
    private boolean isServiceStarted = false;
    /**
     * Carries the pending send; both trigger methods clear it before posting, so only one send is
     * ever queued.
     */
    private Handler serviceHandler;
    private AppContext ctx;
    private PowerManager.WakeLock wakeLock = null;
    private BroadcastReceiver globalReceiver = null;
    /**
     * Holds only the delayed lost-network check, kept apart from serviceHandler so that clearing
     * one queue does not cancel the other.
     */
    private Handler networkCheckHandler = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Class.cast returns null only for a null context and throws ClassCastException if the
        // application object is not an AppContext.
        ctx = AppContext.class.cast(getApplicationContext());
        if (ctx == null)
        {
            stopSelf();
            return;
        }
        //load the app configuration
        DataHolder.getInstance().readAppConfiguration(ctx);

        // The configuration is read first because the wake lock timeout below is derived from
        // getHeartBeatPeriod on the same DataHolder.
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PolymexService:WakelockTag");
            // The heartbeat period is in minutes and acquire takes milliseconds, so the lock is held
            // for at most one heartbeat period unless released in onDestroy.
            wakeLock.acquire(DataHolder.getInstance().getHeartBeatPeriod() * 60 * 1000L);
        }
        // serviceHandler must exist before onStartCommand, whose first call posts the initial send
        // through it; doing this setup here keeps it to once per instance, matching the cleanup in
        // onDestroy.
        initHandler();
        initSystemStatusReceiver();
        isServiceStarted = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        if (!isServiceStarted) {
            isServiceStarted = true;
            createNotificationChannels();
            //START FOREGROUND SERVICE AS IT MUST
            startForegroundService();
            //START TO SEND IMMEDIATE AFTER INITIALIZATION
            triggerImmediateSend();
        }
        // shouldSendData is true for a null intent, which a START_STICKY restart can deliver, and
        // for any intent without the initial flag. On the first start this second trigger only
        // replaces the post queued just above, because triggerImmediateSend clears the queue
        // first.
        if (shouldSendData(intent))
            triggerImmediateSend();
        // START_STICKY asks the system to recreate the service after it is killed, possibly
        // calling onStartCommand again with a null intent.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that exception is ignored so the remaining cleanup still runs.
        try
        {
            if (globalReceiver != null)
                unregisterReceiver(globalReceiver);
        }
        catch (IllegalArgumentException ignored){}
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity != null && networkCallback != null)
            connectivity.unregisterNetworkCallback(networkCallback);
        // Removing all callbacks cancels both a queued immediate send and the delayed heartbeat or
        // retry send.
        if (serviceHandler != null)
            serviceHandler.removeCallbacksAndMessages(null);
        if (networkCheckHandler != null)
            networkCheckHandler.removeCallbacksAndMessages(null);
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        // isHeld is checked because the timed acquire in onCreate may already have run out, and
        // releasing a lock that is not held throws.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    private void initHandler(){
        serviceHandler = new Handler();
    }

    /**
     * Registers for NFC adapter state, location mode and clock change broadcasts, plus a network
     * callback for cellular or Wi-Fi networks; each relevant change is stored through
     * createNewSystemEvent.
     */
    private void initSystemStatusReceiver()
    {
        globalReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent == null || intent.getAction() == null)
                    return;
                switch (intent.getAction()) //Check what action was performed
                {
                    case NfcAdapter.ACTION_ADAPTER_STATE_CHANGED:
                        // A missing extra counts as NfcAdapter.STATE_OFF, so it is reported like NFC
                        // being switched off.
                        int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                        if (state == NfcAdapter.STATE_OFF)
                            createNewSystemEvent(SystemEvent.TYPE_NO_NFC);
                        break;

                    case LocationManager.MODE_CHANGED_ACTION: //Use location manager MODE CHANGED ACTION action
                        // The event is recorded only when the GPS provider is off after the mode
                        // change, so switching location on records nothing.
                        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                            createNewSystemEvent(SystemEvent.TYPE_NO_GPS);
                        break;
                    // ACTION_TIME_CHANGED is sent when the wall clock is set, so each such change
                    // is recorded.
                    case Intent.ACTION_TIME_CHANGED:
                        createNewSystemEvent(SystemEvent.TYPE_SYSTEM_CLOCK_CHANGE);
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(globalReceiver, filter);

        // The callback covers networks with either transport, while getNetworkState later also
        // accepts ethernet and Bluetooth.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        // Created on the thread running onCreate, so the delayed lost-network check runs on that
        // thread's looper rather than on the callback thread.
        networkCheckHandler = new Handler();
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            connectivity.registerNetworkCallback(request, networkCallback = new ConnectivityManager.NetworkCallback()
            {
                @Override
                public void onAvailable(Network network)
                {
                    super.onAvailable(network);
                    //stop inactivity callbacks
                    networkCheckHandler.removeCallbacksAndMessages(null);
                    //immediate send collected data
                    triggerImmediateSend();
                }
                @Override
                public void onLost(Network network)
                {
                    super.onLost(network);
                    //stop any afterwards callbacks
                    networkCheckHandler.removeCallbacksAndMessages(null);
                    // Waits NETWORK_LOST_TIMEOUT (10 s) before checking, so a switch from Wi-Fi to
                    // mobile within that time records nothing; an onAvailable in between cancels
                    // the check outright.
                    networkCheckHandler.postDelayed(() ->
                    {
                        if (!getNetworkState()) //Network has lost
                           createNewSystemEvent(SystemEvent.TYPE_NO_CONNECTION);
                    }, NETWORK_LOST_TIMEOUT);
                }
            });
        }
    }

    /**
     * Returns true only if an active network exists, has known capabilities, and uses cellular,
     * ethernet, Wi-Fi or Bluetooth transport; each missing piece counts as no network.
     */
    private boolean getNetworkState()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        Network network = cm.getActiveNetwork();
        if (network == null)
            return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(network);
        if (nc == null)
            return false;

        return (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }


    /********************************COLLECT DATA FROM DIFFERENT EVENTS*************************************/
    private void createNewSystemEvent(String type)
    {
        // Stores by reading the whole list, appending and writing it back, so the event stays
        // stored until a positive server reply clears it.
        SystemEvent event = new SystemEvent();
        event.data.type = type;
        // When isNotEmpty rejects the event, nothing is stored, sent or broadcast.
        if (event.isNotEmpty())
        {
            event.data.timestamp = TimeHelper.getCurrentTimeStampSeconds();
            //GET CURRENT LIST
            List<SystemEvent> list = ctx.getAllServiceChangeEvents();
            //ADD TO LIST
            list.add(event);
            //STORE BACK TO THE PREFS
            ctx.storeAllServiceChangeEvent(list);
            //SEND IMMEDIATE
            triggerImmediateSend();

            //NOTIFY UI
            Intent bufferUpdate = new Intent(HomeActivity.INTENT_SERVICE_DATA_UPDATE_BUFFER);
            // Tells the home screen that the stored buffer changed.
            LocalBroadcastManager.getInstance(this).sendBroadcast(bufferUpdate);
        }
    }

    /********************************SEND DATA FUNCTIONALITY*************************************/
    private synchronized void triggerImmediateSend()
    {
        // Clearing first also cancels any delayed heartbeat or retry send, so an immediate send
        // replaces it instead of adding a second run; the run itself queues the next delayed send
        // again.
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.post(this);
    }

    /**
     * delay is in milliseconds, as computed by scheduleNextAlarm.
     */
    private synchronized void triggerDelayedSend(int delay)
    {
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.postDelayed(this, delay); //delay in ms
    }


    @Override
    public void run() {sendCollectedDataToServer();}


    /**
     * Reschedules before looking at the payload, so the periodic cycle keeps going even when there
     * is nothing to send; the server reply is handled in the callbacks below.
     */
    private synchronized void sendCollectedDataToServer()
    {
        String jsonData = prepareJsonString(ctx);
        //IN ANY CASE START NEW ALARM TO SEND DATA LATER
        scheduleNextAlarm(false);
        // An empty payload occurs when nothing is stored and the heartbeat period is zero or
        // negative.
        if (StringUtils.isEmpty(jsonData))
            return;
        //PREPARE AND EXECUTE THE TASK
        SendDataTask networkTask = new SendDataTask(new AsyncCallback<String>()
        {
            @Override
            public void onFailure(AppException e)
            {
                Messenger.showErr(ctx, e);
                // The one-minute retry replaces the heartbeat-period send queued before the task
                // started, and the stored events are kept for that retry.
                scheduleNextAlarm(true);
            }
            @Override
            public void onSuccess(String response)
            {
                Gson gson = new Gson();
                PositiveResponeModel res = null;
                try
                {
                    //TRY TO 'PARSE'  JSON IN THE POSITIVE MODEL
                    Type type = new TypeToken<PositiveResponeModel>(){}.getType();
                    res = gson.fromJson(response, type);
                }
                catch (Exception e)
                {
                    // On a parse error the records are kept, and only the heartbeat-period send
                    // queued earlier remains.
                    Toast toast = Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP  | Gravity.CENTER_HORIZONTAL,0,0);
                    toast.show();
                    return;
                }
                //IF THE POSITIVE MODEL HAS RESULT
                if (res != null && res.result != null)
                {
                    //CLEAR THE ALL RECORDS AS SUCCESS SENT TO SERVER
                    clearAllRecords(ctx);
                    //SHOW MESSAGES FROM SERVER IF ANY
                    if (res.result.message != null)
                        showServerMessage(res.result.message);
                    //IF THERE IS A NEED TO GET THE NEW CONFIGURATION
                    if (res.result.new_config)
                        getConfiguration();
                }
                else //NEGATIVE RESPONSE MODEL
                {
                    // A reply without a result is read as an error object. Its message is shown
                    // only when every level down to error.data.message is present, and the stored
                    // records stay for the next send.
                    Type type = new TypeToken<NegativeResponseModel>(){}.getType();
                    NegativeResponseModel negativeResponseModel = gson.fromJson(response, type);
                    if (negativeResponseModel != null && negativeResponseModel.error != null && negativeResponseModel.error.data != null && negativeResponseModel.error.data.message != null)
                    {
                        Toast toast = Toast.makeText(ctx, negativeResponseModel.error.data.message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP  | Gravity.CENTER_HORIZONTAL,0,0);
                        toast.show();
                    }
                }
            }
            @Override
            public AppContext getContext() {return ctx;}
        });
        // The payload is passed to the task as its single argument, and the callbacks above
        // receive its outcome.
        networkTask.execute(jsonData);
    }


    /**
     * Builds a heartbeat request when all four stored lists are empty, and otherwise an event
     * request with every stored event in the order NFC, button, message confirmation, system. For
     * example, with Wi-Fi active and GPS on, the heartbeat event gets wifi 1, mobile 0 and gps 1.
     */
    private String prepareJsonString(AppContext ctx)
    {
        List<NfcEvent> all_nfc_events = ctx.getNFCTagRecords();
        List<ButtonEvent> all_button_events = ctx.getAllButtonEvents();
        List<MsgConfirmEvent> all_msgconfirm_events = ctx.getAllMessageConfirmEvents();
        List<SystemEvent> all_servicechange_events = ctx.getAllServiceChangeEvents();

        JsonRPCHelper json = new JsonRPCHelper(ctx);
        // When nothing is stored, a zero or negative heartbeat period returns an empty string,
        // which makes sendCollectedDataToServer skip the network task.
        if (all_nfc_events.isEmpty() && all_button_events.isEmpty() && all_msgconfirm_events.isEmpty() && all_servicechange_events.isEmpty())
        {
            //get system state and build the service heartbeat event
            if (DataHolder.getInstance().getHeartBeatPeriod() <= 0)
                return "";
            HeartBeatEvent event = new HeartBeatEvent();
            event.data.timestamp = TimeHelper.getCurrentTimeStampSeconds();
            NetworkCapabilities capabilities = getNetworkCapabilities();
            // Both flags stay 0 when there is no active network or its capabilities are unknown.
            int isWiFi = 0, isMobile = 0;
            if (capabilities != null)
            {
                isWiFi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : 0;
                isMobile = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 0;
            }

            event.data.wifi = isWiFi;
            event.data.mobile = isMobile;
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // gps is left unset when no LocationManager is available, and nfc is left unset on
            // devices without an NFC adapter.
            if (lm != null)
                event.data.gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0;
            if(NfcAdapter.getDefaultAdapter(this) != null){
                event.data.nfc = NfcAdapter.getDefaultAdapter(this).isEnabled() ? 1 : 0;
            }
            // The heartbeat path sets method, data and the heartbeat flag explicitly, while the
            // event path below relies on what JsonRPCHelper was constructed with.
            json.setMethod("heartbeat");
            json.setHeartBeatData(event);
            json.setIsHeartBeatService(true);
            json.setSubevents(null);

        }
        else //TRUE services data
        {
            //nfc events
            for(NfcEvent ev: all_nfc_events)
                json.addEvent(ev);
            //add button events
            for(ButtonEvent ev: all_button_events)
                json.addEvent(ev);
            //add message events
            for(MsgConfirmEvent ev: all_msgconfirm_events)
                json.addEvent(ev);
            //add all service change events
            for(SystemEvent ev: all_servicechange_events)
                json.addEvent(ev);
        }
        return json.toJson();
    }


    /**
     * Returns null when the connectivity service or the active network is missing, which
     * prepareJsonString reads as neither Wi-Fi nor mobile.
     */
    private NetworkCapabilities getNetworkCapabilities()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null)
            return null; //unknown
        Network network = cm.getActiveNetwork();
        if (network == null)
            return null;
        return cm.getNetworkCapabilities(network);
    }

    /**
     * Empties all four stored lists and tells the home screen the data was sent; it is called only
     * after a reply with a non-null result.
     */
    private void clearAllRecords(AppContext ctx)
    {
        ctx.clearNFCTagRecords();
        ctx.clearButtonEvents();
        ctx.clearMessageConfirmEvents();
        ctx.clearAllServiceChangeEvent();
        //NOTIFY DATA SEND
        Intent dataSend = new Intent(HomeActivity.INTENT_SERVICE_DATA_SEND);
        LocalBroadcastManager.getInstance(this).sendBroadcast(dataSend);
    }

    /**
     * A failure shows the error and schedules a send retry in one minute. Success broadcasts
     * NEW_CONFIGURATION_RECEIVED only when StringUtils.isEmpty holds for the result.
     */
    private void getConfiguration()
    {
        GetConfigurationHelper helper = new GetConfigurationHelper();
        helper.getConfiguration(new AsyncCallback<String>()
        {
            @Override
            public void onFailure(AppException e)
            {
                Toast toast = Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP  | Gravity.CENTER_HORIZONTAL,0,0);
                toast.show();
                scheduleNextAlarm(true);
            }
            @Override
            public void onSuccess(String result)
            {
                if (StringUtils.isEmpty(result))
                    sendNewConfigurationReceived();
            }
            @Override
            public AppContext getContext()
            {
                return ctx;
            }
        });
    }

    void sendNewConfigurationReceived() {
        // Sent through LocalBroadcastManager, so the broadcast stays inside this app's process.
        Intent intent = new Intent(HomeActivity.NEW_CONFIGURATION_RECEIVED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /********************************FOREGROUND SERVICE FUNCTIONALITY*************************************/
    void createNotificationChannels() {
        // Notification channels exist only from Android O, and NotificationCompat ignores the
        // channel id on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel fsChannel = new NotificationChannel(FOREGROUND_SERVICE_CHANNEL_ID, TAG, NotificationManager.IMPORTANCE_LOW);
            // Replaces the TAG name given to the constructor, so the channel settings show
            // iChecker; low importance and no sound keep the ongoing notification quiet.
            fsChannel.setName("iChecker");
            fsChannel.setSound(null, null);
            if (mNotificationManager == null)
                return;
            mNotificationManager.createNotificationChannel(fsChannel);
        }
    }


    /**
     * From Android O a service started in the foreground must call startForeground shortly after
     * starting, and onStartCommand calls this on its first run. Id 101 identifies the ongoing
     * notification, which opens HomeActivity when tapped.
     */
    void startForegroundService()
    {
        //create fixed notification for the foreground service
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, FOREGROUND_SERVICE_CHANNEL_ID);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_welvomex_logo);
        Notification notification = builder.build();
        startForeground(101, notification);
    }


    /******************************** MESSAGES FROM SERVER SECTION*************************************/
    void showServerMessage(List<PositiveResponeModel.Message> msg_list)
    {
        // Messages are stored before MessageActivity starts, and FLAG_ACTIVITY_NEW_TASK is
        // required because the activity is started from a service rather than from an activity.
        for (PositiveResponeModel.Message msg: msg_list)
            ctx.storeServerMessage(msg);
        Intent msg_intent = new Intent(ctx, MessageActivity.class);
        msg_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(msg_intent);

    }


    /**
     * Records the run time in seconds, then queues the next handler send after the heartbeat
     * period, or after REPEAT_MESSAGE_TIME minutes on error, and sets an exact alarm
     * START_SERVICE_PERIOD ms ahead. With a heartbeat period of 5 the timeout is 5 * 60 * 1000 =
     * 300000 ms; an error gives 60000 ms.
     */
    void scheduleNextAlarm(boolean is_error) {
        //SCHEDULE THE SENDING
        int heart_beat_p = DataHolder.getInstance().getHeartBeatPeriod();
        //REMEMBER WHEN THE SERVICE LAST RAN
        ctx.setLastServiceTimeStamp(TimeHelper.getCurrentTimeStampSeconds());
        //DEFINE THE TIMEOUT FOR THE TIMER FROM THE CONFIGURATION
        int timeout = (is_error ? REPEAT_MESSAGE_TIME : heart_beat_p) * 60 * 1000;
        // Only a zero heartbeat period without error reaches this return, and then neither the
        // alarm nor the handler send is set, leaving sends to events and network changes.
        if (timeout == 0) return; //heart beat off
        AlarmManager amgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (amgr == null)//something wrong with timer
            return;
        Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
        intent.setAction(AlarmBroadcastReceiver.ACTION_START_PERIODIC_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // each new alarm replaces the previous one instead of adding another.
        PendingIntent pintent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes do not move the alarm,
        // and setExactAndAllowWhileIdle lets it fire during Doze.
        amgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + START_SERVICE_PERIOD, pintent);
        triggerDelayedSend(timeout);
    }

    /**
     * Returns true unless the intent carries SERVICE_START_INITIAL set to true and the gap between
     * now and the last stored run timestamp, both in seconds, is at most heartbeatperiod * 60 *
     * 1000. For a period of 5 that bound is 300000, so a run recorded 120 seconds earlier gives
     * false.
     */
    private boolean shouldSendData(Intent intent) {
        boolean result = true;
        if (intent != null && intent.getBooleanExtra(SERVICE_START_INITIAL, false))
        {
            int heartbeatperiod = DataHolder.getInstance().getHeartBeatPeriod();
            int last_sent_tstamp = ctx.getLastServiceTimeStamp();
            long cur_tstamp = TimeHelper.getCurrentTimeStampSeconds();
            if ((cur_tstamp - last_sent_tstamp) <= (heartbeatperiod * 60 * 1000))
                result = false;
        }
        return result;
    }
}
