// Stand-in for ExoPlayer 2.5's TrackSelection (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    /** Named by SelectionOverride; the stand-in player selects no tracks through it. */
    interface Factory {
    }
}
