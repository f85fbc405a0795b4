/*
 * Wraps a Retrofit and OkHttp stack that posts JSON text to the service and returns the raw
 * response body as a string. getInstance refreshes the static BASE_URL from DataHolder's REST
 * domain on every call, but the singleton is built only once, so a changed domain takes effect
 * only after destroy clears the instance. setupRetrofit wires timeouts, logging and a Content-Type
 * header into the client. Both request methods block on call.execute, share parseResponseString,
 * and map failures onto AppException codes.
 */
package com.welvomex.ichecker.backend.restclient;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvomex.ichecker.DataHolder;
import com.welvomex.ichecker.backend.model.ApiException;
import com.welvomex.ichecker.backend.model.AppException;
import com.welvomex.ichecker.backend.model.ErrorCodes;
import com.welvomex.ichecker.backend.model.NegativeResponseModel;
import com.welvomex.ichecker.backend.utils.StringUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WelvomexApiClient {
    /**
     * The timeout statics are read only in setupRetrofit, so a change affects only clients built
     * afterwards; with these defaults, connect and read each time out after one minute.
     */
    public static TimeUnit RETROFIT_TIME_UNIT = TimeUnit.MINUTES ;
    public static long RETROFIT_READ_TIMEOUT = 1;
    public static long RETROFIT_CONNECT_TIMEOUT = 1;
    /**
     * BASIC logs request and response lines with status and sizes, but no headers or bodies.
     */
    public static HttpLoggingInterceptor.Level RETROFIT_LOG_LEVEL = HttpLoggingInterceptor.Level.BASIC;
    public static String DEFAULT_BASE_URL = "https://app-service.example/allowed_domains/";
    /**
     * Mutable and shared by all instances: getInstance overwrites it, and setupRetrofit may prefix
     * a scheme.
     */
    public static String BASE_URL = DEFAULT_BASE_URL;
    private static final String TAG = "";

    private static final String CONTENT_TYPE_KEY = "Content-Type";
    private static final String CONTENT_TYPE = "application/json";

    private WelvomexApiService apiService;

    private Retrofit retrofit;

    private static WelvomexApiClient instance;

    /**
     * Builds the whole Retrofit stack from whatever BASE_URL holds at construction time.
     */
    public WelvomexApiClient() {
        setupRetrofit();
    }

    public static synchronized WelvomexApiClient getInstance() throws AppException {
        // Overwritten on each call, even when an instance already exists; an empty domain falls
        // back to DEFAULT_BASE_URL.
        BASE_URL = DataHolder.getInstance().getRestDomain();
        if ("".equals(BASE_URL))
            BASE_URL = DEFAULT_BASE_URL;

        // Only the first call, or the first call after destroy, builds a client, so a new BASE_URL
        // is ignored until then.
        if (instance == null) {
            instance = new WelvomexApiClient();
        }

        return instance;
    }

    /**
     * The next getInstance then rebuilds Retrofit from the current BASE_URL.
     */
    public static synchronized void destroy() {
        instance = null;
    }

    private void setupRetrofit() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(RETROFIT_CONNECT_TIMEOUT, RETROFIT_TIME_UNIT)
                .readTimeout(RETROFIT_READ_TIMEOUT, RETROFIT_TIME_UNIT);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(RETROFIT_LOG_LEVEL);
        httpClient.addInterceptor(logging);

        // Sets an application/json Content-Type header on each request and rebuilds it with the
        // original method and body.
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder()
                        .header(CONTENT_TYPE_KEY, CONTENT_TYPE);

                Request request = requestBuilder.method(original.method(), original.body())
                        .build();

                return chain.proceed(request);
            }
        });
        if (!BASE_URL.contains("http://") && !BASE_URL.contains("https://")) {
            BASE_URL = "https://" + BASE_URL;
        }
        // Retrofit rejects a base URL without a trailing slash, so one is appended when missing.
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL.endsWith("/") ? BASE_URL : BASE_URL + "/")
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // apiService is usable only after this point, which the constructor guarantees.
        apiService = retrofit.create(WelvomexApiService.class);
    }

    /**
     * Posts jsonRequest to smart_guard/endpoint and returns the body text; an empty request
     * returns "" with no network call, and a null request throws NullPointerException before the
     * try.
     */
    public String sendJsonRpc(String jsonRequest) throws AppException {
        if(jsonRequest.isEmpty()) return "";
        try {
            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), jsonRequest);
            Call<ResponseBody> call = apiService.sendRpcJson(CONTENT_TYPE, body);
            // Blocks the calling thread until the reply or a timeout, and Android refuses network
            // calls made on the main thread.
            retrofit2.Response<ResponseBody> response = call.execute();//!!! It is blocking
            String res = parseResponseString(response);
           Log.d(TAG, res);
           return res;
        } catch (AppException e) {
            throw e;
        } catch (UnknownHostException | ConnectException e) {
            throw new AppException(ErrorCodes.ERR_NO_INTERNET_CONNECTION, e);
        } catch (Exception e) {
            throw new AppException(ErrorCodes.ERR_SERVER_CONNECTION_ERROR, e);
        }
    }

    /**
     * Same flow and error mapping as sendJsonRpc, but it posts to domains/ and has no empty-string
     * shortcut, so an empty body is still sent.
     */
    public String getIcheckerAllowedDomains(String jsonString) throws AppException {
        try {
            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), jsonString);
            Call<ResponseBody> call = apiService.getAllowedDomains(body);
            retrofit2.Response<ResponseBody> response = call.execute();//!!!It is blocking
            String res = parseResponseString(response);
            Log.d(TAG, res);
            return res;
        } catch (AppException e) {
            throw e;
        } catch (UnknownHostException | ConnectException e) {
            throw new AppException(ErrorCodes.ERR_NO_INTERNET_CONNECTION, e);
        } catch (Exception e) {
            throw new AppException(ErrorCodes.ERR_SERVER_CONNECTION_ERROR, e);
        }
    }

    /**
     * Turns a Retrofit response into its body text: a null response gives null, a non-2xx reply
     * gives ApiException with the status and error details, and a 2xx reply with a missing or
     * unreadable body gives ERR_COULD_NOT_READ_RESPONSE.
     */
    private String parseResponseString(retrofit2.Response<ResponseBody> response) throws AppException, ApiException {
        if (response == null) {
            return null;
        }
        if (!response.isSuccessful()) {
            // For example, a 500 reply starts the message as "Error code=500; " before any error
            // details are appended.
            String msg = "Error code=" + response.code() + "; ";
            try {
                if (response.errorBody() != null) {
                    // string() consumes the error body, so it can be read only once.
                    String errorBody = response.errorBody().string();
                    NegativeResponseModel err = null;
                    // Only a non-empty body is parsed; a body that is not valid JSON is logged and
                    // falls through to the raw text.
                    if(StringUtils.isNotEmpty(errorBody)) {
                      try {
                        err = new Gson().fromJson(errorBody, new TypeToken<NegativeResponseModel>(){}.getType());
                      } catch(Exception ex) {
                        Log.e(TAG, ex.getMessage());
                      }
                    }
                    // With a parsed model the error object is appended; otherwise the raw body
                    // text, which may be empty, is appended.
                    if( err != null) {
                      msg += err.error;
                    } else {
                      msg += errorBody;
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
            // Thrown even when reading the error body failed, so the status code still reaches the
            // caller.
            throw new ApiException(msg);
        }
        try {
            if (response.body() == null) {
                Log.e(TAG, "No response body found");
                // The catch below wraps this exception in a second AppException with the same code
                // and message.
                throw new AppException(ErrorCodes.ERR_COULD_NOT_READ_RESPONSE, "No response body found");
            }

            // string() reads the whole body into memory and closes it.
            return response.body().string();
        } catch (Exception e) {
            Log.e(TAG, "Could not parse api service response" + e);
            throw new AppException(ErrorCodes.ERR_COULD_NOT_READ_RESPONSE, e);
        }
    }
}
