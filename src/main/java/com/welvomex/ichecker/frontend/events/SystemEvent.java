/*
 * Serializes a system event. Its subtype is normally one of the TYPE_ constants, which cover a
 * missing NFC or GPS permission, a clock change or no data channel. The subtype starts empty, and
 * getJson adds it only when StringUtils.isNotEmpty accepts it. The timestamp is always written.
 */
package com.welvomex.ichecker.frontend.events;

import com.google.gson.JsonObject;
import com.welvomex.ichecker.backend.utils.StringUtils;

public class SystemEvent implements JsonRPCSubEvent {
    public static final String TYPE_NO_NFC = "no_permission_NFC";
    public static final String TYPE_NO_GPS = "no_permission_GPS";
    public static final String TYPE_SYSTEM_CLOCK_CHANGE = "system_clock_change";
    public static final String TYPE_NO_CONNECTION = "no_data_channel";

    public static class SystemEventData {
        public String type;
        public long timestamp;
        public SystemEventData () {}
    }

    public String type = "system";

    public SystemEventData data;

    public SystemEvent() {
        this.data = new SystemEventData();
        this.data.type = "";
    }

    @Override
    public JsonObject getJson() {
        JsonObject jMsg = new JsonObject();
        JsonObject jData = new JsonObject();
        jMsg.addProperty("type", this.type);
        if(StringUtils.isNotEmpty(this.data.type)) jData.addProperty("type", this.data.type);
        jData.addProperty("timestamp", this.data.timestamp);
        jMsg.add("data", jData);
        return jMsg;
    }

    /**
     * Lets callers check whether a subtype was set before they send the event.
     */
    public boolean isNotEmpty() { return StringUtils.isNotEmpty(this.data.type);}
}
