// Stand-in for ExoPlayer 2.5's DefaultExtractorsFactory (not served by any registry): only the members this app calls.
// The stand-in extracts nothing, so the flags change nothing.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {

    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        return this;
    }
}
