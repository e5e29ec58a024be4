// Stand-in for ExoPlayer 2.5's MediaSource (not served by any registry): only what the stand-in player needs.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Loads the source (blocking, off the main thread) and returns its track groups by renderer:
     * [0] video, [1] audio, the order of DefaultRenderersFactory's renderers.
     */
    TrackGroupArray[] load() throws IOException;
}
