// Stand-in for ExoPlayer 2.5's DefaultAllocator (not served by any registry): only the members this app calls.
// The stand-in player buffers no media, so nothing is allocated.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
