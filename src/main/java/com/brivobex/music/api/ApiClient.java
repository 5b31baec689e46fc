/*
 * Builds a fresh Retrofit client for each request from the base addresses in Config and turns
 * address lookups into DataCallback calls. getData and getDataForListen both go through enqueue,
 * which reports a result only when the body carries a url. getDataForListen keeps at most one
 * listen lookup in flight by cancelling the previous one first, and that cancel comes back as
 * onCancel rather than onError.
 */
package com.brivobex.music.api;

import android.os.Handler;
import android.os.Looper;

import com.brivobex.music.Config;
import com.brivobex.music.api.callbacks.DataCallback;
import com.brivobex.music.api.responses.DownloadDataRespone;
import com.brivobex.music.api.responses.RecResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * The app's API (Config.API_URL), the hash service (Config.TUB_URL) and the converter
 * (Config.REC_URL). Callbacks arrive on the main thread.
 */
public class ApiClient {

    public interface ApiRoutes {
        @GET("data/{id}")
        Call<RecResponse> getData(@Path("id") String id);

        @GET("listen/{id}")
        Call<RecResponse> getDataForListen(@Path("id") String id);

        @GET("options/{id}")
        Call<DownloadDataRespone> getDownloadOptions(@Path("id") String id);
    }

    public interface TubRoutes {
        @GET("hash")
        Call<String> getHash();
    }

    public interface RecRoutes {
        @GET
        Call<RecResponse> getDetails(@Url String url);
    }

    private static Call<RecResponse> listenCall;

    /**
     * Converters are tried in the order added: scalars first, so a Call<String> route such as
     * getHash gets the raw body text, then Gson for the response classes.
     */
    private static <T> T create(String baseUrl, Class<T> routes) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(routes);
    }

    public static ApiRoutes apiRoutes() {
        return create(Config.API_URL, ApiRoutes.class);
    }

    public static TubRoutes tubRoutes() {
        return create(Config.TUB_URL, TubRoutes.class);
    }

    public static RecRoutes recRoutes() {
        return create(Config.REC_URL, RecRoutes.class);
    }

    public static void getData(String yid, DataCallback callback) {
        enqueue(apiRoutes().getData(yid), callback);
    }

    public static void getDataForListen(String yid, DataCallback callback) {
        // Cancelling before reassigning means an earlier listen lookup still in flight ends in
        // onCancel instead of delivering a stale address after the new one.
        cancelDataForListen();
        listenCall = apiRoutes().getDataForListen(yid);
        enqueue(listenCall, callback);
    }

    /**
     * Does nothing when no listen lookup is stored. After cancel, Retrofit calls onFailure with
     * the call marked cancelled, which enqueue turns into onCancel.
     */
    public static void cancelDataForListen() {
        if (listenCall != null) {
            listenCall.cancel();
            listenCall = null;
        }
    }

    /**
     * The address that the API serves an MP4 download option of a video at.
     */
    public static String getVideoFileUrl(String yid, String option) {
        // Plain concatenation: yid "abc" and option "18" give API_URL + "video/abc/18".
        return Config.API_URL + "video/" + yid + "/" + option;
    }

    private static void enqueue(Call<RecResponse> call, DataCallback callback) {
        call.enqueue(new Callback<RecResponse>() {
            @Override
            public void onResponse(Call<RecResponse> call, Response<RecResponse> response) {
                RecResponse body = response.body();
                // Retrofit leaves body() null for a non-2xx status, so that case and a parsed body
                // without url both become onError with the HTTP status code.
                if (body != null && body.url != null) {
                    callback.onResult(body.url, body.length);
                } else {
                    callback.onError("Sunucu hatası: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<RecResponse> call, Throwable t) {
                // Separates a cancel made through cancelDataForListen from a real network or
                // parsing failure, which is passed on as its toString text.
                if (call.isCanceled()) {
                    callback.onCancel();
                } else {
                    callback.onError(t.toString());
                }
            }
        });
    }
}
