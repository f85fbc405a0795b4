/*
 * Collects device identifiers, status flags, a timestamp and a list of event objects as request
 * parameters; the status flags and timestamp carry the IncludeHeartBeatOnly annotation, while the
 * identifiers and events do not.
 */
package com.welvomex.ichecker.backend.model;

import com.google.gson.JsonObject;
import com.welvomex.ichecker.helper.IncludeHeartBeatOnly;

import java.util.List;

//This class is used to collect parameters before sending through the network
public class JsonRPCParams {
    /**
     * These three fields start with fixed preset strings that stay in place unless a caller
     * overwrites them.
     */
    public String imei = "12435678906564";
    public String app_version = "1.20";
    public String phone_number = "08888888888";
    @IncludeHeartBeatOnly
    public int gps;
    @IncludeHeartBeatOnly
    public int wifi;
    @IncludeHeartBeatOnly
    public int mobile;
    @IncludeHeartBeatOnly
    public int nfc;
    @IncludeHeartBeatOnly
    public long timestamp;
    public List<JsonObject> events;
}
