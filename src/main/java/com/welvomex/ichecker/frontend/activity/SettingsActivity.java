/*
 * Settings screen where the app is initialised with a phone number and a server domain, typed by
 * the user or read from a QR code, before it loads its configuration. The steps run as a chain of
 * async callbacks. getAllowedDomainsAndInitApp fetches and caches the allowed domains when none
 * are cached; initializeApp checks the input through checkPhoneAndDomain and sends the "init"
 * JSON-RPC call. On success getConfiguration fetches the configuration, starts the periodic send
 * service and closes the screen. The init button is disabled while the chain runs and is enabled
 * again on most failure paths.
 */
package com.welvomex.ichecker.frontend.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermissions;
import com.welvomex.ichecker.AppContext;
import com.welvomex.ichecker.DataHolder;
import com.welvomex.ichecker.R;
import com.welvomex.ichecker.backend.model.AllowedDomainsModel;
import com.welvomex.ichecker.backend.model.AppException;
import com.welvomex.ichecker.backend.model.BarcodeDataModel;
import com.welvomex.ichecker.backend.model.ConfigurationBarcodeModel;
import com.welvomex.ichecker.backend.model.NegativeResponseModel;
import com.welvomex.ichecker.backend.model.PositiveResponeModel;
import com.welvomex.ichecker.backend.restclient.WelvomexApiClient;
import com.welvomex.ichecker.backend.utils.StringUtils;
import com.welvomex.ichecker.frontend.data_services.BarcodeService;
import com.welvomex.ichecker.frontend.data_services.DataServiceResultListener;
import com.welvomex.ichecker.frontend.task.AsyncCallback;
import com.welvomex.ichecker.frontend.task.GetAllowedDomainsTask;
import com.welvomex.ichecker.frontend.task.SendDataTask;
import com.welvomex.ichecker.frontend.utils.Messenger;
import com.welvomex.ichecker.helper.GetConfigurationHelper;
import com.welvomex.ichecker.helper.JsonRPCHelper;
import com.welvomex.ichecker.service.SendDataService;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    /**
     * Column indices into each row of the allowed-domains table returned by getAppAllowedDomains.
     */
    private static final int ARR_DOMAIN = 0;
    private static final int ARR_PROTOCOL = 1;
    private static final int ARR_ID = 2;

    EditText etPhoneNumber, etRestDomain;
    Button btnInitApp;
    Button bGetConfig;

    SendDataTask initAppTask;
    BarcodeService readBarcodeService;
    /**
     * Checked in onCreate through PermissionManager; both listener callbacks are empty, so the
     * screen carries on whether the permissions are granted or denied.
     */
    private final String[] REQUIRED_PERMISSIONS = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initAppBar(R.string.app_name);
        setBackgroundColor(DataHolder.getInstance().getAppBackgroundColor());
        hideSettingsButton();
        hideLastMessageButton();

        requestPermissions();
        initQRCodeButton();

        etPhoneNumber = findViewById(R.id.et_phone_number);
        etRestDomain = findViewById(R.id.et_domain);
        bGetConfig = findViewById(R.id.btn_get_config);

        bGetConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getConfiguration();
            }
        });

        btnInitApp = findViewById(R.id.btn_initialize);

        btnInitApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelvomexApiClient.destroy();
                // Disabling the button blocks repeated taps while the async chain runs.
                btnInitApp.setEnabled(false);
                getAllowedDomainsAndInitApp(true);
            }
        });

        // An uninitialised app has its send service stopped and shows the editable phone and
        // domain fields with the init button. An initialised app without a company name only shows
        // the configuration button, so the configuration can be fetched again.
        if (!getAppContext().getIsAppInitialized()) {
            stopSendDataService(this);
            etPhoneNumber.setVisibility(View.VISIBLE);
            etPhoneNumber.setActivated(true);
            etPhoneNumber.setEnabled(true);
            etRestDomain.setVisibility(View.VISIBLE);
            etRestDomain.setActivated(true);
            etRestDomain.setEnabled(true);
            btnInitApp.setVisibility(View.VISIBLE);
            bGetConfig.setVisibility(View.INVISIBLE);
        } else if (StringUtils.isEmpty(getAppContext().getAppConfiguration().companyName)) {
            bGetConfig.setVisibility(View.VISIBLE);
        }

        // On every start the allowed-domain cache is filled without initialising, so
        // evaluateDomain has a table to check typed domains against.
        getAllowedDomainsAndInitApp(false);
    }

    private void initQRCodeButton() {
        ImageButton btnQrCode = findViewById(R.id.btn_config_with_qr);
        btnQrCode.setOnClickListener(view -> {
            readBarcodeService = new BarcodeService(SettingsActivity.this, -1);
            readBarcodeService.setServiceListener(new DataServiceResultListener() {
                @Override
                public void onStartDataCollection() {
                }

                @Override
                public void onDataCollected(Object obj) {
                    // Only the first scanned barcode is used. Its text is read as a JSON
                    // ConfigurationBarcodeModel, and a scan that fails to parse leaves
                    // barcodeModel null and is ignored.
                    List<BarcodeDataModel> data = (List<BarcodeDataModel>) obj;
                    if (data == null)
                        return;

                    if (data.isEmpty())
                        return;

                    Gson gson = new Gson();
                    Type objectType = new TypeToken<ConfigurationBarcodeModel>() {
                    }.getType();
                    ConfigurationBarcodeModel barcodeModel = null;
                    try {
                        barcodeModel = gson.fromJson(data.get(0).barcode_data, objectType);
                    } catch (Exception ignored) {
                    }

                    if (barcodeModel != null) {
                        // The scanned values fill the fields, then the same path as the init
                        // button runs, because checkPhoneAndDomain reads these fields.
                        etPhoneNumber.setText(barcodeModel.phone);
                        etRestDomain.setText(barcodeModel.domain);
                        WelvomexApiClient.destroy();
                        btnInitApp.setEnabled(false);
                        getAllowedDomainsAndInitApp(true);
                    }
                }

                @Override
                public void onServiceRejected() {

                }
            });

            readBarcodeService.collectData();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (readBarcodeService != null) {
            // Passes the result on, so the barcode service receives the result of the scan it
            // started.
            readBarcodeService.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void requestPermissions(){
        List<String> permissions = Arrays.asList(REQUIRED_PERMISSIONS);
        PermissionManager permissionManager = PermissionManager.getInstance(this);
        permissionManager.checkPermissions(permissions, new PermissionManager.PermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(DeniedPermissions deniedPermissions) {
            }
        });

    }

    /**
     * Allowed domains are fetched only when none are cached; initApp decides whether
     * initialisation follows. A failed fetch, or a reply that can't be read, enables the init
     * button again; an empty reply counts as no allowed domains.
     */
    final void getAllowedDomainsAndInitApp(boolean initApp) {

        final AppContext ctx = getAppContext();

        if (ctx.getAppAllowedDomains().length == 0) {

            GetAllowedDomainsTask task = new GetAllowedDomainsTask(new AsyncCallback<String>() {
                @Override
                public AppContext getContext() {
                    return null;
                }

                @Override
                public void onSuccess(String obj) {
                    // A null reply stores nothing and re-enables the button so the user can try
                    // again.
                    if (obj == null) {
                        btnInitApp.setEnabled(true);
                        return;
                    }

                    Gson gson = new Gson();
                    Type objectType = new TypeToken<AllowedDomainsModel>() {
                    }.getType();
                    AllowedDomainsModel resp = null;
                    try {
                        resp = gson.fromJson(obj, objectType);
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                        btnInitApp.setEnabled(true);
                        return;
                    }

                    ctx.storeAppAllowedDomains(resp == null ? null : resp.result);

                    if (initApp) {
                        initializeApp();
                    }
                }

                @Override
                public void onFailure(AppException e) {
                    Messenger.showErr(ctx, e);
                    btnInitApp.setEnabled(true);
                }
            });
            task.execute();
        } else {
            // When domains are already cached there is no fetch, and initialisation starts right
            // away if it was requested.
            if (initApp) initializeApp();
        }
    }

    private void initializeApp() {
        // Input that fails validation goes to the else branch, which re-enables the button and
        // shows a centred error toast without sending anything.
        if (checkPhoneAndDomain()) {
            AsyncCallback<String> resultCallback = new AsyncCallback<String>() {
                @Override
                public AppContext getContext() {
                    return null;
                }

                @Override
                public void onSuccess(String obj) {
                    // The button is re-enabled as soon as any reply arrives, before the reply is
                    // parsed.
                    btnInitApp.setEnabled(true);
                    Gson gson = new Gson();
                    Type objectType = new TypeToken<PositiveResponeModel>() {
                    }.getType();
                    PositiveResponeModel resp = null;
                    try {
                        resp = gson.fromJson(obj, objectType);
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(SettingsActivity.this, e.getMessage(), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                        return;
                    }

                    // A response without a result is parsed again as an error response, and its
                    // message is shown. An empty reply, or one without an error, can't be read.
                    if(resp == null || resp.result == null)
                    {
                        Type errorType = new TypeToken<NegativeResponseModel>() {}.getType();

                        NegativeResponseModel err = gson.fromJson(obj, errorType);
                        String message = err != null && err.error != null && err.error.data != null
                                ? err.error.data.message : getString(R.string.err_unreadable_reply);

                        Toast toast = Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    }
                    else
                    {
                        Toast.makeText(SettingsActivity.this, "App initialized", Toast.LENGTH_LONG).show();
                        // On success the initialised flag is set, the current configuration is
                        // stored through DataHolder, the input views are hidden, and the
                        // configuration is fetched at once.
                        getAppContext().setIsAppInitialized(true);
                        DataHolder.getInstance().storeCurrentAppConfiguration(getAppContext());
                        etPhoneNumber.setVisibility(View.INVISIBLE);
                        etRestDomain.setVisibility(View.INVISIBLE);
                        btnInitApp.setVisibility(View.INVISIBLE);
                        bGetConfig.setVisibility(View.INVISIBLE);
                        getConfiguration();
                    }
                }

                @Override
                public void onFailure(AppException e) {
                    Messenger.showErr(SettingsActivity.this, e);
                    btnInitApp.setEnabled(true);
                }
            };

            initAppTask = new SendDataTask(resultCallback);

            // The request is built from the app context with method "init", no subevents and the
            // phone number as typed, then serialised to JSON for SendDataTask.
            JsonRPCHelper helper = new JsonRPCHelper(getAppContext());
            helper.setMethod("init");
            helper.setSubevents(null);
            helper.setPhoneNumber(etPhoneNumber.getText().toString());

            initAppTask.execute(helper.toJson());
        } else {
            btnInitApp.setEnabled(true);
            Toast toast = Toast.makeText(this, R.string.err_phone_domain, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 20);
            toast.show();
        }
    }

    private void getConfiguration() {
        if (checkPhoneAndDomain()) {
            final Activity ctx = this;
            AsyncCallback<String> resultCallback = new AsyncCallback<String>() {
                @Override
                public AppContext getContext() {
                    return getAppContext();
                }

                @Override
                public void onSuccess(String obj) {
                    // The callback treats an empty string as success; any other text is shown as
                    // an error, and the configuration button is shown again for a retry.
                    if (!"".equals(obj)) {
                        Toast toast = Toast.makeText(ctx, obj, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                        bGetConfig.setVisibility(View.VISIBLE);
                    } else {

                        // The periodic send service starts only after the configuration has
                        // loaded; the company name and logo are then set up before the screen
                        // closes.
                        startSendDataService(ctx, SendDataService.SERVICE_PERIODIC_START);

                        initCompanyName();
                        initCompanyLogo();
                        ctx.finish();
                    }
                }

                @Override
                public void onFailure(AppException e) {
                    Messenger.showErr(ctx, e);
                    bGetConfig.setVisibility(View.VISIBLE);
                    btnInitApp.setEnabled(true);
                }
            };

            GetConfigurationHelper helper = new GetConfigurationHelper();
            helper.getConfiguration(resultCallback);
        } else {
            // Here a failed validation only re-enables the init button and shows no message.
            btnInitApp.setEnabled(true);
        }
    }

    private boolean checkPhoneAndDomain() {
        String phoneNumber = etPhoneNumber.getText().toString();
        String resDomain = evaluateDomain(etRestDomain.getText().toString());

        // Stored values are reloaded into DataHolder first. If a phone number and a domain are
        // both stored, the typed fields are not checked and the result is true.
        DataHolder.getInstance().readAppConfiguration(getAppContext());

        if (!StringUtils.isEmpty(DataHolder.getInstance().getPhoneNumber()) && !StringUtils.isEmpty(DataHolder.getInstance().getRestDomain())) {
            return true;
        }

        // An empty phone number, a number that Patterns.PHONE rejects, or a domain that
        // evaluateDomain maps to "" all give false, and nothing is stored.
        if (StringUtils.isEmpty(phoneNumber) || StringUtils.isEmpty(resDomain) || !Patterns.PHONE.matcher(phoneNumber).matches()) {
            return false;
        }

        // DataHolder keeps the domain in its resolved form, for example a protocol and host built
        // from an id, not the raw text typed by the user.
        DataHolder.getInstance().setPhoneNumber(phoneNumber);
        DataHolder.getInstance().setRestDomain(resDomain);
        return true;
    }

    // accepts either the id of an allowed domain or a URL with an allowed host and protocol
    private String evaluateDomain(String res) {
        // The value -1 marks input that isn't a number. Input that is exactly "-1" parses, skips
        // the URL attempt, and falls to the empty-string result.
        int id = -1;
        URL url = null;

        try {
            // Input that isn't an integer is tried as a URL; a malformed URL is only printed and
            // leaves url null.
            id = Integer.parseInt(res);
        } catch (Exception e) {
            try {
                url = new URL(res);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }

        String[][] arr = getAppContext().getAppAllowedDomains();

        if (-1 != id) {
            for (String[] strings : arr) {
                if (res.equals(strings[ARR_ID])) {
                    return strings[ARR_PROTOCOL] + "://" + strings[ARR_DOMAIN];
                }
            }
        } else if (url == null) {
            return "";
        } else {
            for (String[] strings : arr) {
                String d = url.getHost();
                String p = url.getProtocol();
                if (d.equals(strings[ARR_DOMAIN]) && p.equals(strings[ARR_PROTOCOL])) {
                    return res;
                }
            }
        }

        // An unmatched id or URL gives "", which checkPhoneAndDomain treats as a missing domain.
        return "";
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-down exit animation applies to every finish, including the one after the
        // configuration has loaded.
        overridePendingTransition(R.anim.static_animation, R.anim.slide_down);
    }

    private void startSendDataService(Context ctx, String key){
        // The started flag is set before the service is launched; from API 26 it starts as a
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

    /**
     * Clears the started flag, mirroring startSendDataService.
     */
    private void stopSendDataService(Context ctx){
        getAppContext().setIsServiceStarted(false);
        Intent i = new Intent(ctx, SendDataService.class);
        ctx.stopService(i);
    }
}
