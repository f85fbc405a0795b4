/*
 * Serializes a message_confirm event that carries the id of the confirmed message and a timestamp.
 * Callers set both on data after construction. getJson always writes both, so an unset one is sent
 * as 0.
 */
package com.welvomex.ichecker.frontend.events;

import com.google.gson.JsonObject;

public class MsgConfirmEvent implements JsonRPCSubEvent {
    public static class MsgConfirmData {
        public int id;
        public long timestamp;
        public MsgConfirmData () {}
    }

    public String type = "message_confirm";

    public MsgConfirmData data;

    public MsgConfirmEvent() {
        this.data = new MsgConfirmData();
    }

    @Override
    public JsonObject getJson() {
        JsonObject jMsg = new JsonObject();
        JsonObject jData = new JsonObject();
        jMsg.addProperty("type", this.type);
        jData.addProperty("id", this.data.id);
        jData.addProperty("timestamp", this.data.timestamp);
        jMsg.add("data", jData);
        return jMsg;
    }
}
