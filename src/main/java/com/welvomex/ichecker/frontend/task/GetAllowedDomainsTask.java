package com.welvomex.ichecker.frontend.task;

import com.google.gson.Gson;
import com.welvomex.ichecker.backend.model.AppException;
import com.welvomex.ichecker.backend.model.JsonRPCRequest;
import com.welvomex.ichecker.backend.restclient.WelvomexApiClient;

/**
 * Fetches the table of allowed domains; the reply text goes to the callback as in SendDataTask.
 */
public class GetAllowedDomainsTask extends SendDataTask {

    public GetAllowedDomainsTask(AsyncCallback<String> callback) {
        super(callback);
    }

    @Override
    protected String send(String... params) throws AppException {
        return WelvomexApiClient.getInstance().getIcheckerAllowedDomains(new Gson().toJson(new JsonRPCRequest()));
    }
}
