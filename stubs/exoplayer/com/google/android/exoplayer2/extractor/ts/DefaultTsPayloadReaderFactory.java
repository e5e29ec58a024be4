// Stand-in for ExoPlayer 2.5's DefaultTsPayloadReaderFactory (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.extractor.ts;

public final class DefaultTsPayloadReaderFactory {

    public static final int FLAG_ALLOW_NON_IDR_KEYFRAMES = 1;

    private DefaultTsPayloadReaderFactory() {
    }
}
