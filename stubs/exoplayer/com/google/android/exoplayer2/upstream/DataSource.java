// Stand-in for ExoPlayer 2.5's DataSource (not served by any registry): only what the stand-in sources need.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * ExoPlayer's open takes a DataSpec and returns a length instead.
 */
public interface DataSource {

    /** Opens uri; a failed connection or a status other than 2xx throws. */
    InputStream open(Uri uri) throws IOException;

    void close();

    interface Factory {
        DataSource createDataSource();
    }
}
