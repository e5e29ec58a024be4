// Stand-in for ExoPlayer 2.5's FixedTrackSelection (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.trackselection;

public final class FixedTrackSelection implements TrackSelection {

    /**
     * Private here; ExoPlayer's constructor is public.
     */
    private FixedTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
    }
}
