/*
 * Base screen for the app's activities: builds a custom app bar with company name, logo and
 * buttons to the About and message screens, tints the window with a runtime color, and can show
 * status icons for internet, GPS location and NFC. A broadcast receiver for NFC and location mode
 * changes and a network callback keep the icons current. Both are registered in
 * initHardwareInformationIcons and removed in onDestroy. Subclasses call initAppBar before
 * setBackgroundColor so the bar is tinted as well.
 */
package com.welvomex.ichecker.frontend.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.welvomex.ichecker.AppContext;
import com.welvomex.ichecker.DataHolder;
import com.welvomex.ichecker.R;
import com.welvomex.ichecker.backend.utils.StringUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * Null until initAppBar runs, and stays null if the theme gives no support action bar; every
     * user checks for that.
     */
    ActionBar actionbar;

    /**
     * The receiver and callback stay null unless initHardwareInformationIcons ran, so onDestroy
     * unregisters only what was registered.
     */
    private BroadcastReceiver globalReceiver = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private ImageView nfcIcon = null;
    private ImageView locationIcon = null;
    private ImageView internetIcon = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Accepts what Color.parseColor parses, e.g. "#336699" or "#80336699". Blank or unparsable
     * input changes nothing. Otherwise the status bar, window background and action bar are tinted
     * in that order, and any null stops the later steps.
     */
    public void setBackgroundColor(String colorCode) {
        if (StringUtils.isEmpty(colorCode))
            return;
        int color;
        try {
            color = Color.parseColor(colorCode);
        } catch (Exception ex) {
            return;
        }
        if (getWindow() == null)
            return;
        getWindow().setStatusBarColor(color);
        if (getWindow().getDecorView() == null)
            return;
        getWindow().getDecorView().setBackgroundColor(color);

        if (actionbar == null)
            return;

        actionbar.setBackgroundDrawable(new ColorDrawable(color));
    }

    public AppContext getAppContext() {
        // Throws ClassCastException if the application object is not an AppContext.
        return AppContext.class.cast(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver and unregisterNetworkCallback throw IllegalArgumentException for what
        // is not registered; that case is ignored.
        try {
            if(globalReceiver != null)
                unregisterReceiver(globalReceiver);
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if(connectivityManager != null && networkCallback != null)
                connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        catch(IllegalArgumentException ignored) {
        }
    }

    /**
     * Needs a layout with the three icon views, or setVisibility throws NullPointerException. Call
     * it once per activity: the fields hold only the latest receiver and callback, and onDestroy
     * removes only those.
     */
    protected void initHardwareInformationIcons() {
        internetIcon = findViewById(R.id.iv_internet_icon);
        nfcIcon = findViewById(R.id.iv_nfc_icon);
        locationIcon = findViewById(R.id.iv_location_icon);

        // Registered without a Handler, so onReceive runs on the main thread and may touch the
        // icons directly.
        globalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null)
                    return;
                // Any state other than NfcAdapter.STATE_OFF lights the icon, including turning on
                // and turning off.
                if (intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                    int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE,
                            NfcAdapter.STATE_OFF);
                    setIconState(nfcIcon, NfcAdapter.STATE_OFF != state);
                } else if (intent.getAction().equals(LocationManager.MODE_CHANGED_ACTION)) {
                    // GPS provider state is queried again rather than read from the intent, so the
                    // icon tracks GPS alone and not other location providers.
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if(locationManager != null)
                        setIconState(locationIcon, locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(globalReceiver, intentFilter);

        // Listed transports are alternatives, so either a cellular or a Wi-Fi network matches.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        internetIcon.setVisibility(View.VISIBLE);
        // Sets the state at once rather than waiting for a callback.
        setIconState(internetIcon, getNetworkState());
        ConnectivityManager connectivityManager = (ConnectivityManager)  getSystemService(CONNECTIVITY_SERVICE);
        if(connectivityManager != null)
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);

                    runOnUiThread(() -> {
                        // The active network is checked again rather than the one reported. E.g.
                        // losing Wi-Fi while cellular is active fires onLost, but getNetworkState
                        // is still true, so the icon stays lit.
                        if (getNetworkState()) {
                            setIconState(internetIcon, true);
                        }
                    });
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);

                    runOnUiThread(() -> {
                        if (!getNetworkState()) {
                            setIconState(internetIcon, false);
                        }
                    });
                }
            });


        locationIcon.setVisibility(View.VISIBLE);
        // Greyed first, so it reads off when no LocationManager is available.
        setIconState(locationIcon, false);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null)
            setIconState(locationIcon, locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

        nfcIcon.setVisibility(View.VISIBLE);
        setIconState(nfcIcon, false);
        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        if(nfcManager != null) {
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            // A device without an NFC adapter shows the icon as off.
            setIconState(nfcIcon, nfcAdapter != null && nfcAdapter.isEnabled());
        }
    }

    /**
     * True only when an active network exists and uses Wi-Fi, cellular, Bluetooth or Ethernet.
     * Whether that network actually reaches the internet is not tested.
     */
    private boolean getNetworkState() {
        // 1. get the connectivity manager
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(connectivityManager == null)
            return false;

        // 2. get the current active network
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if(activeNetwork == null)
            return false;
        // 3. get the capabilities of the active network
        NetworkCapabilities networkCapabilities = connectivityManager
                .getNetworkCapabilities(activeNetwork);
        if(networkCapabilities == null)
            return false;
        // 4. check the network transports to find the certain one
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    /**
     * MULTIPLY by white keeps the icon's colors, while gray darkens it; a white pixel becomes
     * gray.
     */
    private void setIconState(ImageView icon, boolean isOn) {
        if (isOn)
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        else
            icon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    }

    protected void initAppBar(int title) {
        actionbar = getSupportActionBar();
        if (actionbar != null) {
            // The custom view must be set before refreshAppBarTitle, which looks up the title view
            // inside it.
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setCustomView(R.layout.titlebar_layout);
            refreshAppBarTitle(title);
        }

        // initCompanyName runs after refreshAppBarTitle and writes the same title view, so the bar
        // ends up showing the company name.
        initSettingsButton();
        initLastMessageButton();
        initCompanyName();
        initCompanyLogo();
    }

    protected void hideActionBar() {
        if (actionbar != null)
            actionbar.hide();
    }

    protected void initSettingsButton() {
        if (actionbar == null)
            return;
        BaseActivity baseActivity = this;
        // getCustomView is non-null here only because initAppBar set the custom view earlier.
        ImageButton iBtn = actionbar.getCustomView().findViewById(R.id.action_bar_settings_btn);
        iBtn.setOnClickListener(v -> {
            Intent intent = new Intent(baseActivity, AboutActivity.class);
            startActivity(intent);
            // The slide-up pairs with the slide-down in AboutActivity.finish.
            overridePendingTransition(R.anim.slide_up, R.anim.static_animation);
        });
    }

    protected void initLastMessageButton() {
        if (actionbar == null)
            return;
        ImageButton iBtn = actionbar.getCustomView().findViewById(R.id.action_bar_last_msg_btn);
        iBtn.setOnClickListener(v -> {
            // While no server messages are stored, clicks do nothing.
            if(getAppContext().getLastServerMessages() != null) {
                Intent intent = new Intent(this, MessageActivity.class);
                startActivity(intent);
            }
        });
    }

    protected void refreshAppBarTitle(int title) {
        TextView titleText = findViewById(R.id.action_bar_title);
        // Resolved through getResourceString, so a runtime label overrides the packaged text.
        String title_text = StringUtils.getResourceString(this, title);
        titleText.setTypeface(null, Typeface.NORMAL);
        titleText.setText(title_text);
    }

    protected void hideSettingsButton() {
        View settings = findViewById(R.id.action_bar_settings_btn);
        if (settings == null)
            return;
        // INVISIBLE rather than GONE keeps the button's space in the bar layout.
        settings.setVisibility(View.INVISIBLE);
    }

    protected void hideLastMessageButton() {
        View lastMsg = findViewById(R.id.action_bar_last_msg_btn);
        if (lastMsg == null)
            return;
        lastMsg.setVisibility(View.INVISIBLE);
    }

    protected void initCompanyName() {
        TextView titleText = findViewById(R.id.action_bar_title);
        titleText.setText(DataHolder.getInstance().getCompanyName());
    }

    protected void initCompanyLogo() {
        ImageView company_logo = findViewById(R.id.iv_company_logo);
        Bitmap bitmap = DataHolder.getInstance().getCompanyLogo();
        // A null logo leaves whatever image the layout provides.
        if (bitmap != null)
            company_logo.setImageBitmap(bitmap);
    }
}
