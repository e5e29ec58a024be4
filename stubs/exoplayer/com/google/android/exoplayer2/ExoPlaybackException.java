// Stand-in for ExoPlayer 2.5's ExoPlaybackException (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
