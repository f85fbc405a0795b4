/*
 * Serializes an NFC read as a message of type nfc. NFCData is also filled by ButtonEvent, which
 * copies only uid, data and timestamp into it. getJson always writes uid, type and timestamp, and
 * adds the payload and location only when they are present.
 */
package com.welvomex.ichecker.frontend.events;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.welvomex.ichecker.backend.utils.StringUtils;

public class NfcEvent implements JsonRPCSubEvent {
    public static class NFCData {
        @Expose
        public String uid;
        @Expose
        public String type;
        @Expose
        public String data;
        @Expose
        public Double lat = null;
        @Expose
        public Double lng = null;
        @Expose
        public Integer gps_since = null;
        @Expose
        public long timestamp;
    }

    @Expose
    public String type = "nfc";
    @Expose
    public NFCData data;

    public NfcEvent(){
        this.data = new NFCData();
    }

    @Override
    public JsonObject getJson() {
        JsonObject jMsg = new JsonObject();
        JsonObject jData = new JsonObject();
        jMsg.addProperty("type", type);
        jData.addProperty("uid", data.uid);
        jData.addProperty("type", data.type);
        // The payload key is added only when StringUtils.isNotEmpty accepts the value.
        if (StringUtils.isNotEmpty(data.data))  jData.addProperty("data", data.data);
        // Coordinates are sent only as a complete set. All three start null, so the caller must
        // set lat, lng and gps_since together for any of them to appear.
        if (data.lat != null && data.lng != null &&
            data.gps_since != null) {
            jData.addProperty("lat", data.lat);
            jData.addProperty("lng", data.lng);
            jData.addProperty("gps_since", data.gps_since);
        }
        jData.addProperty("timestamp", data.timestamp);
        jMsg.add("data", jData);
        return jMsg;
    }
}
