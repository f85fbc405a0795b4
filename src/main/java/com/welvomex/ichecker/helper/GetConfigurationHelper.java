/*
 * Builds a JSON-RPC "config" request, sends it with SendDataTask, and handles the reply in an
 * inner callback. A good reply is copied into an ApplicationCfg, which also gets the domain and
 * phone number from DataHolder and the service lists pulled out by
 * JsonRPCHelper.getConfigFromJsonObj, and is then saved through DataHolder. An optional server
 * message in the reply opens MessageActivity. getConfiguration sets the shared ctx field, which
 * the reply handling and showNotification both use, so it has to run first.
 */
package com.welvomex.ichecker.helper;

import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvomex.ichecker.AppContext;
import com.welvomex.ichecker.DataHolder;
import com.welvomex.ichecker.R;
import com.welvomex.ichecker.backend.model.AppCfgResult;
import com.welvomex.ichecker.backend.model.AppConfMain;
import com.welvomex.ichecker.backend.model.AppException;
import com.welvomex.ichecker.backend.model.ApplicationCfg;
import com.welvomex.ichecker.backend.model.BtnCfgModel;
import com.welvomex.ichecker.backend.model.ErrorCodes;
import com.welvomex.ichecker.backend.model.HeartBeatCfgModel;
import com.welvomex.ichecker.backend.model.NegativeResponseModel;
import com.welvomex.ichecker.backend.model.NfcCfgModel;
import com.welvomex.ichecker.backend.model.PositiveResponeModel;
import com.welvomex.ichecker.frontend.activity.MessageActivity;
import com.welvomex.ichecker.frontend.task.AsyncCallback;
import com.welvomex.ichecker.frontend.task.SendDataTask;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Fetches the app configuration with a JSON-RPC "config" request and stores it. The caller gets
 * onSuccess("") on success, onSuccess with the server's error message, or onFailure when the
 * request fails or the reply can't be read.
 */
public class GetConfigurationHelper {

  SendDataTask getConfigurationTask;
  AppContext ctx;

  public void getConfiguration(final AsyncCallback<String> callback) {

    // Kept in a field because the inner callback and showNotification read ctx, not the callback's
    // context.
    ctx = callback.getContext();

    getConfigurationTask = new SendDataTask(new AsyncCallback<String>() {

      @Override
      public AppContext getContext() {
        return callback.getContext();
      }

      @Override
      public void onSuccess(String json) {
        // A null body returns without calling either callback, so the caller hears nothing in that
        // case.
        if (json == null) return;

        ApplicationCfg appConfig = new ApplicationCfg();

        Gson gson = new Gson();

        // The TypeToken supplies the Type object that Gson needs to pick the target class.
        Type configReplyType = new TypeToken<AppConfMain>() {}.getType();

        AppConfMain configReply = null;
        try {
          configReply = gson.fromJson(json, configReplyType);
        }

      catch (Exception e) {
        // A body that fails to parse shows a toast and is reported to the caller as a failure.
        Toast toast =  Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
        callback.onFailure(new AppException(ErrorCodes.ERR_COULD_NOT_READ_RESPONSE, ctx.getString(R.string.err_unreadable_reply)));
        return;
      }


        // A reply without a result is read again as an error reply. Its message goes to onSuccess,
        // not onFailure, so callers must treat a non-empty string as an error. An empty reply, or
        // one without an error, goes to onFailure.
        if (configReply == null || configReply.result == null) { // error
          // The same JSON is parsed a second time, this time with the error-reply shape.
          Type errorReplyType = new TypeToken<NegativeResponseModel>() {}.getType();

          NegativeResponseModel errorReply = gson.fromJson(json, errorReplyType);
          if (errorReply == null || errorReply.error == null || errorReply.error.data == null) {
            callback.onFailure(new AppException(ErrorCodes.ERR_COULD_NOT_READ_RESPONSE, ctx.getString(R.string.err_unreadable_reply)));
            return;
          }
          callback.onSuccess(errorReply.error.data.message);



        } else { // config is good
          AppCfgResult result = configReply.result;

          appConfig.companyName = result.config.company.company_name;
          appConfig.logo = result.config.company.company_logo;
          appConfig.backgroundColor = result.config.app_color;
          appConfig.companyAbout = result.config.company.company_about;

          // Domain and phone number come from DataHolder, not from the reply, so the stored config
          // keeps the values that were current for this request.
          appConfig.domain = DataHolder.getInstance().getRestDomain();
          appConfig.phoneNumber = DataHolder.getInstance().getPhoneNumber();

          // extract button config
          List<BtnCfgModel> btnCfg = JsonRPCHelper.getConfigFromJsonObj(result.config.services, new TypeToken<BtnCfgModel>() {}.getType());
          if (btnCfg != null) appConfig.buttonsCfg = btnCfg;

          List<NfcCfgModel> nfcCfg = JsonRPCHelper.getConfigFromJsonObj(result.config.services, new TypeToken<NfcCfgModel>() {}.getType());
          if (nfcCfg != null) appConfig.nfcCfg = nfcCfg;

          List<HeartBeatCfgModel> heartBeatCfg = JsonRPCHelper.getConfigFromJsonObj(result.config.services, new TypeToken<HeartBeatCfgModel>() {}.getType());
          // Only the first heartbeat entry's period is used. With no entry, heartBeatPeriod keeps
          // whatever ApplicationCfg starts with.
          if (heartBeatCfg != null && !heartBeatCfg.isEmpty()) appConfig.heartBeatPeriod = heartBeatCfg.get(0).period;

          if (result.config.app_strings != null) appConfig.appStrings = result.config.app_strings;

          if (result.config.message != null) {
           // The message activity is started before the config is stored and before the caller is
           // told.
           showNotification(result.config.message);
          }

          // Stored before onSuccess(""), so a caller that reads DataHolder in its callback already
          // sees the new config.
          DataHolder.getInstance().storeAppConfiguration(ctx, appConfig);

          callback.onSuccess("");
        }

      }

      @Override
      public void onFailure(AppException t) {
        callback.onFailure(t);
      }
    });

    // The request runs through SendDataTask, and its outcome arrives in the inner onSuccess or
    // onFailure above.
    getConfigurationTask.execute(prepareJsonString(ctx));

  }

  private String prepareJsonString(AppContext context) {

    JsonRPCHelper jsonRPCHelper = new JsonRPCHelper(context);
    jsonRPCHelper.setMethod("config");
    // Replaces the empty event list with null. Under Gson's default settings null fields are not
    // written, so the request has no events entry.
    jsonRPCHelper.setSubevents(null);

    return jsonRPCHelper.toJson();

  }

  void showNotification(PositiveResponeModel.Message msg) {
    ctx.storeServerMessage(msg);
    Intent intent = new Intent(this.ctx, MessageActivity.class);
    // NEW_TASK is required when an activity is started from a non-activity context. MULTIPLE_TASK
    // together with NEW_DOCUMENT opens each message in its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
    );

    ctx.startActivity(intent);


  }
}
