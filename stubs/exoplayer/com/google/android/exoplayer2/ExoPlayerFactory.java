// Stand-in for ExoPlayer 2.5's ExoPlayerFactory (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            MappingTrackSelector trackSelector, DefaultLoadControl loadControl) {
        // Drops the renderers factory and load control, which ExoPlayer's factory uses to build
        // the player.
        return new SimpleExoPlayer(trackSelector);
    }
}
