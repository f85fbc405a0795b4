/*
 * Implemented by events that build their own Gson message object.
 */
package com.welvomex.ichecker.frontend.events;

import com.google.gson.JsonObject;

public interface JsonRPCSubEvent {
    JsonObject getJson();
}
