/*
 * Holds the app configuration in memory as a lazily created process-wide singleton.
 * readAppConfiguration copies it from AppContext, and the getters read fields from that copy. The
 * setters change only the copy until storeCurrentAppConfiguration writes it back. Both store
 * methods re-read after writing, so memory matches what is stored. The pressed button event is
 * kept only in memory and is never persisted.
 */
package com.welvomex.ichecker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.welvomex.ichecker.backend.model.ApplicationCfg;
import com.welvomex.ichecker.backend.model.BtnCfgModel;
import com.welvomex.ichecker.backend.model.NfcCfgModel;
import com.welvomex.ichecker.frontend.events.ButtonEvent;

import java.util.List;
import java.util.Map;

public class DataHolder {
    private ApplicationCfg configuration;
    private ButtonEvent pressedButtonEvent = null;

    public ButtonEvent getPressedButton() {
        return pressedButtonEvent;
    }

    public void setPressedButton(ButtonEvent buttonEvent) {
        this.pressedButtonEvent = buttonEvent;
    }

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe without locks.
     */
    private static class SingletonHelper {
        private static final DataHolder INSTANCE = new DataHolder();
    }

    public static DataHolder getInstance() {
        return DataHolder.SingletonHelper.INSTANCE;
    }

    public void storeAppConfiguration(AppContext context, ApplicationCfg applicationCfg) {
        context.storeAppConfiguration(applicationCfg);
        // Re-reading after the write replaces the in-memory object with the stored one, so later
        // getters reflect exactly what was saved.
        readAppConfiguration(context);
    }

    public void storeCurrentAppConfiguration(AppContext context) {
        // Persists edits made through setRestDomain or setPhoneNumber; until this runs those edits
        // are lost when the process ends.
        context.storeAppConfiguration(this.configuration);
        readAppConfiguration(context);
    }

    public void readAppConfiguration(AppContext context) {
        this.configuration = context.getAppConfiguration();
    }

    public List<NfcCfgModel> getNfcCfg() {
        // Throws NullPointerException if called before readAppConfiguration; AppContext.onCreate
        // calls it, and getAppConfiguration never returns null.
        return configuration.nfcCfg;
    }

    public List<BtnCfgModel> getButtonsConfiguration() {
        return configuration.buttonsCfg;
    }

    public String getCompanyName() {
        return configuration.companyName;
    }

    public String getAppBackgroundColor() {
        return configuration.backgroundColor;
    }

    public String getRestDomain() {
        return configuration.domain;
    }

    public void setRestDomain(String restDomain) {
        this.configuration.domain = restDomain;
    }

    public String getPhoneNumber() {
        return configuration.phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.configuration.phoneNumber = phoneNumber;
    }

    public String getLogoPath() {
        return configuration.logo;
    }

    public Bitmap getCompanyLogo() {
        // Base64.decode throws IllegalArgumentException on invalid Base64, and BitmapFactory
        // returns null when the bytes are not a decodable image.
        byte[] decodedString = Base64.decode(configuration.logo, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    public String getCompanyAbout() {
        return configuration.companyAbout;
    }

    public int getHeartBeatPeriod() {
        return configuration.heartBeatPeriod;
    }

    public Map<String, String> getAppStrings() {
        return configuration.appStrings;
    }

    private void readCfgIfNeeded(AppContext context) {
        if (this.configuration == null) {
            this.configuration = context.getAppConfiguration();
        }
    }
}
