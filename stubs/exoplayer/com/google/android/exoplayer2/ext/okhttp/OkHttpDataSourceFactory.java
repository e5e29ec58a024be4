// Stand-in for ExoPlayer 2.5's OkHttpDataSourceFactory (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSourceFactory implements DataSource.Factory {

    private final Call.Factory callFactory;
    private final String userAgent;

    /** listener: transfers are not reported to it, as nothing reads its estimate. */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, DefaultBandwidthMeter listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private Response response;

            @Override
            public InputStream open(Uri uri) throws IOException {
                Request request = new Request.Builder().url(uri.toString()).header("User-Agent", userAgent).build();
                response = callFactory.newCall(request).execute();
                // A code outside 2xx throws a plain IOException here. ExoPlayer throws its
                // InvalidResponseCodeException subclass, which carries the code and headers.
                if (!response.isSuccessful()) {
                    throw new IOException("Response code: " + response.code() + " for " + uri);
                }
                return response.body().byteStream();
            }

            @Override
            public void close() {
                if (response != null) {
                    response.close();
                }
            }
        };
    }
}
