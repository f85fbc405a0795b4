/*
 * Acts as the Android Application object and as the app's single store for persistent state, kept
 * in two private SharedPreferences files: a main file for device identity, queued events and
 * server messages, and a configuration file for the app configuration, the initialized flag and
 * allowed domains. Lists and objects are saved as Gson JSON strings. Each store call overwrites
 * its key and commits synchronously. Each read falls back to an empty list or a new object when
 * the key is missing or does not parse, so callers rarely see null. Queued event lists follow a
 * read, store, clear cycle, with clear removing the key. On start the saved configuration is
 * loaded into the DataHolder singleton.
 */
package com.welvomex.ichecker;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvomex.ichecker.backend.model.ApplicationCfg;
import com.welvomex.ichecker.backend.model.PositiveResponeModel;
import com.welvomex.ichecker.backend.utils.StringUtils;
import com.welvomex.ichecker.frontend.events.ButtonEvent;
import com.welvomex.ichecker.frontend.events.GpsEvent;
import com.welvomex.ichecker.frontend.events.MsgConfirmEvent;
import com.welvomex.ichecker.frontend.events.NfcEvent;
import com.welvomex.ichecker.frontend.events.SystemEvent;
import com.welvomex.ichecker.helper.TimeHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AppContext extends Application {
    private static final String TAG = "AppContext";

    /**
     * Only this app can read the preference files.
     */
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    //MAIN sharedPreferences
    private static final String PREF_NAME = "com.ichecker.common.pres";
    //Configuration shared preferences
    private static final String CONFIG_PREF_NAME = "com.ichecker.app_cfg.pres";

    //[*_pref] VARIABLE NAMES
    public static final String KEY_IS_SERVICE_STARTED = "smart_guard_is_service_started";
    /**
     * Keys for KEY_IS_APP_INITIALIZED, KEY_MAIN_APP_CONFIGURATION and KEY_ALLOWED_DOMAINS live in
     * the configuration file through getConfigPrefs; every other key here lives in the main file
     * through getPrefs, so reading a key from the wrong file yields its default.
     */
    public static final String KEY_PHONE_NUMBER = "smart_guard_phone_number";
    public static final String KEY_NFC_TAG_DETECTIONS = "smart_guard_nfc_tag_detections";
    public static final String KEY_LOCATION_EVENTS = "smart_guard_location_events";
    public static final String KEY_PHONE_IMEI = "smart_guard_phone_imei";
    public static final String KEY_BUTTON_EVENTS = "smart_guard_button_events";
    public static final String KEY_PHONE_UNIQUE_ID = "smart_guard_phone_unique_id";
    public static final String KEY_MAIN_APP_CONFIGURATION = "smart_guard_main_app_configuration";
    public static final String KEY_SERVER_MESSAGE = "smart_guard_server_message";
    public static final String KEY_LAST_SERVER_MESSAGE = "smart_guard_last_server_message";
    public static final String KEY_SERVER_MESSAGE_EVENTS = "smart_guard_server_message_events";
    public static final String KEY_IS_APP_INITIALIZED = "smart_guard_is_app_initialized";
    public static final String KEY_SERVICE_CHANGE_EVENTS = "ichecker_service_change_events";
    public static final String KEY_LAST_SERVICE_TIME_STAMP = "ichecker_last_service_time_stamp";
    public static final String KEY_ALLOWED_DOMAINS = "ichecker_allowed_domains";


    /**
     * Runs before any activity or service starts, so the in-memory configuration in DataHolder is
     * filled before its getters are used; they dereference it without a null check.
     */
    public void onCreate() {
        super.onCreate();
        DataHolder.getInstance().readAppConfiguration(this);
    }

    /**
     * Both files are opened on each call rather than cached; the framework returns the same
     * instance per file name, so repeated calls stay cheap.
     */
    public SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    }

    public SharedPreferences getConfigPrefs() {
        return getSharedPreferences(CONFIG_PREF_NAME, PRIVATE_MODE);
    }

    public void setIsServiceStarted(boolean isServiceStarted) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(KEY_IS_SERVICE_STARTED, isServiceStarted);
        editor.commit();
    }

    public boolean getIsServiceStarted() {
        // Defaults to true, so on a fresh install the service counts as started until
        // setIsServiceStarted(false) is stored.
        return getPrefs().getBoolean(KEY_IS_SERVICE_STARTED, true);
    }

    //region NFC EVENTS

    public List<NfcEvent> getNFCTagRecords() {
        // A missing key reads as an empty string, which Gson turns into null, and malformed JSON
        // throws and is swallowed; both cases reach the fallback below.
        List<NfcEvent> records = null;
        String json = getPrefs().getString(KEY_NFC_TAG_DETECTIONS, "");
        Gson gson = new Gson();
        Type type = new TypeToken<List<NfcEvent>>() {
        }.getType();
        try {
            records = gson.fromJson(json, type);
        } catch (Exception ignored) {
        }

        // Returns a new mutable list, so callers may add to it and pass it back to
        // storeNFCTagRecords.
        return records != null ? records : new ArrayList<>();
    }

    public void storeNFCTagRecords(List<NfcEvent> records) {
        SharedPreferences.Editor editor = getPrefs().edit();
        Gson gson = new Gson();
        String json = gson.toJson(records);
        editor.putString(KEY_NFC_TAG_DETECTIONS, json);
        editor.commit();
    }

    public void clearNFCTagRecords() {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Storing null for a key in a SharedPreferences editor removes that key, so the next
        // getNFCTagRecords returns an empty list.
        editor.putString(KEY_NFC_TAG_DETECTIONS, null);
        editor.commit();
    }
    //endregion

    //region LOCATION EVENTS

    public List<GpsEvent> getAllGPSEvents() {
        List<GpsEvent> events = null;
        String json = getPrefs().getString(KEY_LOCATION_EVENTS, "");
        Gson gson = new Gson();
        Type type = new TypeToken<List<GpsEvent>>() {
        }.getType();
        try {
            events = gson.fromJson(json, type);
        } catch (Exception ignored) {
        }
        return events != null ? events : new ArrayList<>();
    }

    public void storeGPSEvents(List<GpsEvent> events) {
        SharedPreferences.Editor editor = getPrefs().edit();
        Gson gson = new Gson();
        String json = gson.toJson(events);
        editor.putString(KEY_LOCATION_EVENTS, json);
        editor.commit();
    }

    public void clearGPSEvents() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_LOCATION_EVENTS, null);
        editor.commit();
    }
    //endregion

    //region BUTTON EVENTS
    public List<ButtonEvent> getAllButtonEvents() {
        List<ButtonEvent> events = null;
        String json = getPrefs().getString(KEY_BUTTON_EVENTS, "");
        // Skips parsing when nothing is stored, going straight to the empty-list fallback.
        if (StringUtils.isNotEmpty(json)) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<ButtonEvent>>() {
            }.getType();
            try {
                events = gson.fromJson(json, type);
            } catch (Exception ignored) {
            }
        }
        return events != null ? events : new ArrayList<>();
    }

    public void storeButtonEvents(List<ButtonEvent> events) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Only fields marked with Gson's Expose annotation are written; the reader uses a plain
        // Gson, so fields left out here come back with their Java defaults after a round trip.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(events);
        editor.putString(KEY_BUTTON_EVENTS, json);
        editor.commit();
    }

    public void clearButtonEvents() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_BUTTON_EVENTS, null);
        editor.commit();
    }
    //endregion

    //region PHONE NUMBER

    public void storePhoneIMEI(String imei) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_PHONE_IMEI, imei);
        editor.commit();
    }

    public String getPhoneIMEI() {
        return getPrefs().getString(KEY_PHONE_IMEI, "");
    }

    public String getUniqueId() {
        String uniqueID = getPrefs().getString(KEY_PHONE_UNIQUE_ID, "");
        // The ID is made once and then persisted, so every later call returns the same value until
        // app data is cleared.
        if (uniqueID.equals("")) {
            UUID uuid = UUID.randomUUID();
            //random UID With TimeStamp
            String phoneId = uuid.toString().concat(TimeHelper.getCurrentTimeStamp());
            // A random UUID has 36 characters with 4 dashes; after concatenating the timestamp and
            // removing every dash, including any inside the timestamp, the UUID part leaves 32 hex
            // characters followed by the timestamp digits.
            uniqueID = phoneId.replace("-", "");
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(KEY_PHONE_UNIQUE_ID, uniqueID);
            editor.commit();
        }
        return uniqueID;
    }

    public void storePhoneNumber(String phone) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_PHONE_NUMBER, phone);
        editor.commit();
    }

    public String getPhoneNumber() {
        return getPrefs().getString(KEY_PHONE_NUMBER, "");
    }
    //endregion

    //region APPLICATION CONFIGURATION

    public void setIsAppInitialized(boolean isInitialized) {
        SharedPreferences.Editor editor = getConfigPrefs().edit();
        editor.putBoolean(KEY_IS_APP_INITIALIZED, isInitialized);
        editor.commit();
    }

    public boolean getIsAppInitialized() {
        // Defaults to false, so a fresh install counts as not initialized until
        // setIsAppInitialized(true) is stored.
        return getConfigPrefs().getBoolean(KEY_IS_APP_INITIALIZED, false);
    }

    public void storeAppConfiguration(ApplicationCfg mainAppConfiguration) {
        SharedPreferences.Editor editor = getConfigPrefs().edit();
        Gson gson = new Gson();
        String json = gson.toJson(mainAppConfiguration);
        editor.putString(KEY_MAIN_APP_CONFIGURATION, json);
        editor.commit();
    }

    public ApplicationCfg getAppConfiguration() {
        ApplicationCfg appConfiguration = null;
        String json = getConfigPrefs().getString(KEY_MAIN_APP_CONFIGURATION, "");
        Gson gson = new Gson();
        Type type = new TypeToken<ApplicationCfg>() {
        }.getType();
        try {
            appConfiguration = gson.fromJson(json, type);
        } catch (Exception ignored) {
        }

        // Never returns null; with nothing stored, callers get a new ApplicationCfg with its
        // default field values.
        return appConfiguration != null ? appConfiguration : new ApplicationCfg();
    }
    //endregion

    //region MESSAGES TO THE USER
    public void storeServerMessage(PositiveResponeModel.Message message) {
        // Read, append and write back: each call adds one entry to the stored list, and a
        // duplicate message is appended again rather than merged.
        List<PositiveResponeModel.Message> lastUserMessages = this.getServerMessages();
        lastUserMessages.add(message);

        SharedPreferences.Editor editor = getPrefs().edit();
        Gson gson = new Gson();
        String serverMessageJson = gson.toJson(lastUserMessages, new TypeToken<List<PositiveResponeModel.Message>>() {
        }.getType());
        editor.putString(KEY_SERVER_MESSAGE, serverMessageJson);
        editor.commit();
    }

    public List<PositiveResponeModel.Message> getServerMessages() {
        List<PositiveResponeModel.Message> userMessages = null;
        String json = getPrefs().getString(KEY_SERVER_MESSAGE, "");
        Gson gson = new Gson();
        Type type = new TypeToken<List<PositiveResponeModel.Message>>() {
        }.getType();
        try {
            userMessages = gson.fromJson(json, type);
        } catch (Exception ignored) {
        }
        return userMessages != null ? userMessages : new ArrayList<PositiveResponeModel.Message>();
    }

    public void storeLastServerMessage(PositiveResponeModel.Message serverMessage) {
        SharedPreferences.Editor editor = getPrefs().edit();
        Gson gson = new Gson();
        String serverMessageJson = gson.toJson(serverMessage, new TypeToken<PositiveResponeModel.Message>() {
        }.getType());

        editor.putString(KEY_LAST_SERVER_MESSAGE, serverMessageJson);
        editor.commit();
    }

    public PositiveResponeModel.Message getLastServerMessages() {
        PositiveResponeModel.Message userMessage = null;
        String json = getPrefs().getString(KEY_LAST_SERVER_MESSAGE, "");
        Gson gson = new Gson();
        Type type = new TypeToken<PositiveResponeModel.Message>() {
        }.getType();
        try {
            userMessage = gson.fromJson(json, type);
        } catch (Exception ignored) {
        }

        // Unlike the list readers, this returns null when nothing is stored or the JSON does not
        // parse, so callers must check for null.
        return userMessage;
    }

    public List<MsgConfirmEvent> getAllMessageConfirmEvents() {
        List<MsgConfirmEvent> messageConfirmEvents = null;
        String json = getPrefs().getString(KEY_SERVER_MESSAGE_EVENTS, "");
        Gson gson = new Gson();
        Type type = new TypeToken<List<MsgConfirmEvent>>() {
        }.getType();
        try {
            messageConfirmEvents = gson.fromJson(json, type);
        } catch (Exception ignored) {
        }

        return messageConfirmEvents != null ? messageConfirmEvents : new ArrayList<>();
    }

    public void clearMessageConfirmEvents() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_SERVER_MESSAGE_EVENTS, null);
        editor.commit();
    }

    public void storeAllMessageConfirmEvent(MsgConfirmEvent confirmEvent) {
        // Appends to the stored list; clearMessageConfirmEvents empties it again.
        List<MsgConfirmEvent> events = getAllMessageConfirmEvents();
        events.add(confirmEvent);

        SharedPreferences.Editor editor = getPrefs().edit();
        Gson gson = new Gson();
        String confirmEventsJSON = gson.toJson(events, new TypeToken<List<PositiveResponeModel.Message>>() {
        }.getType());

        editor.putString(KEY_SERVER_MESSAGE_EVENTS, confirmEventsJSON);
        editor.commit();
    }


    public void removeServerMessage(int index) {
        List<PositiveResponeModel.Message> userMessages = getServerMessages();
        SharedPreferences.Editor editor = getPrefs().edit();
        // With no stored messages the key is removed and no index is used.
        if (userMessages.size() == 0) {
            editor.putString(KEY_SERVER_MESSAGE, null);
        } else {
            // The index must be between 0 and size minus 1 of the stored list; any other value
            // makes List.remove throw IndexOutOfBoundsException, and nothing is written.
            userMessages.remove(index);
            Gson gson = new Gson();
            String jsonMessages = gson.toJson(userMessages, new TypeToken<List<PositiveResponeModel.Message>>() {
            }.getType());
            editor.putString(KEY_SERVER_MESSAGE, jsonMessages);
            editor.commit();
        }
        editor.commit();
    }
    //endregion

    //region SERVICE CHANGE EVENT
    public List<SystemEvent> getAllServiceChangeEvents() {
        List<SystemEvent> serviceChangeEvents = null;
        String json = getPrefs().getString(KEY_SERVICE_CHANGE_EVENTS, "");
        Gson gson = new Gson();
        Type type = new TypeToken<List<SystemEvent>>() {
        }.getType();
        try {
            serviceChangeEvents = gson.fromJson(json, type);
        } catch (Exception ignored) {
        }

        return serviceChangeEvents != null ? serviceChangeEvents : new ArrayList<>();
    }

    public void storeAllServiceChangeEvent(List<SystemEvent> confirmEvent) {
        SharedPreferences.Editor editor = getPrefs().edit();

        Gson gson = new Gson();
        String confirmEventsJSON = gson.toJson(confirmEvent, new TypeToken<List<SystemEvent>>() {
        }.getType());

        editor.putString(KEY_SERVICE_CHANGE_EVENTS, confirmEventsJSON);
        editor.commit();
    }

    public void clearAllServiceChangeEvent() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_SERVICE_CHANGE_EVENTS, null);
        editor.commit();
    }
    //endregion

    //region ALLOWED_DOMAINS
    public String[][] getAppAllowedDomains() {
        String[][] allowedDomains = null;
        String json = getConfigPrefs().getString(KEY_ALLOWED_DOMAINS, "");
        Gson gson = new Gson();
        Type type = new TypeToken<String[][]>() {
        }.getType();
        try {
            allowedDomains = gson.fromJson(json, type);
        } catch (Exception ignored) {
            // A parse failure yields a zero-length array, matching the missing-key case handled in
            // the return below.
            allowedDomains = new String[0][];
        }
        return allowedDomains != null ? allowedDomains : new String[0][];
    }

    public void storeAppAllowedDomains(String[][] allowedDomains) {
        SharedPreferences.Editor editor = getConfigPrefs().edit();
        Gson gson = new Gson();
        String json = gson.toJson(allowedDomains, new TypeToken<String[][]>() {
        }.getType());

        editor.putString(KEY_ALLOWED_DOMAINS, json);
        editor.commit();
    }
    //endregion

    public void setLastServiceTimeStamp(int lastServiceTimeStamp) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(KEY_LAST_SERVICE_TIME_STAMP, lastServiceTimeStamp);
        editor.commit();
    }

    public int getLastServiceTimeStamp() {
        // Defaults to 0 when no timestamp has been stored.
        return getPrefs().getInt(KEY_LAST_SERVICE_TIME_STAMP, 0);
    }

}
