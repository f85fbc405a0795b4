/*
 * Home screen that shows the configured action buttons and counts the events waiting to be sent.
 * It runs one data-collection flow per long press. Local broadcasts refresh the buttons or the
 * pending count, and NFC foreground dispatch hands discovered tags to StartServiceFromNFCActivity.
 * A long press builds a ButtonEvent from the data services the button enables, sorted by priority,
 * and parks it in DataHolder as the single in-flight press. Its listener stores the finished event
 * and starts SendDataService. missingServices must be filled in onCreate before any press, and
 * camService/barcodeService are kept only so onActivityResult can forward results to the active
 * flow.
 */
package com.welvomex.ichecker.frontend.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welvomex.ichecker.AppContext;
import com.welvomex.ichecker.DataHolder;
import com.welvomex.ichecker.R;
import com.welvomex.ichecker.backend.model.BtnCfgModel;
import com.welvomex.ichecker.backend.utils.StringUtils;
import com.welvomex.ichecker.frontend.data_services.BarcodeService;
import com.welvomex.ichecker.frontend.data_services.CameraService;
import com.welvomex.ichecker.frontend.data_services.DataService;
import com.welvomex.ichecker.frontend.data_services.GpsService;
import com.welvomex.ichecker.frontend.data_services.NfcService;
import com.welvomex.ichecker.frontend.data_services.NotesService;
import com.welvomex.ichecker.frontend.data_services.ServiceEventListener;
import com.welvomex.ichecker.frontend.events.ButtonEvent;
import com.welvomex.ichecker.frontend.events.GpsEvent;
import com.welvomex.ichecker.frontend.events.MsgConfirmEvent;
import com.welvomex.ichecker.frontend.events.NfcEvent;
import com.welvomex.ichecker.frontend.events.SystemEvent;
import com.welvomex.ichecker.service.SendDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the shared long-click and touch listener for every custom button that showButtons
 * makes visible, reading each button's BtnCfgModel from the view tag.
 */
public class HomeActivity extends BaseActivity implements View.OnLongClickListener, View.OnTouchListener {
    /**
     * The three action strings below are registered in initLocalBroadCastReceiver; NEW_CONFIG
     * triggers a full UI refresh while the other two only recount the buffer.
     */
    public static final String INTENT_SERVICE_DATA_SEND = "com.welvomex.ichecker.DATA_SEND";
    public static final String INTENT_SERVICE_DATA_UPDATE_BUFFER = "com.welvomex.ichecker.UPDATE_BUFFER";
    public static final String NEW_CONFIGURATION_RECEIVED = "com.welvomex.smartguard.NEW_CONFIG";
    /**
     * Indices into hintTexts, so their values must follow that array's order: GPS 0, camera 1, NFC
     * 2.
     */
    public static final int GPS = 0;
    public static final int CAMERA = 1;
    public static final int NFC = 2;
    private static final String TAG = "HomeActivity";
    /**
     * Bit flags OR'd into missingServices; a device without GPS and NFC gives 1 | 4 = 5, and a
     * test such as (5 & MSERV_CAMERA) is then 0.
     */
    private static final int MSERV_GPS = 1 << 0;
    private static final int MSERV_CAMERA = 1 << 1;
    private static final int MSERV_NFC = 1 << 2;
    /**
     * Button slots in layout order; a BtnCfgModel with number n is drawn in slot n - 1, so number
     * 1 uses custom_button1 and 11 slots exist.
     */
    private final int[] customButtons = {
            R.id.custom_button1,
            R.id.custom_button2,
            R.id.custom_button3,
            R.id.custom_button4,
            R.id.custom_button5,
            R.id.custom_button6,
            R.id.custom_button7,
            R.id.custom_button8,
            R.id.custom_button9,
            R.id.custom_button10,
            R.id.custom_button11
    };
    private final int[] hintTexts = new int[]{
            R.string.hint_gps,
            R.string.hint_camera,
            R.string.hint_nfc};
    /**
     * Runs on broadcasts sent through the LocalBroadcastManager registered in onCreate and removed
     * in onDestroy.
     */
    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (intent.getAction() == null) {
                return;
            }

            // A new configuration redraws buttons, name, logo and background, then stops a spinner
            // left running by a swipe refresh.
            if (intent.getAction().equals(NEW_CONFIGURATION_RECEIVED)) {
                showButtons();
                initCompanyName();
                initCompanyLogo();
                setBackgroundColor(DataHolder.getInstance().getAppBackgroundColor());
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } else if (intent.getAction().equals(INTENT_SERVICE_DATA_SEND) ||
                       intent.getAction().equals(INTENT_SERVICE_DATA_UPDATE_BUFFER)) {
                updateBufferCount();
            }
        }
    };
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Context ctx;
    private AppContext appCtx;
    private LocalBroadcastManager bManager;
    /**
     * Bitmask of absent hardware features, computed once in collectMissingServices and read by
     * getButtonServices to reject buttons the device cannot serve.
     */
    private int missingServices;
    private TextView hintText = null;
    private NfcAdapter adapter;
    /**
     * Kept only while a press is in progress so onActivityResult can forward results;
     * cleanPressedButtonData resets both to null.
     */
    private CameraService camService;
    private BarcodeService barcodeService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_home_activity);
        ctx = this;
        appCtx = getAppContext();
        initAppBar(R.string.app_name);
        initHardwareInformationIcons();
        initSwipeLayout();
        initLocalBroadCastReceiver();
        initHintText();
        collectMissingServices();
        setBackgroundColor(DataHolder.getInstance().getAppBackgroundColor());
        // adapter stays null on devices without an NFC manager, and every later NFC call checks
        // for that.
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        if (manager != null) {
            adapter = manager.getDefaultAdapter();
        }

        // The send service is started only after the app has been initialized; otherwise onResume
        // sends the user to settings first.
        if (getAppContext().getIsAppInitialized()) {
            startSendDataService(ctx, SendDataService.SERVICE_START_INITIAL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setBackgroundColor(DataHolder.getInstance().getAppBackgroundColor());
        showButtons();
        initCompanyName();
        initCompanyLogo();
        updateBufferCount();
        // Foreground dispatch is enabled on every resume and disabled in onPause, so tags reach
        // this activity only while it is in front.
        enableForegroundDispatch();
        // An uninitialized app or a configuration without a company name opens SettingsActivity
        // over this screen.
        if (!getAppContext().getIsAppInitialized() ||
                StringUtils.isEmpty(getAppContext().getAppConfiguration().companyName)) {
            startActivity(new Intent(ctx, SettingsActivity.class));
            overridePendingTransition(R.anim.slide_up, R.anim.static_animation);
        }

        // Any pending server message opens MessageActivity on top of the home screen.
        if (!getAppContext().getServerMessages().isEmpty()) {
            startActivity(new Intent(this, MessageActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.disableForegroundDispatch(this);
        }
    }

    private void enableForegroundDispatch() {
        if (adapter == null) {
            return;
        }

        // SINGLE_TOP makes a scanned tag arrive at this existing instance through onNewIntent
        // instead of creating a new activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        IntentFilter[] filters = new IntentFilter[]{filter};
        // Each inner array is one alternative, so a tag exposing any one of NfcF, NfcA, NfcB or
        // NfcV is dispatched here.
        String[][] techList = new String[][]{new String[]{NfcF.class.getName()}, new String[]{NfcA.class.getName()}, new String[]{NfcB.class.getName()}, new String[]{NfcV.class.getName()}};
        adapter.enableForegroundDispatch(this, pendingIntent, filters, techList);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New intents that carry no tag are ignored.
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (tag == null) {
            return;
        }

        Intent requestIntent = new Intent(ctx, StartServiceFromNFCActivity.class);
        // All extras are copied, including the Tag parcel, so the receiving activity reads the tag
        // exactly as it was delivered here.
        requestIntent.putExtras(intent);
        startActivity(requestIntent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bManager can be null only if initLocalBroadCastReceiver returned early, in which case
        // nothing was registered.
        if (bManager != null) {
            bManager.unregisterReceiver(bReceiver);
        }

        // Clears the global pressed button so a later activity instance is not blocked by the wait
        // check in onLongClick.
        cleanPressedButtonData();
    }

    private void collectMissingServices() {
        PackageManager pm = getPackageManager();
        final boolean hasCamera     = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        final boolean hasGps        = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        final boolean hasNfc        = pm.hasSystemFeature(PackageManager.FEATURE_NFC);
        // Reset before ORing so that repeated calls never keep stale bits.
        missingServices = 0;
        missingServices |= !hasGps ? MSERV_GPS : 0;
        missingServices |= !hasCamera ? MSERV_CAMERA : 0;
        missingServices |= !hasNfc ? MSERV_NFC : 0;
    }

    /**
     * Sums the sizes of the five buffered event lists and treats a null list as zero; for example,
     * 2 button events plus 3 GPS events display "5".
     */
    private void updateBufferCount() {
        TextView tvBufferCount = findViewById(R.id.tv_buffer_cnt);

        int totalBufferCount = 0;
        List<ButtonEvent> buttonEvents = getAppContext().getAllButtonEvents();
        List<NfcEvent> nfcEvents = getAppContext().getNFCTagRecords();
        List<GpsEvent> gpsEvents = getAppContext().getAllGPSEvents();
        List<MsgConfirmEvent> msgConfirms = getAppContext().getAllMessageConfirmEvents();
        List<SystemEvent> sysEvents = getAppContext().getAllServiceChangeEvents();

        if (buttonEvents != null) {
            totalBufferCount += buttonEvents.size();
        }

        if (nfcEvents != null) {
            totalBufferCount += nfcEvents.size();
        }

        if (gpsEvents != null) {
            totalBufferCount += gpsEvents.size();
        }

        if (msgConfirms != null) {
            totalBufferCount += msgConfirms.size();
        }

        if (sysEvents != null) {
            totalBufferCount += sysEvents.size();
        }
        tvBufferCount.setText(String.valueOf(totalBufferCount));
    }

    private void initLocalBroadCastReceiver() {
        // The receiver is registered for all three actions at once; onDestroy unregisters it.
        bManager = LocalBroadcastManager.getInstance(this);
        if (bManager == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(NEW_CONFIGURATION_RECEIVED);
        filter.addAction(INTENT_SERVICE_DATA_SEND);
        filter.addAction(INTENT_SERVICE_DATA_UPDATE_BUFFER);
        bManager.registerReceiver(bReceiver, filter);
    }

    private void initHintText() {
        hintText = findViewById(R.id.tvHintText);
        // Hidden until setHintText receives a service with a matching hint.
        hintText.setVisibility(View.INVISIBLE);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(hintText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }

    /**
     * Maps the current data service to a hint string; null or any other service type yields an
     * empty string, which hides the hint.
     */
    void setHintText(DataService svc) {
        String strText = "";
        if (svc instanceof NfcService) {
            strText = StringUtils.getResourceString(this, hintTexts[NFC]);
        } else if (svc instanceof GpsService) {
            strText = StringUtils.getResourceString(this, hintTexts[GPS]);
        } else if (svc instanceof CameraService) {
            strText = StringUtils.getResourceString(this, hintTexts[CAMERA]);
        }

        if (StringUtils.isEmpty(strText)) {
            // The infinite pulse from an earlier service is stopped before the view is hidden.
            hintText.clearAnimation();
            hintText.setVisibility(View.INVISIBLE);
            return;
        }

        hintText.setVisibility(View.VISIBLE);
        hintText.clearAnimation();
        hintText.setText(strText);

        // The alpha goes from 0 to 1 in 1000 ms and then reverses forever, so one full fade in and
        // out takes 2 seconds.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        anim.setFillAfter(true);
        anim.setFillBefore(true);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        hintText.startAnimation(anim);
    }

    private void initSwipeLayout() {
        mSwipeRefreshLayout = findViewById(R.id.srGetNewConfiguration);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.material_red_800,
                R.color.material_gray_900,
                R.color.material_blue_900,
                R.color.material_green_900);
        // A pull asks SendDataService for a heartbeat; the spinner stops after 3000 ms, or earlier
        // when a NEW_CONFIG broadcast arrives.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mSwipeRefreshLayout.setRefreshing(true);
            startSendDataService(ctx, SendDataService.SERVICE_HEARTBEAT);

            new Handler().postDelayed(() -> mSwipeRefreshLayout.setRefreshing(false), 3000);
        });
    }

    /**
     * Every slot is hidden first, so slots that are absent from the current configuration stay
     * hidden after a refresh.
     */
    private void showButtons() {
        final List<BtnCfgModel> buttons = DataHolder.getInstance().getButtonsConfiguration();
        final List<View> buttonViews = new ArrayList<>();

        for (int b : customButtons) {
            Button btnItem = findViewById(b);
            if (btnItem != null) {
                btnItem.setVisibility(View.INVISIBLE);
                buttonViews.add(btnItem);
            }
        }

        if (buttons == null) {
            return;
        }

        for (BtnCfgModel b : buttons) {
            // Numbers of 0 or below do not map to a slot and are skipped.
            if (b.number - 1 < 0) {
                continue;
            }

            // Converts the 1-based number to a list index, so number 3 reads buttonViews.get(2).
            Button btn = (Button) buttonViews.get(b.number - 1);
            btn.setVisibility(View.VISIBLE);
            btn.setTypeface(Typeface.createFromAsset(getAssets(), "fa-solid-900.ttf"));

            String iconChar = "";
            String btnLText = "";
            try {
                // icon holds a hexadecimal code point in the asset icon font; "41" parses to 0x41,
                // the char 'A'. If parsing fails, iconChar stays empty and the larger text size is
                // not applied.
                iconChar = Character.toString((char) Integer.parseInt(b.icon, 16));
                btn.setTextSize(22);
            } catch (Exception e) {
                // empty label
            }

            if (StringUtils.isNotEmpty(b.text)) {
                // The newline is added only when both an icon and text exist, which puts the icon
                // above the label.
                if (StringUtils.isNotEmpty(iconChar)) {
                    iconChar += "\n";
                }
                btnLText = b.text;
            }

            SpannableString str = new SpannableString(iconChar + btnLText);
            // The span doubles the icon together with its newline; when iconChar is empty the span
            // covers zero characters.
            str.setSpan(new RelativeSizeSpan(2f), 0, iconChar.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
            btn.setText(str);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Tints the background in the configured color with DARKEN; an unparsable
                    // color throws and leaves the background untinted.
                    btn.getBackground().setColorFilter(new BlendModeColorFilter(Color.parseColor(b.color), BlendMode.DARKEN));
                } else {
                    btn.getBackground().setColorFilter(Color.parseColor(b.color), PorterDuff.Mode.DARKEN);
                }
            } catch (Exception e) {
                // nothing
            }
            // The tag carries the configuration that onLongClick and onTouch read back.
            btn.setTag(b);

            btn.setOnLongClickListener(this);
            btn.setOnTouchListener(this);
        }
    }

    /**
     * The reason string is used as a boolean extra key, so the service learns why it was started.
     * Android O and later need startForegroundService for this call.
     */
    private void startSendDataService(Context context, String reason) {
        getAppContext().setIsServiceStarted(true);
        final Intent intent = new Intent(context, SendDataService.class);
        intent.putExtra(reason, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Store into a list only Services specified in configuration.
     * Sorted by priority from Low to Hi.
     */
    private static class ServiceHolder {
        /**
         * Pairs a service with its priority from the button configuration; getButtonServices sorts
         * ascending, so lower values come earlier in the list handed to ButtonEvent.
         */
        public final DataService serviceObj;
        public final int priority;

        public ServiceHolder(DataService svc, int prio) {
            serviceObj = svc;
            priority = prio;
        }
    }

    /**
     * Returns false on every path, including the one that starts collection.
     */
    @Override
    public boolean onLongClick(View v) {
        BtnCfgModel btn = (BtnCfgModel) v.getTag();
        if (btn == null) {
            return false;
        }

        // Only one press can collect data at a time; a press that has not finished or been cleaned
        // up blocks the others.
        ButtonEvent pb = DataHolder.getInstance().getPressedButton();
        if (pb != null) {
            Toast.makeText(ctx, StringUtils.getResourceString(this, R.string.err_data_collection_wait),
                    Toast.LENGTH_LONG).show();
            return false;
        }

        // The vibration happens before the hardware check, so a press that is then rejected for a
        // missing service still vibrates.
        vibrate();

        pb = new ButtonEvent(btn);
        final List<ServiceHolder> btnServices = getButtonServices(btn);
        // A null list means that one enabled service needs hardware the device lacks; nothing is
        // stored in DataHolder in that case.
        if (btnServices == null) {
            Toast.makeText(ctx, StringUtils.getResourceString(ctx, R.string.btn_missing_service),
                    Toast.LENGTH_LONG).show();
            return false;
        }

        for (ServiceHolder svc : btnServices) {
            pb.addService(svc.serviceObj);
        }

        pb.setServiceEventListener(new ServiceEventListener() {
            @Override
            public void onNextService(DataService svc) {
                setHintText(svc);
            }

            @Override
            public void onEventRejected() {
                Toast.makeText(ctx, StringUtils.getResourceString(ctx, R.string.btn_data_not_collected), Toast.LENGTH_LONG).show();
                cleanPressedButtonData();
            }

            @Override
            public void onEventCompleted() {
                // Reads the event back from DataHolder instead of the captured one; if it has
                // already been cleared, nothing is stored.
                ButtonEvent pb = DataHolder.getInstance().getPressedButton();
                if (pb == null) {
                    return;
                }

                List<ButtonEvent> buttonEvents = getAppContext().getAllButtonEvents();
                // The completed event is appended to the stored list and saved before the buffer
                // count is refreshed and sending starts.
                buttonEvents.add(pb);
                appCtx.storeButtonEvents(buttonEvents);
                cleanPressedButtonData();
                updateBufferCount();
                Toast.makeText(ctx, StringUtils.getResourceString(ctx, R.string.btn_data_collected), Toast.LENGTH_LONG).show();
                startSendDataService(ctx, SendDataService.SERVICE_BUTTON_PRESSED);
            }
        });

        // Set before startDataCollection so that any listener callback fired during collection
        // finds the event in DataHolder.
        DataHolder.getInstance().setPressedButton(pb);
        pb.startDataCollection();

        return false;
    }

    /**
     * A field value of -1 disables a service and any other value is its priority. If any enabled
     * service lacks its hardware, the method returns null. For example, barcode=2, gps=1 and
     * nfc=-1 give [GpsService, BarcodeService].
     */
    private List<ServiceHolder> getButtonServices(final BtnCfgModel btn) {
        final List<ServiceHolder> btnServices = new ArrayList<>();

        if (-1 != btn.barcode) {
            // Barcode scanning and photos both depend on the camera feature flag.
            if ((missingServices & MSERV_CAMERA) != 0) {
                return null;
            }
            barcodeService = new BarcodeService(this, btn.barcode_multi);
            btnServices.add(new ServiceHolder(barcodeService, btn.barcode));
        }

        if (-1 != btn.camera) {
            if ((missingServices & MSERV_CAMERA) != 0) {
                return null;
            }
            camService = new CameraService(this, btn.front_camera);
            btnServices.add(new ServiceHolder(camService, btn.camera));
        }

        if (-1 != btn.nfc) {
            if ((missingServices & MSERV_NFC) != 0) {
                return null;
            }
            btnServices.add(new ServiceHolder(new NfcService(this), btn.nfc));
        }

        if (-1 != btn.gps) {
            if ((missingServices & MSERV_GPS) != 0) {
                return null;
            }
            btnServices.add(new ServiceHolder(new GpsService(this), btn.gps));
        }

        if (-1 != btn.note) {
            // Notes need no hardware, so they are never rejected.
            btnServices.add(new ServiceHolder(new NotesService(this, btn.notes), btn.note));
        }

        // Collections.sort is stable, so equal priorities keep insertion order: barcode, camera,
        // NFC, GPS, then note.
        Collections.sort(btnServices, (ServiceHolder obj1, ServiceHolder obj2) -> Integer.compare(obj1.priority, obj2.priority));

        return btnServices;
    }

    /**
     * Vibrates once for 500 ms, using VibrationEffect where the API supports it.
     */
    private void vibrate() {
        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) {
            return;
        }
        //deprecated in API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
    }

    /**
     * Ends the current press: it releases the DataHolder lock, hides the hint and drops the
     * service references used by onActivityResult.
     */
    private void cleanPressedButtonData() {
        DataHolder.getInstance().setPressedButton(null);
        setHintText(null);
        camService = null;
        barcodeService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are offered to whichever of the camera and barcode services is currently held.
        if (camService != null) {
            camService.onActivityResult(requestCode, resultCode, data);
        }

        if (barcodeService != null) {
            barcodeService.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     * OnTouch implementation for Color filters on button press
     *
     * */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Blacks out the background while a finger is down and restores the configured DARKEN tint
        // on up, cancel or outside. Returning false lets the button's own handling, including
        // long-click detection, continue.
        BtnCfgModel btn = (BtnCfgModel) v.getTag();
        if (btn == null) {
            return false;
        }

        try {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    v.getBackground().setColorFilter(new BlendModeColorFilter(Color.BLACK, BlendMode.SRC_ATOP));
                } else {
                    v.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                }
            } else if (MotionEvent.ACTION_UP == ev.getAction() ||
                    MotionEvent.ACTION_CANCEL == ev.getAction() ||
                    MotionEvent.ACTION_OUTSIDE == ev.getAction()) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        v.getBackground().setColorFilter(new BlendModeColorFilter(Color.parseColor(btn.color), BlendMode.DARKEN));
                    } else {
                        v.getBackground().setColorFilter(Color.parseColor(btn.color), PorterDuff.Mode.DARKEN);
                    }
                } catch (Exception e) {
                    // nothing;
                }
                // performClick runs once per release, after the tint has been restored.
                v.performClick();
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }
}
