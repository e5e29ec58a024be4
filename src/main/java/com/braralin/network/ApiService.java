/*
 * Every getClient overload ends in build, which wraps the one shared OkHttpClient with an
 * interceptor that rewrites each outgoing request. The interceptor appends ac, u and m as query
 * parameters and sets User-Agent, each only when its argument is not null, so a caller leaves out
 * what it does not need by passing null.
 */
package com.braralin.network;

import com.braralin.PlayerActivity;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients of ApiInterface: one for the base URL given, with the account
 * (ac), the device (u, m) and the user agent added to each request where they are given.
 */
public class ApiService {
    /**
     * newBuilder on this client lets every built client share its connection pool and threads
     * while adding its own interceptor.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    /** VOD calls, on the API server. */
    public static Retrofit getClient(String account) {
        // The base URL is read from PlayerActivity.clientapiURL at each call, not fixed when the
        // class loads.
        return getClient(account, PlayerActivity.clientapiURL);
    }

    public static Retrofit getClient(String account, String baseUrl) {
        return build(account, baseUrl, null, null, null);
    }

    public static Retrofit getClient(String account, String baseUrl, String userAgent) {
        return build(account, baseUrl, null, null, userAgent);
    }

    public static Retrofit getClient(String account, String baseUrl, String uid, String mac) {
        return build(account, baseUrl, uid, mac, null);
    }

    private static Retrofit build(final String account, String baseUrl, final String uid, final String mac, final String userAgent) {
        OkHttpClient client = httpClient.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl.Builder url = request.url().newBuilder();
                // Appended after the call's own parameters, e.g. chid=12 becomes
                // ?chid=12&ac=<account>.
                if (account != null) url.addQueryParameter("ac", account);
                if (uid != null) url.addQueryParameter("u", uid);
                if (mac != null) url.addQueryParameter("m", mac);
                Request.Builder builder = request.newBuilder().url(url.build());
                // header replaces any User-Agent the request already had instead of adding a
                // second one.
                if (userAgent != null) builder.header("User-Agent", userAgent);
                return chain.proceed(builder.build());
            }
        }).build();
        // Retrofit needs a base URL with a path to end in a slash; otherwise this build throws.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
