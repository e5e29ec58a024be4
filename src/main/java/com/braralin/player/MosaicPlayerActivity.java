/*
 * Plays up to four HLS streams at once, one SimpleExoPlayer per tile, paging between two groups of
 * four stream slots from the launching Intent and offering up to 24 hours of catch-up. onCreate
 * runs initButtons, createDefaultTrackSelector and initSeekBar in that order, since the player
 * setup reads buttons that initButtons finds and the hide logic reads views that initSeekBar
 * finds. The fields timeshiftActive, timeDifference, first4 and p1ok to p4ok are shared by the
 * paging, seek, error and show/hide code and must stay in step with what the players play.
 * Handlers auto-hide the overlays and tick a clock, and the static showFP and showNotfication need
 * fields that onCreate assigns.
 */
package com.braralin.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.TrackSelectionHelper;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MosaicPlayerActivity extends AppCompatActivity {


    private static final int UI_ANIMATION_DELAY = 500;
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * All four switches are true, so each tile's setup block in createDefaultTrackSelector is
     * entered, and the per-slot "-1" checks inside decide whether a player is built.
     */
    private static final boolean shouldPlay1 = true;
    private static final boolean shouldPlay2 = true;
    private static final boolean shouldPlay3 = true;
    private static final boolean shouldPlay4 = true;
    /**
     * Set true in onResume and false in onPause; because it is static, it holds the state of
     * whichever instance changed it last.
     */
    public static boolean isVisible;
    /**
     * Static copies assigned in onCreate from the most recently created instance. The static
     * showNotfication builds its dialog on this Context with these Resources, so onCreate must
     * have run first.
     */
    private static Context mContext;
    private static Resources res;
    /**
     * Created during class initialisation, so they bind to the looper of the thread that first
     * uses the class. showFpHandler runs the repeating overlay cycle and its end-of-duration stop,
     * and hideFpHandler only runs the hide after each showing.
     */
    private static Handler showFpHandler = new Handler();
    private static Handler hideFpHandler = new Handler();
    /**
     * The repeating runnable of the current overlay cycle. Each showFP call cancels the one held
     * here and replaces it, and its end-of-duration runnable compares against this field to tell
     * whether a newer cycle has taken over.
     */
    private static Runnable fpRandomPosition;
    /**
     * Assigned at the end of onCreate. showFP sets its text, colours, margins and visibility, so
     * showFP needs an instance to have been created first.
     */
    private static TextView fpTextView;
    private SimpleExoPlayerView simpleExoPlayerView1;
    private SimpleExoPlayerView simpleExoPlayerView2;
    private SimpleExoPlayerView simpleExoPlayerView3;
    private SimpleExoPlayerView simpleExoPlayerView4;
    private SimpleExoPlayer player1;
    private SimpleExoPlayer player2;
    private SimpleExoPlayer player3;
    private SimpleExoPlayer player4;
    private View mContentView;
    private Button player1BtnStop;
    private Button player2BtnStop;
    private Button player3BtnStop;
    private Button player4BtnStop;
    private Button player1BtnAudio;
    private Button player2BtnAudio;
    private Button player3BtnAudio;
    private Button player4BtnAudio;
    private Button prev4Btn;
    private Button next4Btn;
    /**
     * Catch-up sources last built for each tile; while timeshiftActive is true, onPlayerError
     * re-prepares these instead of the live ones.
     */
    private HlsMediaSource mediaSourceTemp1;
    private HlsMediaSource mediaSourceTemp2;
    private HlsMediaSource mediaSourceTemp3;
    private HlsMediaSource mediaSourceTemp4;
    /**
     * One per tile, kept so that tile's onTracksChanged listener can read its mapped tracks and
     * pin a format under the height cap.
     */
    private DefaultTrackSelector trackSelector1;
    private DefaultTrackSelector trackSelector2;
    private DefaultTrackSelector trackSelector3;
    private DefaultTrackSelector trackSelector4;
    private TrackSelectionHelper trackSelectionHelper;
    private Uri subtitleUri = null;
    /**
     * True while the overlay controls are shown; toggle chooses between show and hide from it.
     */
    private boolean mVisible;
    /**
     * Live sources for whatever page each tile is on, rebuilt on every page switch. The seek code
     * returns to them when the offset is zero, and onPlayerError re-prepares them outside
     * catch-up.
     */
    private HlsMediaSource videoSource1;
    private HlsMediaSource videoSource2;
    private HlsMediaSource videoSource3;
    private HlsMediaSource videoSource4;
    /**
     * Per-tile buffering spinners: shown on STATE_BUFFERING, and hidden on STATE_READY, on pause
     * and for empty slots.
     */
    private ProgressBar loadingView1;
    private ProgressBar loadingView2;
    private ProgressBar loadingView3;
    private ProgressBar loadingView4;
    /**
     * Catch-up bar measured in minutes from 0 to 1440, where 1440 means live; it is found in
     * initSeekBar.
     */
    private SeekBar seekBar;
    /**
     * True while page one (slots 0 to 3) is on screen. next4Btn sets it false and prev4Btn sets it
     * true, and the seek code uses it to pick which four slots get catch-up sources.
     */
    private boolean first4 = true;
    private boolean TRACKSET = false;
    /**
     * Height cap in pixels, set to 500 in onCreate. The track listeners keep only formats strictly
     * below it, so a format exactly 500 pixels tall does not qualify.
     */
    private int userDefaultMaxResolution;
    private final Handler mHideHandler = new Handler();
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    private View backBtn;

    /**
     * Posted by delayedHide. While progressBarActive is true the user is still choosing an offset,
     * so the run skips hiding and the overlays stay until a later show schedules another attempt.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (!progressBarActive) {
                hide();
            }
        }
    };
    /**
     * True when the tile has a stream on the current page. show reveals the tile's buttons only
     * when its flag is true, and the seek and DPAD-center handlers prepare only tiles whose flag
     * is set.
     */
    private boolean p1ok = true;
    private boolean p2ok = true;
    private boolean p3ok = true;
    private boolean p4ok = true;
    /**
     * Cleared in initButtons when all four page-two slots are "-1", which keeps show from
     * revealing next4Btn.
     */
    private boolean next4ok = true;
    /**
     * Eight slot base URLs: slots 0 to 3 form page one and slots 4 to 7 form page two.
     * "index.m3u8" or "timeshift_rel-<seconds>.m3u8" is appended to them directly, and the literal
     * "-1" marks an empty slot.
     */
    private String[] streams;
    private TextView messageView;
    /**
     * Read in onCreate and joined into every data source's user-agent string:
     * "mosaic/<accountHash>/<uid>" for live sources and "mosaic_catchup/<accountHash>/<uid>" for
     * catch-up sources.
     */
    private String accountHash;
    private SharedPreferences prefs;
    private String uid;
    /**
     * Built once in onCreate and swapped in by the shared focus listener, so every focusable
     * button uses these two drawables.
     */
    private GradientDrawable focusedBackground;
    private GradientDrawable unfocusedBackground;
    private TextView seekTextView;
    /**
     * Use the default locale and time zone. "HH" gives a 24-hour value, so 7 PM reads "19".
     */
    SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
    /**
     * Seeded when the instance is constructed, so the fields hold a value before the first clock
     * tick replaces them.
     */
    String clockHour = hourFormat.format(new Date());
    String clockMinute = minuteFormat.format(new Date());
    /**
     * Wall-clock milliseconds from the last clock tick, and 0 until the first tick. The seek label
     * measures its offset from this value, so it can trail real time by up to five seconds.
     */
    private long currentTimeStamp = 0;
    private long progressTimeStamp;
    /**
     * Last seek position in minutes; the key listener steps from this value rather than reading
     * the bar.
     */
    private int lastProgress;
    /**
     * True from the first touch or move of the seek bar until a choice is committed; while it is
     * set, mHideRunnable leaves the overlays visible.
     */
    private boolean progressBarActive = false;
    /**
     * True while the tiles play catch-up sources. It picks the source used for error recovery and
     * page switches, and it makes the clock tick refresh the catch-up label.
     */
    private boolean timeshiftActive = false;
    private View player1Buttons;
    private View player2Buttons;
    private View player3Buttons;
    private View player4Buttons;
    private String hours = "00";
    private String minutes = "00";
    /**
     * Seconds behind live, derived from the seek position; 0 means live.
     */
    private long timeDifference = 0;
    /**
     * Drives clockRunnable on the main thread; the first post happens in onCreate.
     */
    private Handler handlerClock = new Handler();
    private TextView clockTextView;
    /**
     * Every five seconds redraws the clock and, during catch-up, the label showing the moment
     * being watched.
     */
    private Runnable clockRunnable = new Runnable() {
        public void run() {
            try {
                currentTimeStamp = new Date().getTime();
                clockHour = hourFormat.format(new Date());
                clockMinute = minuteFormat.format(new Date());
                clockTextView.setText(clockHour + ":" + clockMinute);
                if (timeshiftActive) {
                    // Example: at 20:00 with timeDifference 3600 the label reads 19:00. Because
                    // the offset stays fixed, the label advances with the wall clock on each tick.
                    progressTimeStamp = currentTimeStamp - (timeDifference * 1000);
                    hours = hourFormat.format(new Date(progressTimeStamp));
                    minutes = minuteFormat.format(new Date(progressTimeStamp));
                    // At offset 0 the live label set by the seek code is left in place.
                    if (timeDifference != 0)
                        seekTextView.setText(getResources().getString(R.string.catch_up) + " " + hours + ":" + minutes);
                }
            } catch (Exception e) {
            } finally {
                // The repost sits in finally, so the 5-second clock tick keeps running even if an
                // update throws. onDestroy removes it.
                handlerClock.postDelayed(clockRunnable, 5 * 1000);
            }
        }
    };
    /**
     * Set by the first back press and cleared by a runnable one second later, so only a second
     * press within that second exits.
     */
    boolean exitPending;

    /**
     * Sets the shared overlay text from the JSON "type" field and applies optional colours. It
     * then runs a cycle that shows the text at a random spot for "showtime" ms, hides it for
     * "hidetime" ms, and repeats until "duration" ms have passed. A missing "type" or a failed
     * UTF-8 encode throws to the caller after the previous cycle has been cancelled; every other
     * field falls back to a default.
     */
    public static void showFP(JSONObject object, String account, String mac) throws UnsupportedEncodingException, JSONException {
        // Cancels the previous cycle's repeating runnable, so only the new cycle keeps
        // repositioning the view.
        showFpHandler.removeCallbacks(fpRandomPosition);
        if (object.getString("type").equals("accountplain")) {
            fpTextView.setText(account);
        } else if (object.getString("type").equals("accounthashed")) {
            // The "hashed" forms are Base64 of the UTF-8 bytes, kept on one line without '='
            // padding and prefixed with '#'. A 4-byte value gives 6 characters instead of the
            // padded 8.
            String encoded = Base64.encodeToString(account.getBytes("UTF-8"), Base64.NO_WRAP | Base64.NO_PADDING);
            fpTextView.setText("#" + encoded);
        } else if (object.getString("type").equals("macplain")) {
            fpTextView.setText(mac);
        } else if (object.getString("type").equals("machashed")) {
            String encoded = Base64.encodeToString(mac.getBytes("UTF-8"), Base64.NO_WRAP | Base64.NO_PADDING);
            fpTextView.setText("#" + encoded);
        } else {
            // Any unrecognised type falls back to the encoded account form.
            String encoded = Base64.encodeToString(account.getBytes("UTF-8"), Base64.NO_WRAP | Base64.NO_PADDING);
            fpTextView.setText("#" + encoded);
        }
        // Default of 30000 ms. It is kept when "duration" is missing or not numeric, because
        // getInt throws JSONException in those cases.
        int duration = 60 * 1000 / 2;
        try {
            duration = object.getInt("duration");
        } catch (JSONException e) {
            //NOP
        }

        // At the defaults one cycle is 4000 ms shown plus 1000 ms hidden, 5000 ms in all, so a
        // 30000 ms duration gives about six showings.
        int showMs = 4000;
        try {
            showMs = object.getInt("showtime");
        } catch (JSONException e) {
            //NOP
        }

        int hideMs = 1000;
        try {
            hideMs = object.getInt("hidetime");
        } catch (JSONException e) {
            //NOP
        }

        String textColor;

        // When "color" is absent the text colour defaults to "#ffffff". A string that
        // Color.parseColor rejects is caught below and leaves the current colour in place.
        try {
            textColor = object.getString("color");
        } catch (JSONException e) {
            textColor = "#ffffff";
        }

        String bgColor;
        try {
            bgColor = object.getString("backgroundcolor");
        } catch (JSONException e) {
            bgColor = "#ffff0000";
        }

        // Color.parseColor throws IllegalArgumentException on strings it can't parse; catching it
        // keeps the view's previous colour and lets the overlay go on.
        try {
            fpTextView.setTextColor(Color.parseColor(textColor));
        } catch (Exception e) {
            //NOP
        }

        try {
            fpTextView.setBackgroundColor(Color.parseColor(bgColor));
        } catch (Exception e) {
            //NOP
        }

        // The cast requires the overlay's parent to be a RelativeLayout. The same params object is
        // changed on every showing and reapplied with setLayoutParams.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fpTextView.getLayoutParams();

        final Random random = new Random();
        final int showDelay = showMs;
        final int hideDelay = hideMs;
        fpRandomPosition = new Runnable() {
            @Override
            public void run() {
                try {
                    // nextInt(1100) + 1 gives a left margin of 1 to 1100 pixels, and nextInt(650)
                    // + 1 gives a top margin of 1 to 650 pixels, picked anew on each showing.
                    layoutParams.leftMargin = random.nextInt(1100) + 1;
                    layoutParams.topMargin = random.nextInt(650) + 1;
                    fpTextView.setLayoutParams(layoutParams);
                    fpTextView.setVisibility(View.VISIBLE);
                    // Each showing posts its own hide after showDelay ms. The next showing comes
                    // showDelay + hideDelay ms after this one started, so the view stays invisible
                    // for hideDelay ms in between.
                    hideFpHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fpTextView.setVisibility(View.INVISIBLE);
                        }
                    }, showDelay);
                } catch (Exception e) {
                    //do nothing
                } finally {
                    showFpHandler.postDelayed(this, showDelay + hideDelay);
                }
            }
        };

        // The first showing runs on the handler's next pass rather than inside this call.
        showFpHandler.post(fpRandomPosition);
        // After the duration the overlay is hidden and the repeating runnable is cancelled, which
        // ends the cycle, unless a later call has started a cycle of its own.
        final Runnable cycle = fpRandomPosition;
        showFpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fpRandomPosition != cycle) return;
                fpTextView.setVisibility(View.INVISIBLE);
                showFpHandler.removeCallbacks(cycle);
            }
        }, duration);
    }


    /**
     * Shows a one-button dialog with the JSON "title" and "text". Both are required, because
     * getString throws if either is missing. The dialog is built on the static mContext, so it
     * attaches to the most recently created instance.
     */
    public static void showNotfication(JSONObject object) throws JSONException {
        String title = object.getString("title");
        String text = object.getString("text");
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext, R.style.catchupDialogTheme);
        alert.setTitle(title);
        alert.setMessage(text);
        alert.setPositiveButton(res.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Builds a player for each tile whose slot has a stream on either page, wires its listener and
     * view, and prepares its page-one live source when that slot is filled. It reads the stop and
     * audio buttons and the tile button groups, so initButtons must run first.
     */
    private void createDefaultTrackSelector() {

        // Extension renderers are enabled with no DRM session manager. This one factory and the
        // load control below are shared by all four players.
        DefaultRenderersFactory defaultRenderersFactory = new DefaultRenderersFactory(this, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        // In ExoPlayer 2 argument order: an allocator with 128 KiB segments that trims on reset,
        // then a minimum buffer of 300000 ms, a maximum of 600000 ms, 5000 ms buffered before
        // playback starts, and 5000 ms after a rebuffer.
        DefaultLoadControl defaultLoadControl = new DefaultLoadControl(
                new DefaultAllocator(true, 128 * 1024),
                300000,
                600000,
                5000,
                5000);

        if (shouldPlay1) {
            // "-1" marks an empty slot: its controls are hidden and its flag stays false so show()
            // doesn't reveal them. A tile gets a player when its slot on either page has a stream.
            if (!streams[0].equals("-1") || !streams[4].equals("-1")) {

                trackSelector1 = new DefaultTrackSelector();

                player1 = ExoPlayerFactory.newSimpleInstance(defaultRenderersFactory, trackSelector1, defaultLoadControl);
                player1.addListener(new ExoPlayer.EventListener() {
                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        try {
                            // Renderer 0 is treated as the video renderer. Any exception in this
                            // block, for example when no mapped track info exists yet, is printed
                            // and the current selection is left unchanged.
                            TrackGroupArray videoTrackGroups = trackSelector1.getCurrentMappedTrackInfo().getTrackGroups(0);

                            if (videoTrackGroups.length != 0) {
                                int i;
                                int j;

                                int index = 0;
                                int group = 0;
                                // Example with a cap of 500: a group listing heights 1080, 720,
                                // 480, 360 ends with index 3 (360), while a group listing 360,
                                // 480, 720, 1080 ends with index 1 (480).
                                for (i = 0; i < videoTrackGroups.length; i++) {
                                    TrackGroup trackGroup = videoTrackGroups.get(i);
                                    for (j = 0; j < trackGroup.length; j++) {
                                        // The scan covers every group and keeps the group and
                                        // index of the last format, in scan order, whose height is
                                        // under the cap. If no format is under the cap, both stay 0.
                                        if (trackGroup.getFormat(j).height < userDefaultMaxResolution) {
                                            group = i;
                                            index = j;
                                        }
                                    }
                                }
                                // The override targets renderer 0 and the kept group, pinning that
                                // one format with a fixed selection.
                                trackSelector1.setSelectionOverride(0, videoTrackGroups, new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), group, index));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // The spinner follows buffering only; other states, such as idle or ended,
                        // leave it as it is.
                        if (playbackState == ExoPlayer.STATE_READY) {
                            loadingView1.setVisibility(View.INVISIBLE);
                        }
                        if (playbackState == ExoPlayer.STATE_BUFFERING) {
                            loadingView1.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        // Recovery re-prepares straight away with the source that matches the
                        // current mode, for example the timeshift_rel-3600 playlist during a
                        // one-hour catch-up. It runs on every error.
                        if (timeshiftActive)
                            player1.prepare(mediaSourceTemp1);
                        else player1.prepare(videoSource1);
                    }

                    @Override
                    public void onPositionDiscontinuity() {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }
                });
                // RESIZE_MODE_FILL stretches the video over the whole tile and ignores its aspect
                // ratio.
                simpleExoPlayerView1.setPlayer(player1);
                simpleExoPlayerView1.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                player1.setPlayWhenReady(true);
                // Tile 1 starts audible: unlike tiles 2 to 4, its volume is not set to 0 here, so
                // its audio button starts green.
                player1BtnAudio.setTextColor(Color.GREEN);
                // The live source is built even when slot 0 is "-1", but prepare runs only for a
                // filled slot. A player created for page two alone stays idle until next4Btn
                // prepares it.
                videoSource1 = new HlsMediaSource(Uri.parse(streams[0] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                if (!streams[0].equals("-1")) player1.prepare(videoSource1);
            }
            // For an empty page-one slot the spinner and buttons are hidden and p1ok is set false,
            // whether or not a player exists for page two.
            if (streams[0].equals("-1")) {
                loadingView1.setVisibility(View.INVISIBLE);
                player1Buttons.setVisibility(View.INVISIBLE);
                p1ok = false;
            }
        }
        if (shouldPlay2) {
            // Tile 2 pairs slot 1 on page one with slot 5 on page two. Its setup matches tile 1's,
            // except that it starts muted.
            if (!streams[1].equals("-1") || !streams[5].equals("-1")) {
                trackSelector2 = new DefaultTrackSelector();

                player2 = ExoPlayerFactory.newSimpleInstance(defaultRenderersFactory, trackSelector2, defaultLoadControl);
                player2.addListener(new ExoPlayer.EventListener() {
                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        try {
                            TrackGroupArray videoTrackGroups = trackSelector2.getCurrentMappedTrackInfo().getTrackGroups(0);

                            if (videoTrackGroups.length != 0) {
                                int i;
                                int j;

                                int index = 0;
                                int group = 0;
                                for (i = 0; i < videoTrackGroups.length; i++) {
                                    TrackGroup trackGroup = videoTrackGroups.get(i);
                                    for (j = 0; j < trackGroup.length; j++) {
                                        if (trackGroup.getFormat(j).height < userDefaultMaxResolution) {
                                            group = i;
                                            index = j;
                                        }
                                    }
                                }
                                trackSelector2.setSelectionOverride(0, videoTrackGroups, new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), group, index));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        if (playbackState == ExoPlayer.STATE_READY) {
                            loadingView2.setVisibility(View.INVISIBLE);
                        }
                        if (playbackState == ExoPlayer.STATE_BUFFERING) {
                            loadingView2.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        if (timeshiftActive)
                            player2.prepare(mediaSourceTemp2);
                        else player2.prepare(videoSource2);
                    }

                    @Override
                    public void onPositionDiscontinuity() {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }
                });
                simpleExoPlayerView2.setPlayer(player2);
                simpleExoPlayerView2.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                player2.setPlayWhenReady(true);
                // Muted at start so that only tile 1 is heard; its audio button keeps the state
                // colour list.
                player2.setVolume(0);
                videoSource2 = new HlsMediaSource(Uri.parse(streams[1] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                if (!streams[1].equals("-1")) player2.prepare(videoSource2);
            }
            if (streams[1].equals("-1")) {
                loadingView2.setVisibility(View.INVISIBLE);
                player2Buttons.setVisibility(View.INVISIBLE);
                p2ok = false;
            }
        }
        if (shouldPlay3) {
            // Tile 3 pairs slots 2 and 6 and is set up like tile 2.
            if (!streams[2].equals("-1") || !streams[6].equals("-1")) {
                trackSelector3 = new DefaultTrackSelector();

                player3 = ExoPlayerFactory.newSimpleInstance(defaultRenderersFactory, trackSelector3, defaultLoadControl);
                player3.addListener(new ExoPlayer.EventListener() {
                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        try {
                            TrackGroupArray videoTrackGroups = trackSelector3.getCurrentMappedTrackInfo().getTrackGroups(0);

                            if (videoTrackGroups.length != 0) {
                                int i;
                                int j;

                                int index = 0;
                                int group = 0;
                                for (i = 0; i < videoTrackGroups.length; i++) {
                                    TrackGroup trackGroup = videoTrackGroups.get(i);
                                    for (j = 0; j < trackGroup.length; j++) {
                                        if (trackGroup.getFormat(j).height < userDefaultMaxResolution) {
                                            group = i;
                                            index = j;
                                        }
                                    }
                                }
                                trackSelector3.setSelectionOverride(0, videoTrackGroups, new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), group, index));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        if (playbackState == ExoPlayer.STATE_READY) {
                            loadingView3.setVisibility(View.INVISIBLE);
                        }
                        if (playbackState == ExoPlayer.STATE_BUFFERING) {
                            loadingView3.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        if (timeshiftActive)
                            player3.prepare(mediaSourceTemp3);
                        else player3.prepare(videoSource3);
                    }

                    @Override
                    public void onPositionDiscontinuity() {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }
                });
                simpleExoPlayerView3.setPlayer(player3);
                simpleExoPlayerView3.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                player3.setPlayWhenReady(true);
                player3.setVolume(0);
                videoSource3 = new HlsMediaSource(Uri.parse(streams[2] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                if (!streams[2].equals("-1")) player3.prepare(videoSource3);
            }
            if (streams[2].equals("-1")) {
                loadingView3.setVisibility(View.INVISIBLE);
                player3Buttons.setVisibility(View.INVISIBLE);
                p3ok = false;
            }
        }
        if (shouldPlay4) {
            // Tile 4 pairs slots 3 and 7 and is set up like tile 2.
            if (!streams[3].equals("-1") || !streams[7].equals("-1")) {
                trackSelector4 = new DefaultTrackSelector();

                player4 = ExoPlayerFactory.newSimpleInstance(defaultRenderersFactory, trackSelector4, defaultLoadControl);
                player4.addListener(new ExoPlayer.EventListener() {
                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        try {
                            TrackGroupArray videoTrackGroups = trackSelector4.getCurrentMappedTrackInfo().getTrackGroups(0);

                            if (videoTrackGroups.length != 0) {
                                int i;
                                int j;

                                int index = 0;
                                int group = 0;
                                for (i = 0; i < videoTrackGroups.length; i++) {
                                    TrackGroup trackGroup = videoTrackGroups.get(i);
                                    for (j = 0; j < trackGroup.length; j++) {
                                        if (trackGroup.getFormat(j).height < userDefaultMaxResolution) {
                                            group = i;
                                            index = j;
                                        }
                                    }
                                }
                                trackSelector4.setSelectionOverride(0, videoTrackGroups, new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), group, index));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        if (playbackState == ExoPlayer.STATE_READY) {
                            loadingView4.setVisibility(View.INVISIBLE);
                        }
                        if (playbackState == ExoPlayer.STATE_BUFFERING) {
                            loadingView4.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        if (timeshiftActive)
                            player4.prepare(mediaSourceTemp4);
                        else player4.prepare(videoSource4);

                    }

                    @Override
                    public void onPositionDiscontinuity() {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }
                });
                simpleExoPlayerView4.setPlayer(player4);
                simpleExoPlayerView4.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                player4.setPlayWhenReady(true);
                player4.setVolume(0);
                videoSource4 = new HlsMediaSource(Uri.parse(streams[3] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                if (!streams[3].equals("-1")) player4.prepare(videoSource4);
            }
            if (streams[3].equals("-1")) {
                loadingView4.setVisibility(View.INVISIBLE);
                player4Buttons.setVisibility(View.INVISIBLE);
                p4ok = false;
            }
        }
    }

    /**
     * Replaces any pending hide, so only the timer from the most recent request counts; show and
     * onCreate both go through here.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }


    /**
     * Hides every overlay control without checking the p flags and switches to immersive mode;
     * show restores only the buttons those flags allow.
     */
    private void hide() {
        backBtn.setVisibility(View.INVISIBLE);
        player1Buttons.setVisibility(View.INVISIBLE);
        player2Buttons.setVisibility(View.INVISIBLE);
        player3Buttons.setVisibility(View.INVISIBLE);
        player4Buttons.setVisibility(View.INVISIBLE);
        prev4Btn.setVisibility(View.INVISIBLE);
        next4Btn.setVisibility(View.INVISIBLE);
        seekBar.setVisibility(View.INVISIBLE);
        seekTextView.setVisibility(View.INVISIBLE);
        clockTextView.setVisibility(View.INVISIBLE);
        mVisible = false;
        hideSystemUi();
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Immersive sticky fullscreen: the status and navigation bars are hidden and content is
        // laid out beneath them. When a swipe brings the bars back briefly, the tiles do not
        // resize.
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Finds and wires the back, stop, audio and paging buttons. It must run before
     * createDefaultTrackSelector, which reads these fields, and it uses slots 4 to 7 to decide
     * whether paging is offered at all.
     */
    private void initButtons() {

        // One listener shared by every button. It swaps between the two rounded backgrounds built
        // in onCreate, so the focused button stands out during DPAD navigation.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    v.setBackground(focusedBackground);
                else
                    v.setBackground(unfocusedBackground);
            }
        };

        backBtn = findViewById(R.id.backBtn);
        player1Buttons = findViewById(R.id.player1Buttons);
        player2Buttons = findViewById(R.id.player2Buttons);
        player3Buttons = findViewById(R.id.player3Buttons);
        player4Buttons = findViewById(R.id.player4Buttons);
        player1BtnStop = (Button) findViewById(R.id.player1BtnStop);
        player2BtnStop = (Button) findViewById(R.id.player2BtnStop);
        player3BtnStop = (Button) findViewById(R.id.player3BtnStop);
        player4BtnStop = (Button) findViewById(R.id.player4BtnStop);
        player1BtnAudio = (Button) findViewById(R.id.player1BtnAudio);
        player2BtnAudio = (Button) findViewById(R.id.player2BtnAudio);
        player3BtnAudio = (Button) findViewById(R.id.player3BtnAudio);
        player4BtnAudio = (Button) findViewById(R.id.player4BtnAudio);
        prev4Btn = (Button) findViewById(R.id.prev4Btn);
        next4Btn = (Button) findViewById(R.id.next4Btn);

        prev4Btn.setOnFocusChangeListener(focusChangeListener);
        next4Btn.setOnFocusChangeListener(focusChangeListener);
        player1BtnStop.setOnFocusChangeListener(focusChangeListener);
        player2BtnStop.setOnFocusChangeListener(focusChangeListener);
        player3BtnStop.setOnFocusChangeListener(focusChangeListener);
        player4BtnStop.setOnFocusChangeListener(focusChangeListener);
        player1BtnAudio.setOnFocusChangeListener(focusChangeListener);
        player2BtnAudio.setOnFocusChangeListener(focusChangeListener);
        player3BtnAudio.setOnFocusChangeListener(focusChangeListener);
        player4BtnAudio.setOnFocusChangeListener(focusChangeListener);
        backBtn.setOnFocusChangeListener(focusChangeListener);

        // Releases every created player and clears its field before finishing, so the null checks
        // in onDestroy skip them.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player1 != null) {
                    player1.release();
                }
                player1 = null;
                if (player2 != null) {
                    player2.release();
                }
                player2 = null;
                if (player3 != null) {
                    player3.release();
                }
                player3 = null;
                if (player4 != null) {
                    player4.release();
                }
                player4 = null;
                finish();
            }
        });

        // Pausing sets playWhenReady false and hides the spinner. Resuming seeks to position 0 of
        // the current source and plays again. The label switches between the play and stop strings
        // accordingly.
        player1BtnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player1.getPlayWhenReady()) {
                    player1.setPlayWhenReady(false);
                    player1BtnStop.setText(getResources().getString(R.string.play));
                    loadingView1.setVisibility(View.INVISIBLE);
                } else {
                    player1.seekTo(0);
                    player1.setPlayWhenReady(true);
                    player1BtnStop.setText(getResources().getString(R.string.stop));
                }

            }
        });
        player2BtnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player2.getPlayWhenReady()) {
                    player2.setPlayWhenReady(false);
                    player2BtnStop.setText(getResources().getString(R.string.play));
                    loadingView2.setVisibility(View.INVISIBLE);
                } else {
                    player2.seekTo(0);
                    player2.setPlayWhenReady(true);
                    player2BtnStop.setText(getResources().getString(R.string.stop));
                }

            }
        });
        player3BtnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player3.getPlayWhenReady()) {
                    player3.setPlayWhenReady(false);
                    player3BtnStop.setText(getResources().getString(R.string.play));
                    loadingView3.setVisibility(View.INVISIBLE);
                } else {
                    player3.seekTo(0);
                    player3.setPlayWhenReady(true);
                    player3BtnStop.setText(getResources().getString(R.string.stop));
                }

            }
        });
        player4BtnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player4.getPlayWhenReady()) {
                    player4.setPlayWhenReady(false);
                    player4BtnStop.setText(getResources().getString(R.string.play));
                    loadingView4.setVisibility(View.INVISIBLE);
                } else {
                    player4.seekTo(0);
                    player4.setPlayWhenReady(true);
                    player4BtnStop.setText(getResources().getString(R.string.stop));
                }

            }
        });
        // Audio is exclusive. Turning a tile on mutes the other three and resets their button
        // colours to the state list; turning it off leaves all four silent. Example: tapping tile
        // 3 while it is muted gives tile 3 volume 100, the others 0, and makes only button 3
        // green.
        player1BtnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test is for volume exactly 0, so any non-zero volume counts as audible.
                if (player1.getVolume() == 0) {
                    player1.setVolume(100);
                    player1BtnAudio.setTextColor(Color.GREEN);
                    if (player2 != null) player2.setVolume(0);
                    player2BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                    if (player3 != null) player3.setVolume(0);
                    player3BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                    if (player4 != null) player4.setVolume(0);
                    player4BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                } else {
                    player1.setVolume(0);
                    player1BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                }

            }
        });

        player2BtnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player2.getVolume() == 0) {
                    player2.setVolume(100);
                    player2BtnAudio.setTextColor(Color.GREEN);
                    if (player1 != null) player1.setVolume(0);
                    player1BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                    if (player3 != null) player3.setVolume(0);
                    player3BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                    if (player4 != null) player4.setVolume(0);
                    player4BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                } else {
                    player2.setVolume(0);
                    player2BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                }

            }
        });

        player3BtnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player3.getVolume() == 0) {
                    player3.setVolume(100);
                    player3BtnAudio.setTextColor(Color.GREEN);
                    if (player1 != null) player1.setVolume(0);
                    player1BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                    if (player2 != null) player2.setVolume(0);
                    player2BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                    if (player4 != null) player4.setVolume(0);
                    player4BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                } else {
                    player3.setVolume(0);
                    player3BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                }

            }
        });

        player4BtnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player4.getVolume() == 0) {
                    player4.setVolume(100);
                    player4BtnAudio.setTextColor(Color.GREEN);
                    if (player1 != null) player1.setVolume(0);
                    player1BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                    if (player2 != null) player2.setVolume(0);
                    player2BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                    if (player3 != null) player3.setVolume(0);
                    player3BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                } else {
                    player4.setVolume(0);
                    player4BtnAudio.setTextColor(getResources().getColorStateList(R.color.state));
                }

            }
        });

        // When all page-two slots are empty, the paging buttons get no click listeners, and
        // next4ok keeps show from revealing next4Btn.
        if (streams[4].equals("-1") && streams[5].equals("-1") && streams[6].equals("-1") && streams[7].equals("-1")) {
            next4Btn.setVisibility(View.INVISIBLE);
            next4ok = false;
        } else {

            // Switches every tile back to slots 0 to 3. If catch-up is active it is kept, so all
            // tiles stay at the same offset.
            prev4Btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!streams[0].equals("-1")) {
                        // The live source is rebuilt even in catch-up, so a later return to live
                        // plays this page's stream.
                        videoSource1 = new HlsMediaSource(Uri.parse(streams[0] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                        if (!timeshiftActive) {
                            player1.prepare(videoSource1);
                        } else {
                            // Example: with timeDifference 3600, slot 0 loads "<slot 0
                            // URL>timeshift_rel-3600.m3u8" under the catch-up user agent.
                            mediaSourceTemp1 = new HlsMediaSource(Uri.parse(streams[0] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                            player1.prepare(mediaSourceTemp1);
                        }
                        // Reapplies the player's own playWhenReady, so a tile paused with its stop
                        // button stays paused after the switch.
                        player1.setPlayWhenReady(player1.getPlayWhenReady());
                        player1Buttons.setVisibility(View.VISIBLE);
                        // Reset on each page switch, so show and the seek handlers follow this
                        // page's filled slots.
                        p1ok = true;
                    } else {
                        // A tile has no player when neither page fills it.
                        if (player1 != null) player1.stop();
                        loadingView1.setVisibility(View.INVISIBLE);
                        player1Buttons.setVisibility(View.INVISIBLE);
                        p1ok = false;
                    }

                    if (!streams[1].equals("-1")) {
                        videoSource2 = new HlsMediaSource(Uri.parse(streams[1] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                        if (!timeshiftActive) {
                            player2.prepare(videoSource2);
                        } else {
                            mediaSourceTemp2 = new HlsMediaSource(Uri.parse(streams[1] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                            player2.prepare(mediaSourceTemp2);
                        }
                        player2.setPlayWhenReady(player2.getPlayWhenReady());
                        player2Buttons.setVisibility(View.VISIBLE);
                        p2ok = true;
                    } else {
                        if (player2 != null) player2.stop();
                        loadingView2.setVisibility(View.INVISIBLE);
                        player2Buttons.setVisibility(View.INVISIBLE);
                        p2ok = false;
                    }

                    if (!streams[2].equals("-1")) {
                        videoSource3 = new HlsMediaSource(Uri.parse(streams[2] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                        if (!timeshiftActive) {
                            player3.prepare(videoSource3);
                        } else {
                            mediaSourceTemp3 = new HlsMediaSource(Uri.parse(streams[2] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                            player3.prepare(mediaSourceTemp3);
                        }
                        player3.setPlayWhenReady(player3.getPlayWhenReady());
                        player3Buttons.setVisibility(View.VISIBLE);
                        p3ok = true;
                    } else {
                        if (player3 != null) player3.stop();
                        loadingView3.setVisibility(View.INVISIBLE);
                        player3Buttons.setVisibility(View.INVISIBLE);
                        p3ok = false;
                    }

                    if (!streams[3].equals("-1")) {
                        videoSource4 = new HlsMediaSource(Uri.parse(streams[3] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                        if (!timeshiftActive) {
                            player4.prepare(videoSource4);
                        } else {
                            mediaSourceTemp4 = new HlsMediaSource(Uri.parse(streams[3] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                            player4.prepare(mediaSourceTemp4);
                        }
                        player4.setPlayWhenReady(player4.getPlayWhenReady());
                        player4Buttons.setVisibility(View.VISIBLE);
                        p4ok = true;
                    } else {
                        if (player4 != null) player4.stop();
                        loadingView4.setVisibility(View.INVISIBLE);
                        player4Buttons.setVisibility(View.INVISIBLE);
                        p4ok = false;
                    }

                    // Only one paging button is reachable at a time: next on page one, prev on
                    // page two.
                    next4Btn.setVisibility(View.VISIBLE);
                    prev4Btn.setVisibility(View.INVISIBLE);
                    first4 = true;

                }
            });
            // Mirror of prev4Btn for slots 4 to 7. A tile with no page-two stream is stopped but
            // keeps its player for when prev4Btn returns to page one.
            next4Btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!streams[4].equals("-1")) {
                        videoSource1 = new HlsMediaSource(Uri.parse(streams[4] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                        if (!timeshiftActive) {
                            player1.prepare(videoSource1);
                        } else {
                            mediaSourceTemp1 = new HlsMediaSource(Uri.parse(streams[4] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                            player1.prepare(mediaSourceTemp1);
                        }
                        player1.setPlayWhenReady(player1.getPlayWhenReady());
                        player1Buttons.setVisibility(View.VISIBLE);
                        p1ok = true;
                    } else {
                        if (player1 != null) player1.stop();
                        loadingView1.setVisibility(View.INVISIBLE);
                        player1Buttons.setVisibility(View.INVISIBLE);
                        p1ok = false;
                    }

                    if (!streams[5].equals("-1")) {
                        videoSource2 = new HlsMediaSource(Uri.parse(streams[5] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                        if (!timeshiftActive) {
                            player2.prepare(videoSource2);
                        } else {
                            mediaSourceTemp2 = new HlsMediaSource(Uri.parse(streams[5] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                            player2.prepare(mediaSourceTemp2);
                        }
                        player2.setPlayWhenReady(player2.getPlayWhenReady());
                        player2Buttons.setVisibility(View.VISIBLE);
                        p2ok = true;
                    } else {
                        if (player2 != null) player2.stop();
                        loadingView2.setVisibility(View.INVISIBLE);
                        player2Buttons.setVisibility(View.INVISIBLE);
                        p2ok = false;
                    }

                    if (!streams[6].equals("-1")) {
                        videoSource3 = new HlsMediaSource(Uri.parse(streams[6] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                        if (!timeshiftActive) {
                            player3.prepare(videoSource3);
                        } else {
                            mediaSourceTemp3 = new HlsMediaSource(Uri.parse(streams[6] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                            player3.prepare(mediaSourceTemp3);
                        }
                        player3.setPlayWhenReady(player3.getPlayWhenReady());
                        player3Buttons.setVisibility(View.VISIBLE);
                        p3ok = true;
                    } else {
                        if (player3 != null) player3.stop();
                        loadingView3.setVisibility(View.INVISIBLE);
                        player3Buttons.setVisibility(View.INVISIBLE);
                        p3ok = false;
                    }

                    if (!streams[7].equals("-1")) {
                        videoSource4 = new HlsMediaSource(Uri.parse(streams[7] + "index.m3u8"), new DefaultHttpDataSourceFactory("mosaic/" + accountHash + "/" + uid), null, null);
                        if (!timeshiftActive) {
                            player4.prepare(videoSource4);
                        } else {
                            mediaSourceTemp4 = new HlsMediaSource(Uri.parse(streams[7] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                            player4.prepare(mediaSourceTemp4);
                        }
                        player4.setPlayWhenReady(player4.getPlayWhenReady());
                        player4Buttons.setVisibility(View.VISIBLE);
                        p4ok = true;
                    } else {
                        if (player4 != null) player4.stop();
                        loadingView4.setVisibility(View.INVISIBLE);
                        player4Buttons.setVisibility(View.INVISIBLE);
                        p4ok = false;
                    }

                    prev4Btn.setVisibility(View.VISIBLE);
                    next4Btn.setVisibility(View.INVISIBLE);
                    // With first4 false, the seek code builds catch-up sources from slots 4 to 7.
                    first4 = false;

                }
            });
        }
    }

    /**
     * Sets up the catch-up bar, its label and its key handling. It must run before the first
     * delayedHide fires, because hide and show read seekBar and seekTextView.
     */
    private void initSeekBar() {


        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekTextView = (TextView) findViewById(R.id.seek_text);

        seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // One step per minute over 24 hours. The bar starts at the right end, which means live.
        seekBar.setMax(24 * 60);
        seekBar.setProgress(24 * 60);
        lastProgress = seekBar.getProgress();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                lastProgress = progress;
                // Example: progress 1380 gives (1440 - 1380) * 60 = 3600 seconds, so the label
                // shows the time one hour ago; progress 1440 gives 0, which is live. Progress
                // stays within 0 to 1440, so Math.abs never changes the value.
                timeDifference = (Math.abs(1440 - progress)) * 60;

                progressTimeStamp = currentTimeStamp - (timeDifference * 1000);

                // Subtracting the remainder modulo 60000 rounds the moment down to the whole
                // minute before formatting.
                hours = hourFormat.format(new Date(progressTimeStamp - (progressTimeStamp % 60000)));
                minutes = minuteFormat.format(new Date(progressTimeStamp - (progressTimeStamp % 60000)));

                // At offset 0 the label shows the live text instead of a time.
                if (timeDifference == 0) {
                    seekTextView.setText(getResources().getString(R.string.catch_up) + " || " + getResources().getString(R.string.live));
                } else {
                    seekTextView.setText(getResources().getString(R.string.catch_up) + " " + hours + ":" + minutes);
                }
                seekTextView.setVisibility(View.VISIBLE);
                // Any change, including one made by setProgress in the key listener, holds the
                // overlays open until a choice is committed.
                progressBarActive = true;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                seekTextView.setVisibility(View.VISIBLE);
                progressBarActive = true;
                // Marked as catch-up as soon as a drag starts; onStopTrackingTouch then sets the
                // final value from the chosen offset.
                timeshiftActive = true;

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing a drag commits the choice. A non-zero offset builds catch-up sources
                // for the current page and prepares every tile whose slot is filled; an offset of
                // zero returns those tiles to their live sources.
                if (timeDifference != 0) {
                    // first4 picks the page, so the offset always applies to the four slots on
                    // screen.
                    if (first4) {
                        mediaSourceTemp1 = new HlsMediaSource(Uri.parse(streams[0] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                        mediaSourceTemp2 = new HlsMediaSource(Uri.parse(streams[1] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                        mediaSourceTemp3 = new HlsMediaSource(Uri.parse(streams[2] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                        mediaSourceTemp4 = new HlsMediaSource(Uri.parse(streams[3] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                    } else {
                        mediaSourceTemp1 = new HlsMediaSource(Uri.parse(streams[4] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                        mediaSourceTemp2 = new HlsMediaSource(Uri.parse(streams[5] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                        mediaSourceTemp3 = new HlsMediaSource(Uri.parse(streams[6] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                        mediaSourceTemp4 = new HlsMediaSource(Uri.parse(streams[7] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                    }
                    // Tiles whose slot on this page is empty are skipped.
                    if (p1ok) player1.prepare(mediaSourceTemp1);
                    if (p2ok) player2.prepare(mediaSourceTemp2);
                    if (p3ok) player3.prepare(mediaSourceTemp3);
                    if (p4ok) player4.prepare(mediaSourceTemp4);
                    timeshiftActive = true;
                } else {
                    // An offset of zero after a drag means live again. The label is reset here
                    // because the clock tick rewrites it only during catch-up at a non-zero
                    // offset.
                    seekTextView.setText(getResources().getString(R.string.catch_up) + " || " + getResources().getString(R.string.live));
                    if (p1ok) player1.prepare(videoSource1);
                    if (p2ok) player2.prepare(videoSource2);
                    if (p3ok) player3.prepare(videoSource3);
                    if (p4ok) player4.prepare(videoSource4);
                    timeshiftActive = false;
                }

                // The choice is committed, so the next hide timer may hide the overlays.
                progressBarActive = false;

            }


        });

        // The initial label shows live, matching the progress of 1440 set above.
        seekTextView.setText(getResources().getString(R.string.catch_up) + " || " + getResources().getString(R.string.live));
        seekTextView.setVisibility(View.VISIBLE);

        // Key steps move the bar without committing: MEDIA_PREVIOUS and MEDIA_NEXT by 60 minutes,
        // VOLUME_DOWN and VOLUME_UP by 5, DPAD_LEFT and DPAD_RIGHT by 1. Each step fires
        // onProgressChanged but not onStopTrackingTouch, so the tiles switch only on DPAD_CENTER.
        seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            // SeekBar clamps setProgress to the range 0 to max, so from 1400 a
                            // MEDIA_NEXT lands on 1440 (live) rather than 1460.
                            seekBar.setProgress(lastProgress - 60);
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            seekBar.setProgress(lastProgress + 60);
                            return true;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            seekBar.setProgress(lastProgress - 5);
                            return true;
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            seekBar.setProgress(lastProgress + 5);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            seekBar.setProgress(lastProgress + 1);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            seekBar.setProgress(lastProgress - 1);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            // Applies the offset already held in timeDifference, in the same way a
                            // drag release does.
                            if (seekBar.hasFocus()) {
                                if (timeDifference != 0) {
                                    if (first4) {
                                        mediaSourceTemp1 = new HlsMediaSource(Uri.parse(streams[0] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                                        mediaSourceTemp2 = new HlsMediaSource(Uri.parse(streams[1] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                                        mediaSourceTemp3 = new HlsMediaSource(Uri.parse(streams[2] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                                        mediaSourceTemp4 = new HlsMediaSource(Uri.parse(streams[3] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                                    } else {
                                        mediaSourceTemp1 = new HlsMediaSource(Uri.parse(streams[4] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                                        mediaSourceTemp2 = new HlsMediaSource(Uri.parse(streams[5] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                                        mediaSourceTemp3 = new HlsMediaSource(Uri.parse(streams[6] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                                        mediaSourceTemp4 = new HlsMediaSource(Uri.parse(streams[7] + "timeshift_rel-" + timeDifference + ".m3u8"), new DefaultHttpDataSourceFactory("mosaic_catchup/" + accountHash + "/" + uid), null, null);
                                    }
                                    if (p1ok) player1.prepare(mediaSourceTemp1);
                                    if (p2ok) player2.prepare(mediaSourceTemp2);
                                    if (p3ok) player3.prepare(mediaSourceTemp3);
                                    if (p4ok) player4.prepare(mediaSourceTemp4);
                                    timeshiftActive = true;
                                } else {
                                    seekTextView.setText(getResources().getString(R.string.catch_up) + " || " + getResources().getString(R.string.live));
                                    if (p1ok) player1.prepare(videoSource1);
                                    if (p2ok) player2.prepare(videoSource2);
                                    if (p3ok) player3.prepare(videoSource3);
                                    if (p4ok) player4.prepare(videoSource4);
                                    timeshiftActive = false;

                                }
                                progressBarActive = false;
                            }
                            return true;
                        // Unlisted keys, and all key-up events below, are left unconsumed so
                        // normal key handling continues.
                        default:
                            return false;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Reveals the back button, seek bar, labels, the buttons of tiles with a stream on the current
     * page, and that page's paging button. It then schedules a hide after 4000 ms.
     */
    private void show() {
        backBtn.setVisibility(View.VISIBLE);
        if (p1ok) player1Buttons.setVisibility(View.VISIBLE);
        if (p2ok) player2Buttons.setVisibility(View.VISIBLE);
        if (p3ok) player3Buttons.setVisibility(View.VISIBLE);
        if (p4ok) player4Buttons.setVisibility(View.VISIBLE);
        // On page one, next4Btn appears only if page two has a stream; on page two, prev4Btn
        // always appears.
        if (first4) {
            if (next4ok) next4Btn.setVisibility(View.VISIBLE);
        } else prev4Btn.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        seekTextView.setVisibility(View.VISIBLE);
        clockTextView.setVisibility(View.VISIBLE);
        mVisible = true;
        delayedHide(4000);

    }

    /**
     * Flips the overlays according to mVisible.
     */
    private void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Two presses within one second exit. The first press toggles the overlays, shows a hint and
     * opens a one-second window; a second press inside that window releases and clears all players
     * and finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (exitPending) {
            if (player1 != null) {
                player1.release();
            }
            player1 = null;
            if (player2 != null) {
                player2.release();
            }
            player2 = null;
            if (player3 != null) {
                player3.release();
            }
            player3 = null;
            if (player4 != null) {
                player4.release();
            }
            player4 = null;
            finish();
        }
        toggle();
        exitPending = true;
        Toast.makeText(this, getResources().getString(R.string.clickbacktoexit), Toast.LENGTH_SHORT).show();
        // A new Handler on the main looper clears exitPending after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
            }
        }, 1000);
    }

    /**
     * Sets up the views, reads the eight stream slots and account settings, then runs initButtons,
     * createDefaultTrackSelector and initSeekBar in that order. Finally it assigns the overlay
     * view used by showFP and schedules the first hide after 2000 ms.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_mosaic_player);

        // The static fields are updated here so that showNotfication can reach this instance.
        mContext = this;
        res = getResources();

        loadingView1 = (ProgressBar) findViewById(R.id.loading_player1);
        loadingView2 = (ProgressBar) findViewById(R.id.loading_player2);
        loadingView3 = (ProgressBar) findViewById(R.id.loading_player3);
        loadingView4 = (ProgressBar) findViewById(R.id.loading_player4);
        clockTextView = (TextView) findViewById(R.id.clock);
        // The first tick runs after onCreate returns, by which point the clock view and seek label
        // it may update have been found.
        handlerClock.post(clockRunnable);

        mVisible = true;
        mContentView = findViewById(R.id.content_exo_main);
        // A tap anywhere on the content area toggles the overlays.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });

        Intent intent = getIntent();

        // Each extra from "stream1" to "stream8" must be present, because later code calls equals
        // on every slot; "-1" is how a slot is left empty. The array has ten entries, but only
        // eight are filled.
        streams = new String[10];
        streams[0] = intent.getStringExtra("stream1");
        streams[1] = intent.getStringExtra("stream2");
        streams[2] = intent.getStringExtra("stream3");
        streams[3] = intent.getStringExtra("stream4");
        streams[4] = intent.getStringExtra("stream5");
        streams[5] = intent.getStringExtra("stream6");
        streams[6] = intent.getStringExtra("stream7");
        streams[7] = intent.getStringExtra("stream8");

        prefs = this.getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE);
        // accountHash defaults to "0". A missing uid is concatenated as the text "null" in the
        // user agent.
        accountHash = prefs.getString("account_hash", "0");
        uid = prefs.getString("dev_uid", null);

        // Limits the tiles' video to formats under 500 pixels tall.
        userDefaultMaxResolution = 500;

        simpleExoPlayerView1 = (SimpleExoPlayerView) findViewById(R.id.mosaicPlayer1);
        simpleExoPlayerView2 = (SimpleExoPlayerView) findViewById(R.id.mosaicPlayer2);
        simpleExoPlayerView3 = (SimpleExoPlayerView) findViewById(R.id.mosaicPlayer3);
        simpleExoPlayerView4 = (SimpleExoPlayerView) findViewById(R.id.mosaicPlayer4);

        messageView = (TextView) findViewById(R.id.message);

        // A white rounded fill with a thin black border marks the focused button.
        focusedBackground = new GradientDrawable();
        focusedBackground.setColor(Color.WHITE);
        focusedBackground.setCornerRadius(5);
        focusedBackground.setStroke(1, Color.BLACK);

        unfocusedBackground = new GradientDrawable();
        // The unfocused fill and border share one colour, so the border blends in while the corner
        // radius matches the focused state.
        unfocusedBackground.setColor(0xff191919);
        unfocusedBackground.setCornerRadius(5);
        unfocusedBackground.setStroke(1, 0xff191919);

        initButtons();
        createDefaultTrackSelector();
        initSeekBar();

        fpTextView = (TextView) findViewById(R.id.mosaicfptext);

        // The first auto-hide comes 2000 ms after creation, shorter than the 4000 ms used by show.
        delayedHide(2000);
    }


    /**
     * Any key press reveals the overlays and restarts their hide timer, then passes on to default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        show();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The action bar's up arrow returns to the parent activity declared for this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cleared before the base class pauses.
     */
    @Override
    public void onPause() {
        isVisible = false;
        super.onPause();
    }

    /**
     * Only defers to the base class.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Set before the base class resumes.
     */
    @Override
    public void onResume() {
        isVisible = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The back buttons release the players and clear them; any other end releases them here.
        handlerClock.removeCallbacks(clockRunnable);
        if (player1 != null) player1.release();
        if (player2 != null) player2.release();
        if (player3 != null) player3.release();
        if (player4 != null) player4.release();
        super.onDestroy();
    }


}
