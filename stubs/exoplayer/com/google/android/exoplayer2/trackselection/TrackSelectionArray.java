// Stand-in for ExoPlayer 2.5's TrackSelectionArray (not served by any registry): only the members this app calls.
// The app only receives it in onTracksChanged and never reads it.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {

    /**
     * Holds no selections; ExoPlayer's wraps one per renderer.
     */
    TrackSelectionArray() {
    }
}
