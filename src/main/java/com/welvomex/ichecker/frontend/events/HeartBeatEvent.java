/*
 * Serializes a heartbeat message. Its data holds four integer indicators named nfc, gps, wifi and
 * mobile, plus a timestamp. The caller fills the public data fields after construction. getJson
 * writes all five without conditions, so any field left unset goes out as 0.
 */
package com.welvomex.ichecker.frontend.events;

import com.google.gson.JsonObject;

public class HeartBeatEvent implements JsonRPCSubEvent {
    public static class HeartBeatData {
        public int nfc;
        public int gps;
        public int wifi;
        public int mobile;
        public long timestamp;
    }

    public String type = "heartbeat";

    public HeartBeatData data;

    public HeartBeatEvent(){
        this.data = new HeartBeatData();
    }

    @Override
    public JsonObject getJson() {
        JsonObject jMsg = new JsonObject();
        JsonObject jData = new JsonObject();
        jMsg.addProperty("type", type);
        jData.addProperty("nfc", data.nfc);
        jData.addProperty("gps", data.gps);
        jData.addProperty("wifi", data.wifi);
        jData.addProperty("mobile", data.mobile);
        jData.addProperty("timestamp", data.timestamp);
        jMsg.add("data", jData);
        return jMsg;
    }
}
