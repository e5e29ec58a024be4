// Stand-in for ExoPlayer 2.5's Timeline (not served by any registry): only the members this app calls.
// The app names it only as a listener parameter; the stand-in player never reports a timeline.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
