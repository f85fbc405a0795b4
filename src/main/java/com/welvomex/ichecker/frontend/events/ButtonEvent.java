/*
 * Builds a button-press event that runs its attached data services one after another and then
 * serializes what they gathered. addService makes this object each service's result listener.
 * startDataCollection stamps the time and starts the first service. Each onDataCollected stores
 * the result through resolveData and starts the next service. The chain ends with onEventCompleted
 * when the list runs out, or with onEventRejected on a null result. The button config decides
 * which gathered fields getJson writes. The event listener must be set before collection starts,
 * because every path reports through it.
 */
package com.welvomex.ichecker.frontend.events;

import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.welvomex.ichecker.backend.model.BarcodeDataModel;
import com.welvomex.ichecker.backend.model.BtnCfgModel;
import com.welvomex.ichecker.frontend.data_services.BarcodeService;
import com.welvomex.ichecker.frontend.data_services.CameraService;
import com.welvomex.ichecker.frontend.data_services.DataService;
import com.welvomex.ichecker.frontend.data_services.DataServiceResultListener;
import com.welvomex.ichecker.frontend.data_services.GpsService;
import com.welvomex.ichecker.frontend.data_services.NfcService;
import com.welvomex.ichecker.frontend.data_services.NotesService;
import com.welvomex.ichecker.frontend.data_services.ServiceEvent;
import com.welvomex.ichecker.frontend.data_services.ServiceEventListener;
import com.welvomex.ichecker.helper.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class ButtonEvent implements JsonRPCSubEvent, ServiceEvent, DataServiceResultListener {

    @Expose
    public String type = "button";
    @Expose
    private BtnCfgModel config;
    @Expose
    public ButtonData data;
    private ServiceEventListener evListener;
    private List<DataService> dataServices;
    /**
     * Index of the service that is currently collecting. It is never reset here, so a second
     * startDataCollection resumes at this index rather than at the first service.
     */
    private int serviceId = 0;

    public static class ButtonData {
        @Expose
        public int id;
        @Expose
        public Double lat = null;
        @Expose
        public Double lng = null;
        @Expose
        public Integer gps_since = null;
        @Expose
        public String img = null;
        @Expose
        public NfcEvent.NFCData nfc = null;
        @Expose
        public List<BarcodeDataModel> barcode = null;
        @Expose
        public String note = null;
        @Expose
        public long timestamp;
    }
    /**
     * Coordinates and gps_since start at 0 rather than null. If GPS is enabled in the config, the
     * output carries these zeros unless a real location replaces them. The id comes from the
     * button number in the config.
     */
    public ButtonEvent(BtnCfgModel cfg) {
        config = cfg;
        data = new ButtonData();
        data.gps_since = 0;
        data.lat = data.lng = 0.d;
        data.nfc = new NfcEvent.NFCData();
        data.id = config.number;
    }

    public BtnCfgModel getConfig() {
        return config;
    }

    @Override
    public JsonObject getJson() {
        JsonObject jMsg = new JsonObject();
        JsonObject jData = new JsonObject();
        jMsg.addProperty("type", type);

        jData.addProperty("number", data.id);
        // A config value of -1 leaves the matching field out. Any other value includes the field,
        // even if it still holds its default.
        if (-1 != config.gps && data.lat != null && data.lng != null &&
            data.gps_since != null) {
            jData.addProperty("lat", data.lat);
            jData.addProperty("lng", data.lng);
            jData.addProperty("gps_since", data.gps_since);
        }
        if (-1 != config.camera) {
            jData.addProperty("img", data.img);
        }
        if (-1 != config.nfc) {
            JsonObject jNfc = new JsonObject();
            jNfc.addProperty("uid", data.nfc.uid);
            jNfc.addProperty("data", data.nfc.data);
            jData.add("nfc", jNfc);
        }
        if (-1 != config.note) {
            jData.addProperty("note", data.note);
        }
        // Barcodes also need a list, which stays null until a BarcodeService result arrives, so
        // the key is left out until then.
        if (-1 != config.barcode && data.barcode != null) {
            JsonArray jBarcodes = new JsonArray();
            for (BarcodeDataModel bd : data.barcode) {
                JsonObject jBarcode = new JsonObject();
                jBarcode.addProperty("data", bd.barcode_data);
                jBarcode.addProperty("format", bd.barcode_format);
                jBarcodes.add(jBarcode);
            }
            jData.add("barcode", jBarcodes);
        }
        jData.addProperty("timestamp", data.timestamp);
        jMsg.add("data", jData);

        return jMsg;
    }

    @Override
    public void addService(final DataService service) {
        // The list is created on first use. An event with no services keeps it null, and
        // startDataCollection then completes at once.
        if (dataServices == null) dataServices = new ArrayList<>();
        service.setServiceListener(this);
        dataServices.add(service);
    }

    @Override
    public void startDataCollection() {
        data.timestamp = TimeHelper.getCurrentTimeStampSeconds();
        if (dataServices == null) {
            this.evListener.onEventCompleted();
        } else {
            // Only the first service is started here. Each later one is started from
            // onDataCollected once the previous result has arrived.
            DataService ds = dataServices.get(serviceId);
            if (ds != null) {
                ds.collectData();
            }
        }
    }

    @Override
    public void setServiceEventListener(ServiceEventListener listener) {
        this.evListener = listener;
    }

    @Override
    public void onStartDataCollection() {
        // Passes the service at the current serviceId to the listener.
        this.evListener.onNextService(dataServices.get(serviceId));
    }

    @Override
    public void onServiceRejected() {
        evListener.onEventRejected();
    }

    @Override
    public void onDataCollected(Object data) {
        if (data == null) {
            // terminate the data collection here
            evListener.onEventRejected();
        } else {
            // resolve data
            try {
                // check the service type and put the data accordingly
                resolveData(dataServices.get(serviceId), data);
            } catch (Exception e) {
                // just ignore
            }
            // call the next service
            serviceId++;
            // Example: with three services, the third result raises serviceId to 3, which equals
            // the size, so the event completes instead of reading past the end.
            if (dataServices.size() <= serviceId) {
                // event finished
                evListener.onEventCompleted();
            } else {
                dataServices.get(serviceId).collectData();
            }
        }
    }

    /***
     * Resolve all services events here
     * @param obj - the data object
     */
    private void resolveData(DataService serviceType, Object obj) {
        // The service's class chooses the cast. A result of another type throws
        // ClassCastException, which onDataCollected swallows, so the field keeps its previous
        // value. A service that matches no branch stores nothing.
        if (serviceType instanceof NfcService) {
            this.data.nfc.uid = ((NfcEvent.NFCData) obj).uid;
            this.data.nfc.data = ((NfcEvent.NFCData) obj).data;
            this.data.nfc.timestamp = ((NfcEvent.NFCData) obj).timestamp;
        } else if (serviceType instanceof GpsService) {
            Location loc = (Location) obj;
            // Locations from GpsService.dummyProvider are skipped, so the previous coordinates
            // stay. getTime is in milliseconds, so for example 12345678 becomes a gps_since of
            // 12345 seconds.
            if (!loc.getProvider().equals(GpsService.dummyProvider)) {
                this.data.lat = loc.getLatitude();
                this.data.lng = loc.getLongitude();
                this.data.gps_since = (int) (loc.getTime() / 1000);
            }
        }
        else if (serviceType instanceof CameraService) {
            this.data.img = (String) obj;
        }
        else if (serviceType instanceof BarcodeService) {
            this.data.barcode = (List<BarcodeDataModel>) obj;
        }
        else if (serviceType instanceof NotesService) {
            this.data.note = (String) obj;
        }
    }

}
