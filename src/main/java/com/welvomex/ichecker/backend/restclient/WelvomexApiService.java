/*
 * Declares Retrofit POST endpoints relative to the client's base URL, each sending a raw
 * RequestBody and returning the unparsed ResponseBody.
 */
package com.welvomex.ichecker.backend.restclient;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface WelvomexApiService {

    /**
     * Relative paths resolve against BASE_URL, so with the default base this lands under
     * allowed_domains/domains/.
     */
    @POST("domains/")
    @Headers({
            "Accept:application/json",
            "content-type:application/json"
    })
    Call<ResponseBody> getAllowedDomains(@Body RequestBody params);

    /**
     * The client passes application/json as contentType on each call.
     */
    @POST("smart_guard/endpoint")
    @Headers("Accept: application/json")
    Call<ResponseBody> sendRpcJson(@Header("Content-Type") String contentType,@Body RequestBody params);

    @POST("check-history")
    Call<ResponseBody> sendTagValidationHistory(@Body RequestBody params);
}
