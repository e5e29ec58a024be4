// Stand-in for ExoPlayer 2.5's SimpleExoPlayer (not served by any registry): only the members this app calls.
// It decodes no media: prepare() loads the source on a background thread and reports its tracks and
// states to the listeners on the thread of the looper the player was created on.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    private final MappingTrackSelector trackSelector;
    private final Handler eventHandler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int windowIndex;
    // Position at positionTimeMs (elapsedRealtime); it advances only while playing.
    private long positionMs;
    private long positionTimeMs;
    // Counts prepare/stop/release calls, so that the result of an outdated load is dropped.
    private int loadCount;
    private float volume = 1f;

    SimpleExoPlayer(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /** resetState changes nothing here: the stand-in keeps no timeline or manifest. */
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            seekTo(0, 0);
        }
        // Each call loads on a new thread, and listeners never get onTimelineChanged. ExoPlayer
        // instead prepares on its playback thread and reports the source's timeline.
        final int load = ++loadCount;
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackGroupArray[] rendererTrackGroups = null;
                Exception error = null;
                try {
                    rendererTrackGroups = mediaSource.load();
                } catch (Exception e) {
                    error = e;
                }
                final TrackGroupArray[] loaded = rendererTrackGroups;
                final Exception failure = error;
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load != loadCount) {
                            return;
                        }
                        if (failure == null) {
                            onLoaded(loaded);
                        } else {
                            ExoPlaybackException playbackException = new ExoPlaybackException(failure);
                            for (EventListener listener : listeners) {
                                listener.onPlayerError(playbackException);
                            }
                            // A listener may have prepared again already.
                            if (load == loadCount) {
                                setState(STATE_IDLE);
                            }
                        }
                    }
                });
            }
        }, "SimpleExoPlayer:load").start();
    }

    private void onLoaded(TrackGroupArray[] rendererTrackGroups) {
        TrackSelectionArray selections = trackSelector.selectTracks(rendererTrackGroups);
        List<TrackGroup> groups = new ArrayList<>();
        for (TrackGroupArray rendererGroups : rendererTrackGroups) {
            for (int i = 0; i < rendererGroups.length; i++) {
                groups.add(rendererGroups.get(i));
            }
        }
        TrackGroupArray allGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
        for (EventListener listener : listeners) {
            listener.onTracksChanged(allGroups, selections);
        }
        setState(STATE_READY);
    }

    private void setState(int state) {
        if (state == playbackState) {
            return;
        }
        positionMs = getCurrentPosition();
        positionTimeMs = SystemClock.elapsedRealtime();
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady == this.playWhenReady) {
            return;
        }
        positionMs = getCurrentPosition();
        positionTimeMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
        positionTimeMs = SystemClock.elapsedRealtime();
    }

    /**
     * The position counts SystemClock.elapsedRealtime while the player is ready and playing, with
     * no duration to stop at. ExoPlayer instead reports the position rendered from the media.
     */
    public long getCurrentPosition() {
        if (playWhenReady && playbackState == STATE_READY) {
            return positionMs + SystemClock.elapsedRealtime() - positionTimeMs;
        }
        return positionMs;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public void stop() {
        loadCount++;
        setState(STATE_IDLE);
    }

    public void release() {
        listeners.clear();
        stop();
    }

    /**
     * Only stores the value. This stub has no audio renderer to apply it to, unlike
     * SimpleExoPlayer.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }
}
