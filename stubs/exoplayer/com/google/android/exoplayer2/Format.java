// Stand-in for ExoPlayer 2.5's Format (not served by any registry): only the members this app calls,
// plus what a track-selection dialog shows (id, bitrate, language).
package com.google.android.exoplayer2;

public final class Format {

    /** A value that is not known. */
    public static final int NO_VALUE = -1;

    public final String id;
    public final int bitrate;
    public final int height;
    public final String language;

    public Format(String id, int bitrate, int height, String language) {
        this.id = id;
        this.bitrate = bitrate;
        this.height = height;
        this.language = language;
    }
}
