/*
 * Plays VOD streams from the Intent's extras and keeps their resume positions in the vod table.
 * onStart builds a player and calls play(); onStop saves the position and releases it, so every
 * return to the screen resumes from the stored time. The player listener drives the sequence.
 * READY marks the stream as started. ENDED resets the stored time and calls playNext, which moves
 * through the episode list passed in the Intent or finishes.
 */
package com.braralin.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.localDB.VOD;
import com.braralin.localDB.VodDAO;
import com.braralin.objects.Episode;

import java.util.List;

/**
 * Plays a VOD stream (a movie, an episode, a song) with its title and the ads of slots 10-13. It
 * starts from the position stored in the vod table; on leaving, a stream that played stores its
 * position there and is marked watched; at the end it is stored from the start again, and the
 * season's next episode follows when there is one.
 */
public class VodPlayerActivity extends AppCompatActivity {

    /**
     * Recreated in each onStart and set to null in onStop.
     */
    private SimpleExoPlayer player;
    private SimpleExoPlayerView playerView;
    private TextView titleView;
    private View loading;
    /**
     * Runs the 5-second title hide; it is cleared in play() and onStop.
     */
    private final Handler handler = new Handler();
    private DefaultHttpDataSourceFactory dataSourceFactory;

    private String stream, title, type, section, streamType, serieTitle;
    private long id;
    /**
     * Null when the caller passes no list, as for a movie, so the end of the stream finishes the
     * activity.
     */
    private List<Episode> episodesList;
    private int episodePosition;
    /** Whether the current stream reached READY, so that leaving stores it. */
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_player);
        playerView = findViewById(R.id.video_view);
        titleView = findViewById(R.id.title);
        loading = findViewById(R.id.loading_bar);

        Intent intent = getIntent();
        stream = intent.getStringExtra("stream");
        title = intent.getStringExtra("title");
        type = intent.getStringExtra("type");
        section = intent.getStringExtra("section");
        id = intent.getLongExtra("id", 0);
        streamType = intent.getStringExtra("streamType");
        episodesList = (List<Episode>) intent.getSerializableExtra("episodesList");
        episodePosition = intent.getIntExtra("episodePosition", 0);
        serieTitle = intent.getStringExtra("serieTitle");

        // The account hash becomes part of the HTTP user agent of every request for this screen's
        // streams.
        dataSourceFactory = new DefaultHttpDataSourceFactory("vod/" + getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE).getString("account_hash", null));
        DatabaseInitializer.updateVodPlayerADs(AppDatabase.getAppDatabase(this), this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER),
                new DefaultTrackSelector(), new DefaultLoadControl(new DefaultAllocator(true, 64 * 2048), 10000, 60000, 5000, 5000));
        playerView.setPlayer(player);
        player.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Reaching READY sets started, so onStop and ENDED only record a stream that
                // actually played.
                if (playbackState == ExoPlayer.STATE_READY) {
                    started = true;
                    loading.setVisibility(View.GONE);
                } else if (playbackState == ExoPlayer.STATE_ENDED && started) {
                    store(0);
                    playNext();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // On an error only the spinner is hidden; started keeps its value.
                error.printStackTrace();
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onPositionDiscontinuity() {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
        });
        play();
    }

    @Override
    protected void onStop() {
        if (player != null) {
            // A stream that never reached READY keeps its earlier stored position instead of being
            // overwritten with 0.
            if (started)
                store(player.getCurrentPosition());
            player.release();
            player = null;
        }
        // Drops a pending title hide so it cannot touch the view after the screen stops.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /** Plays the current stream from its stored position, showing its title for 5 s. */
    private void play() {
        // Cleared for each new stream, so an ENDED for the new episode before its READY does not
        // store or skip.
        started = false;
        loading.setVisibility(View.VISIBLE);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        // Removes the previous stream's timer so the new title stays up a full 5 s.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleView.setVisibility(View.GONE);
            }
        }, 5000);

        MediaSource mediaSource;
        // Only "HLS" uses the playlist source. Anything else is read as a single file, with TS
        // streams allowed to start at non-IDR keyframes.
        if ("HLS".equals(streamType))
            mediaSource = new HlsMediaSource(Uri.parse(stream), dataSourceFactory, null, null);
        else
            mediaSource = new ExtractorMediaSource(Uri.parse(stream), dataSourceFactory,
                    new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES), null, null);
        player.prepare(mediaSource);
        // The row is looked up by id, type and section together, and the seek comes after prepare
        // so it applies to this source.
        VOD vod = AppDatabase.getAppDatabase(this).vodDao().select(id, type, section);
        if (vod != null)
            player.seekTo(vod.getResumeTime());
        player.setPlayWhenReady(true);
    }

    /** The season's next episode, or back to the list. */
    private void playNext() {
        // Example: with 3 episodes at position 2, 2 + 1 >= 3 ends the screen instead of reading
        // past the list.
        if (episodesList == null || episodePosition + 1 >= episodesList.size()) {
            finish();
            return;
        }
        Episode next = episodesList.get(++episodePosition);
        id = next.getID();
        stream = next.getStream();
        streamType = next.getStreamType();
        // The series title and the episode title are joined with no separator.
        title = serieTitle + next.getTitle();
        play();
    }

    /** Stores the position and the watched flag, keeping the row's My-list flag, title and poster. */
    private void store(long position) {
        VodDAO dao = AppDatabase.getAppDatabase(this).vodDao();
        VOD vod = dao.select(id, type, section);
        if (vod == null) {
            // A new row gets an empty poster, watched true and not in My list.
            dao.insert(new VOD(id, type, section, title, "", position, true, false));
        } else {
            vod.setResumeTime(position);
            vod.setWatched(true);
            // The fetched row is written back with only these two fields changed, so its other
            // columns stay as they were.
            dao.updateFail(vod);
        }
    }
}
