// Stand-in for ExoPlayer 2.5's PlaybackParameters (not served by any registry): only the members this app calls.
// The app names it only as a listener parameter; the stand-in player never changes speed or pitch.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
