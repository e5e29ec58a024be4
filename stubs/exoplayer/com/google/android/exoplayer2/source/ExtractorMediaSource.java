// Stand-in for ExoPlayer 2.5's ExtractorMediaSource (not served by any registry): only the members this app calls.
// Nothing is extracted: a successful response is enough, and it counts as one video stream of unknown format.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /** eventHandler and eventListener: the app passes null for both. */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public TrackGroupArray[] load() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            // No bytes are read, so a body that ExoPlayer could not extract still loads.
            dataSource.open(uri);
        } finally {
            dataSource.close();
        }
        return new TrackGroupArray[] {
                new TrackGroupArray(new TrackGroup(new Format(null, Format.NO_VALUE, Format.NO_VALUE, null))),
                new TrackGroupArray()};
    }
}
