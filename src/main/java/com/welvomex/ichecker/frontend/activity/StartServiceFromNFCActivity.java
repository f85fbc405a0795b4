/*
 * Handles a tag-discovered intent. It reads the tag from the intent's EXTRA_TAG, turns its id into
 * hex and its technologies into a label string, then takes one of two paths. When DataHolder holds
 * a pressed button, the id and label go by local broadcast to a waiting NfcService. Otherwise a
 * standalone NfcEvent is added to the app context's stored NFC tag records and SendDataService is
 * started to send it. If the first NFC configuration asks for GPS, that storing waits for a
 * location from GPSDataProvider. Completed paths close the screen two seconds later, and with no
 * NFC setting at all it toasts and finishes at once.
 */
package com.welvomex.ichecker.frontend.activity;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvomex.ichecker.DataHolder;
import com.welvomex.ichecker.R;
import com.welvomex.ichecker.backend.model.NfcCfgModel;
import com.welvomex.ichecker.backend.utils.StringUtils;
import com.welvomex.ichecker.frontend.data_services.NfcService;
import com.welvomex.ichecker.frontend.events.NfcEvent;
import com.welvomex.ichecker.frontend.provider.GPSDataProvider;
import com.welvomex.ichecker.helper.TimeHelper;
import com.welvomex.ichecker.service.SendDataService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartServiceFromNFCActivity extends BaseActivity {

    private static final String TAG = "NfcActivity";

    /**
     * Built in resolveNfcData before getLocation runs, because the location callback fills in
     * coordinates on this same object and then queues it.
     */
    private NfcEvent nfcRecord;
    /**
     * Gets text only on the no-GPS path, where it shows the failure message.
     */
    private TextView nfcData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_nfc_tag_detected_activity);
        initAppBar(R.string.app_name);
        setBackgroundColor(DataHolder.getInstance().getAppBackgroundColor());
        hideSettingsButton();

        final List<NfcCfgModel> nfc = DataHolder.getInstance().getNfcCfg();
        // The pressed button's nfc config value, or -1 when there is no pressed button or it has
        // no config; -1 together with no NFC configuration ends the activity.
        final int nfcStatus = (DataHolder.getInstance().getPressedButton() != null && DataHolder.getInstance().getPressedButton().getConfig() != null) ? DataHolder.getInstance().getPressedButton().getConfig().nfc : -1;

        if (nfcStatus == -1 && (nfc == null || nfc.isEmpty())) {
            Toast.makeText(this, StringUtils.getResourceString(this, R.string.nfc_not_configured), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Only the first NFC configuration entry is used; a button's tag needs none.
            resolveNfcData(nfc == null || nfc.isEmpty() ? new NfcCfgModel() : nfc.get(0));
        }
    }

    private void resolveNfcData(final NfcCfgModel cfg) {

        nfcData = findViewById(R.id.tb_tag_id);

        // Without the NFC tag extra the method returns before scheduling a finish, so the screen
        // stays until the user leaves it.
        final Tag nfcTag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if(nfcTag == null){
            return;
        }

        // The uid is the id bytes in lowercase hex, and the type is a comma-joined tech label such
        // as "NfcA,Mifare Classic,1024".
        final String uid = getTagId(nfcTag);
        final String type = getTagType(nfcTag);
        final String data = "";

        // An empty uid, as from a tag with a zero-length id, skips both the broadcast and the
        // stored record.
        if(StringUtils.isNotEmpty(uid)) {

            // A pressed button means NfcService is waiting for this action. NfcService's type and
            // data keys are the same string, so the receiver reads this value as both type and
            // data.
            if(DataHolder.getInstance().getPressedButton() != null) {
                final Intent localIntent = new Intent(NfcService.NFC_TAG_DETECTED);
                localIntent.putExtra(NfcService.NFC_TAG_DETECTED_UID_EXTRA, uid);
                localIntent.putExtra(NfcService.NFC_TAG_DETECTED_TYPE_EXTRA, type);

                // Only receivers registered through LocalBroadcastManager in this process, such as
                // NfcService's, get this intent.
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                scheduleActivityFinish();

            } else {

                nfcRecord = new NfcEvent();

                // The timestamp is in seconds, as TimeHelper returns it.
                nfcRecord.data.timestamp = TimeHelper.getCurrentTimeStampSeconds();
                nfcRecord.data.uid = uid;
                nfcRecord.data.type = type;

                if (StringUtils.isNotEmpty(data)) {
                    nfcRecord.data.data = data;
                }

                // Without GPS the record is stored at once; with GPS, storing moves into
                // getLocation's callback.
                if(!cfg.gps){
                    queueNfcEventRecord(nfcRecord);
                    // The record is stored before the service starts, so the stored list already
                    // holds it when SendDataService runs.
                    triggerSendDataService();
                    scheduleActivityFinish();
                } else {
                    getLocation();
                }
            }
        }
    }

    private void getLocation(){

        final GPSDataProvider provider = new GPSDataProvider(this);

        // A false return takes the failure path below; on true nothing more happens until the
        // callback, and a null location there neither stores the record nor finishes.
        final boolean continueWithActivity = provider.getCurrentLocation(location -> {
            if(location != null){
                nfcRecord.data.lat = location.getLatitude();
                nfcRecord.data.lng = location.getLongitude();
                // The fix time in milliseconds becomes whole seconds, so 5000123 ms gives 5000.
                nfcRecord.data.gps_since = (int) (location.getTime() / 1000);
                queueNfcEventRecord(nfcRecord);
                triggerSendDataService();
                scheduleActivityFinish();
            }
        });

        if(!continueWithActivity){
            Toast.makeText(this, StringUtils.getResourceString(this, R.string.btn_data_not_collected_no_gps), Toast.LENGTH_LONG).show();
            nfcData.setText(R.string.btn_data_not_collected_no_gps);
            setBackgroundColor("#FF0000");
            scheduleActivityFinish();
        }
    }

    private void queueNfcEventRecord(NfcEvent event){
        // Read, append and write back the whole list; null means nothing is stored yet, so a new
        // list is started.
        List<NfcEvent> eventList = getAppContext().getNFCTagRecords();

        if(eventList == null){
            eventList = new ArrayList<>();
        }

        eventList.add(event);
        getAppContext().storeNFCTagRecords(eventList);
    }

    private void triggerSendDataService(){
        final Intent serviceIntent = new Intent(getApplicationContext(), SendDataService.class);
        // Marks this start of SendDataService as coming from an NFC tag.
        serviceIntent.putExtra(SendDataService.SERVICE_NFC_TAG_DETECTED, true);
        startService(serviceIntent);
    }

    /**
     * Walks the tech list in the tag's own order and appends a label and a comma for each
     * recognised technology; Ndef and NdefFormatable add nothing. For NfcA, MifareClassic and
     * NdefFormatable on a 1 KB Classic tag the result is "NfcA,Mifare Classic,1024".
     */
    private String getTagType(final Tag tag) {

        StringBuilder sb = new StringBuilder();
        // Holds the Mifare variant name and stays "Unknown" when getType matches none of the
        // cases.
        String type = "Unknown";

        String[] techList = tag.getTechList();
        for (String tech : techList) {

            if (tech.equals(MifareClassic.class.getName())) {
                MifareClassic mifareTag = MifareClassic.get(tag);
                switch (mifareTag.getType()) {
                    case MifareClassic.TYPE_CLASSIC:
                        type = "Classic";
                        break;
                    case MifareClassic.TYPE_PLUS:
                        type = "Plus";
                        break;
                    case MifareClassic.TYPE_PRO:
                        type = "Pro";
                        break;
                }
                sb.append("Mifare ");
                sb.append(type);
                sb.append(",");
                // The Classic tag's memory size in bytes, for example 1024.
                sb.append(mifareTag.getSize());
                sb.append(",");

            } else if (tech.equals(MifareUltralight.class.getName())) {
                MifareUltralight mifareUlTag = MifareUltralight.get(tag);
                switch (mifareUlTag.getType()) {
                    case MifareUltralight.TYPE_ULTRALIGHT:
                        type = "Ultralight";
                        break;
                    case MifareUltralight.TYPE_ULTRALIGHT_C:
                        type = "Ultralight C";
                        break;
                }

                sb.append("Mifare ");
                sb.append(type);
                sb.append(",");

            } else if (tech.equals(IsoDep.class.getName())) {

                sb.append("IsoDep");
                sb.append(",");

            } else if (tech.equals(Ndef.class.getName())) {

                Ndef ndefTag = Ndef.get(tag);

            } else if (tech.equals(NdefFormatable.class.getName())) {

                NdefFormatable ndefFormatableTag = NdefFormatable.get(tag);

            } else if (tech.equals(NfcA.class.getName())) {

                sb.append("NfcA");
                sb.append(",");

            } else if (tech.equals(NfcB.class.getName())) {

                sb.append("NfcB");
                sb.append(",");

            } else if (tech.equals(NfcF.class.getName())) {

                sb.append("NfcF");
                sb.append(",");

            } else if (tech.equals(NfcV.class.getName())) {

                sb.append("NfcV");
                sb.append(",");
            }
        }
        // Removes the trailing comma that each label is written with.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    private void scheduleActivityFinish() {
        // The Handler runs on the calling thread's Looper, and the 2000 ms delay keeps the result
        // on screen before the activity closes.
        new Handler().postDelayed(this::finish, 2000);
    }

    /**
     * A null tag gives "", which resolveNfcData treats as having no id.
     */
    private String getTagId(final Tag tag) {
        if (tag == null) {
            return "";
        } else {
            byte[] tagId = tag.getId();
            return toHex(tagId);
        }
    }

    /**
     * Joins the text of every well-known Text record in the tag's cached NDEF message, and returns
     * "" for a tag that does not support NDEF.
     */
    private String getTagData(final Tag tag) {

        if (tag == null) {
            return "";
        } else {
            final StringBuilder sb = new StringBuilder();
            final Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                final NdefMessage ndefMessage = ndef.getCachedNdefMessage();
                final NdefRecord[] records = ndefMessage.getRecords();

                for (NdefRecord ndefRecord : records) {
                    if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                        try {
                            sb.append(readText(ndefRecord));
                        } catch (UnsupportedEncodingException e) {
                            // A record with an unsupported encoding is skipped with a toast, and
                            // later records are still appended.
                            Toast.makeText(this, StringUtils.getResourceString(this, R.string.nfc_unsupported_encoding), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                return "";
            }
            return sb.toString();
        }
    }

    private String readText(NdefRecord record) throws UnsupportedEncodingException {
        byte[] payload = record.getPayload();
        // In the status byte, bit 7 picks UTF-16 over UTF-8 and the low six bits give the language
        // code length, so the text starts after the code. Payload 0x02 'e' 'n' 'H' 'i' is UTF-8
        // with length 2, and it reads 5 - 2 - 1 = 2 bytes from offset 3, giving "Hi".
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
        int languageCodeLength = payload[0] & 63;
        return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
    }

    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The mask stops negative bytes from sign-extending, and the padding keeps every byte
            // at two digits, so {0x04, (byte) 0xA3} becomes "04a3".
            int b = bytes[i] & 0xff;
            if (b < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
        }
        return sb.toString();
    }
}
