// Stand-in for ExoPlayer 2.5's DefaultBandwidthMeter (not served by any registry): only the members this app calls.
// The app only hands it to OkHttpDataSourceFactory and never reads an estimate.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
