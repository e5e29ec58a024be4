// Stand-in for ExoPlayer 2.5's DefaultLoadControl (not served by any registry): only the members this app calls.
// The stand-in player loads no media, so there is no buffer to control.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public class DefaultLoadControl {

    /**
     * Ignores every argument; ExoPlayer's load control buffers by them.
     */
    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
            long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
    }
}
