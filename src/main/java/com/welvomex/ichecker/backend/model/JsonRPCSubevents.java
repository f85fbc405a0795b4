/*
 * Groups a time string with a list of raw JSON subevent objects.
 */
package com.welvomex.ichecker.backend.model;

import com.google.gson.JsonObject;

import java.util.List;

public class JsonRPCSubevents {
    public String time;
    public List<JsonObject> subevents;
}
