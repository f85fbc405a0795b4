package com.welvomex.ichecker.frontend.task;

import android.os.AsyncTask;

import com.welvomex.ichecker.backend.model.AppException;
import com.welvomex.ichecker.backend.restclient.WelvomexApiClient;

/**
 * Posts one JSON-RPC string off the main thread and hands the reply, or the AppException, to the
 * callback on the main thread.
 */
public class SendDataTask extends AsyncTask<String, Void, String> {

    private final AsyncCallback<String> callback;
    private AppException error = null;

    public SendDataTask(AsyncCallback<String> callback) {
        this.callback = callback;
    }

    protected String send(String... params) throws AppException {
        return WelvomexApiClient.getInstance().sendJsonRpc(params[0]);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return send(params);
        } catch (AppException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (error != null) {
            callback.onFailure(error);
        } else {
            callback.onSuccess(result);
        }
    }
}
