/*
 * Builds one JSON-RPC request. The constructor links params into the request, starts an empty
 * event list, and fills in the IMEI from AppContext. The setters then add the method, heartbeat
 * readings, phone number and events. toJson serialises the request, dropping @IncludeHeartBeatOnly
 * fields unless setIsHeartBeatService(true) was called first. The static getConfigFromJsonObj
 * pulls typed records out of service config objects.
 */
package com.welvomex.ichecker.helper;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvomex.ichecker.AppContext;
import com.welvomex.ichecker.backend.model.BtnCfgModel;
import com.welvomex.ichecker.backend.model.HeartBeatCfgModel;
import com.welvomex.ichecker.backend.model.JsonRPCParams;
import com.welvomex.ichecker.backend.model.JsonRPCRequest;
import com.welvomex.ichecker.backend.model.NfcCfgModel;
import com.welvomex.ichecker.frontend.events.HeartBeatEvent;
import com.welvomex.ichecker.frontend.events.JsonRPCSubEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JsonRPCHelper {

  JsonRPCRequest request;
  JsonRPCParams params;
  AppContext ctx;
  boolean isHeartBeatService = false;

  public JsonRPCHelper(AppContext appContext) {
    request = new JsonRPCRequest();
    params = new JsonRPCParams();
    request.params = params;
    // addEvent appends to this list. setSubevents replaces the list entirely.
    params.events = new ArrayList<>();

    ctx = appContext;
    params.imei = ctx.getUniqueId();
    params.phone_number = null;
  }


  public void setHeartBeatData(HeartBeatEvent heartBeatEvent) {
    params.gps = heartBeatEvent.data.gps;
    params.mobile = heartBeatEvent.data.mobile;
    params.nfc = heartBeatEvent.data.nfc;
    params.wifi = heartBeatEvent.data.wifi;
    params.timestamp = heartBeatEvent.data.timestamp;
  }

  public void setSubevents(List<JsonObject> event){
    this.params.events = event;
  }

  public void setIsHeartBeatService(boolean isHeartBeat) {
    isHeartBeatService = isHeartBeat;
  }

  /**
   * Keys come from Class.toString(), such as "class ...BtnCfgModel", so lookups have to use
   * type.toString() on a plain class Type.
   */
  private static final HashMap<String, String> classToJsonRecords = new HashMap<String, String>() {{
    put(BtnCfgModel.class.toString(), "button");
    put(NfcCfgModel.class.toString(), "nfc");
    put(HeartBeatCfgModel.class.toString(), "heartbeat");
  }};

  public static <T> List<T> getConfigFromJsonObj (JsonObject[] jsonArray, Type type) {
    List<T> list = new ArrayList<>();
    Gson gson = new Gson();

    for (int i = 0; i < jsonArray.length; i++) {
      try {
        // Each object is searched for the key mapped to the type, for example "button" for
        // BtnCfgModel. Objects that lack the key or fail to parse are silently skipped, so the
        // result may be empty.
        JsonElement element = jsonArray[i].get(classToJsonRecords.get(type.toString()));
        if (type != null && element != null) {
          list.add(gson.fromJson(element.toString(), type));
        }
      } catch (Exception e) {
      }
    }

    return list;

  }

  /**
   * The strategy reads isHeartBeatService when toJson runs, so the flag must be set before
   * serialising.
   */
  ExclusionStrategy strategy = new ExclusionStrategy() {
    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
      return fieldAttributes.getAnnotation(IncludeHeartBeatOnly.class) != null && !isHeartBeatService;
    }

    @Override
    public boolean shouldSkipClass(Class<?> aClass) {
      return false;
    }
  };

  public String toJson() {

    GsonBuilder builder = new GsonBuilder();
    builder = builder.addSerializationExclusionStrategy(strategy);
    Gson gson = builder.create();
    return gson.toJson(request);
  }

  public void setMethod(String method) {
    request.method = method;
  }

  public void setImei(String id) {
    params.imei = id;
  }

  public void setPhoneNumber(String phoneNumber) {
    params.phone_number = phoneNumber;
  }

  public void addEvent (JsonRPCSubEvent subEvent) {
    if (subEvent == null) return;
    // The sub-event's JSON is captured at the time of the call.
    params.events.add(subEvent.getJson());
  }
}
