// Stand-in for ExoPlayer 2.5's DefaultTrackSelector (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends MappingTrackSelector {
}
