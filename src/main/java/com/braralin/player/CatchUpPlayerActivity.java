/*
 * Opens the stream URL from the "stream" extra as an HLS source in an ExoPlayer bound to the
 * layout's player view. Playback starts as soon as it is prepared. The player is built in onCreate
 * and released in onDestroy, so it lives as long as the activity.
 */
package com.braralin.player;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.braralin.PlayerActivity;
import com.braralin.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/** Plays a catch-up window: the archive playlist in the "stream" extra (CatchUpActivity's Play). Back finishes. */
public class CatchUpPlayerActivity extends AppCompatActivity {
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup_player);

        // The account hash falls back to "0" when none is stored.
        SharedPreferences prefs = getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE);
        // The same user agent as the catch-up download.
        String userAgent = "catchup/" + prefs.getString("account_hash", "0") + "/" + prefs.getString("dev_uid", null);

        // The load control buffers at least 10 s and at most 60 s, and starts or resumes after 5 s
        // buffered, in 64 × 2048 = 131072-byte segments.
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER),
                new DefaultTrackSelector(), new DefaultLoadControl(new DefaultAllocator(true, 64 * 2048), 10000, 60000, 5000, 5000));
        ((SimpleExoPlayerView) findViewById(R.id.catchupPlayerView)).setPlayer(player);
        player.setPlayWhenReady(true);
        player.prepare(new HlsMediaSource(Uri.parse(getIntent().getStringExtra("stream")), new DefaultHttpDataSourceFactory(userAgent), null, null));
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
