/*
 * Plays live TV full screen: a Retrofit request fills allChannelsList and the filtered
 * channelsList, gotoChannelNumber, gotoNext and gotoPrevious set currentMediaSource as an index
 * into channelsList, and playMediaSource gives the ExoPlayer from initializePlayer a stream URL
 * carrying the account token. A minute-based seek bar turns an offset behind live into a timeshift
 * playlist, tracked by timeshiftActive, progressBarActive and timeDifference. Menus, settings
 * panels and the channel list are overlays toggled by visibility, with choices kept through one
 * shared preferences editor. Handler countdowns can release the player after inactivity or after a
 * LAN pause message, and the next key or touch rebuilds it.
 */
package com.braralin;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.braralin.Adapters.settingsAdapter;
import com.braralin.objects.Bouquet;
import com.braralin.objects.Channel;
import com.braralin.objects.ChannelEPG;
import com.braralin.speedtest.Speedtest;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.braralin.gauge.GaugeService;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.SlaveToken;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import android.widget.AdapterView;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import java.util.Arrays;
import okhttp3.OkHttpClient;
import android.os.StrictMode;
import android.text.InputType;
import android.view.ViewGroup;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.EPG;
import com.braralin.speedtest.config.SpeedtestConfig;
import com.braralin.speedtest.config.TelemetryConfig;
import com.braralin.speedtest.serverSelector.TestPoint;
import java.io.File;
import java.net.DatagramPacket;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import android.annotation.TargetApi;
import android.app.PictureInPictureParams;
import android.content.res.ColorStateList;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import org.json.JSONException;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.AsyncTask;
import android.widget.CompoundButton;
import com.braralin.localDB.DatabaseInitializer;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import androidx.core.view.MotionEventCompat;
import android.content.res.Configuration;
import com.google.android.exoplayer2.util.Util;
import java.net.InetSocketAddress;

/**
 * A fullscreen activity to play audio or video streams.
 *
 * Full-screen player screen that also hosts the main menu, the channel list, the app grid and
 * every settings panel, all as overlays toggled by visibility.
 */
@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions", "ResultOfMethodCallIgnored"})
public class PlayerActivity extends AppCompatActivity {

    // Shared overlay for the fingerprint text, static so the static showFP can reach it without an
    // activity reference. It is assigned in onCreate, so showFP has a view only after an activity
    // has been created.
    private static TextView fpTextView;
    // Drives the fingerprint cycle: it runs fpRandomPosition again and again and also carries the
    // runnable that ends the whole display after the configured duration.
    private static Handler showFpHandler = new Handler();
    // Hides each single appearance of the fingerprint showTime milliseconds after it was placed,
    // separately from the repeating cycle on showFpHandler.
    private static Handler hideFpHandler = new Handler();
    // Grid of launchable apps filled by initApps; main menu entry 4 shows it and closeMenu hides
    // it, so initApps must run before either is used.
    private GridView apps;
    // Bandwidth meter to measure and estimate bandwidth.
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    // Base address for every Retrofit client built here and for the update check and speed test
    // requests, which append a php path and a query to it.
    public static String clientapiURL = "https://streaming.example:9080/";
    public static String ntpURL = "streaming.example";

    // Name of the SharedPreferences file. Its SHA-512 hex digest is also the 128-character prefix
    // that sendMessage writes and ReceiveTask checks, so devices only act on broadcasts that start
    // with the same prefix.
    public static String prefsName = "BraraLin";

    private static final String DEBUG_TAG = "DEBUG";

    // The repeating placement runnable created by the latest showFP call, kept static so the next
    // call can remove it from showFpHandler before building a new one.
    private static Runnable fpRandomPosition;

    // Opened in a browser by openPurchaseWebPage through an ACTION_VIEW intent.
    public static String purchaseWebPageUri = "https://store.example?shop";

    public static String MQTT_BROKER_URL = "tcp://streaming.example:9883";

    private static String TAG = "LOGGG";

    /** The player view. */
    private SimpleExoPlayerView playerView;
    // Created by initializePlayer and set to null by releasePlayer on stop or at the end of an
    // idle or pause countdown, so code that can run between those calls checks it for null first.
    private SimpleExoPlayer player;

    // Opened once in onCreate on the private preferences file; the settings, the last and recall
    // channels, the lock and favorite lists and the idle stop flag all live there.
    private SharedPreferences prefs;
    // One editor shared by every handler. Some writes use apply and some commit; a value put
    // without either, such as recallchannel in the zap methods, is written by the next apply or
    // commit on this same editor.
    private SharedPreferences.Editor editor;

    // Intent for GaugeService, which writes usage into the bandwidth TextView. onResume starts it
    // and onPause, onStop and onDestroy stop it, so it runs while the screen is in the foreground.
    private Intent bandwidthService;
    private ImageView volUp, volDown, castButton, lock, recall, pip, pause_player, seek_arrow_ok, seek_arrow_left, seek_arrow_right, brightUp, brightDown, watermark;
    private SeekBar seekBar;
    private ProgressBar loadingView, loadingChannelEpgProgressBar;
    private TextView volLevel, gotochannelnumber, seekTextView, channelName, currentChannel, channelEPGnow, channelEPGnext, clockTextView, chlistLabel, channelEPGMessage, IdleMessage;
    private ImageView channelIco, adAboveInfoBar;
    private LinearLayout channelslistSelector, menuSelector;
    private View channelInfo, ch_list, cnt_menu, settings, settingsChannelsManagement, settingsLockManagement, settingsPlayerSettings, settingsInformation;
    private RelativeLayout settingsAccountManagement;
    private ListView menu, bqtlist, chlist, channelepglistView, settingsMenu, accountSettingsMenu, channelsSettingsMenu, lockSettingsMenu, playerSettingsMenu, informationSettingsMenu;
    private EditText chlistSearch;

    private Button epgButton, qualityButton, multiaudioButton;
    // Single-choice dialogs built once in init and shown from the player settings list. Each
    // stores the choice immediately and dismisses itself a second later, so the newly marked row
    // stays visible briefly.
    AlertDialog aspectRatioDialog, defaultQualityDialog, idleListDialog;
    private ImageView imgResult;
    private Drawable d;
    private SwitchCompat lockMenuSwitch;

    public chlistAdapter chlistAdapter;
    public bqtlistAdapter bqtlistAdapter;
    public channelEPGListAdapter channelEPGListAdapter;
    public menuAdapter menuAdapter;
    public settingsAdapter settingsAdapter, accountSettingsAdapter, channelsSettingsAdapter, playerSettingsAdapter, informationSettingsAdapter, lockSettingsAdapter;

    // Saved by releasePlayer and handed to seekTo by the next initializePlayer, so a rebuilt
    // player starts at the window and position the old one had.
    private long playbackPosition = 0;
    private int currentWindow = 0;

    // Last timeshift source built from a catch-up URL; the reload runnable prepares a new one for
    // the current offset when playback fails or ends during timeshift.
    private HlsMediaSource mediaSourceTemp;

    // Catch-up playlist URL behind mediaSourceTemp, rebuilt from the live stream URL and the
    // current offset.
    private String mediaStreamTemp;
    // Index of the playing channel in channelsList, not an ID or LCN. The value -1 means no row of
    // the current list is selected; since gotoChannelNumber only switches when the index differs,
    // setting -1 makes a following gotoChannelNumber(0) play even if index 0 was already playing.
    private int currentMediaSource = -1;
    // Size of channelsList, refreshed whenever the list is rebuilt; gotoNext and gotoPrevious wrap
    // around with it.
    private int totalMediaSources = 0;

    private AlertDialog bouquetSelectDialog;

    // Multi-choice dialogs created after the channel list arrives, because their rows come from
    // allChannelsList.
    private AlertDialog LockChannelsListDialog;
    private AlertDialog FavoriteChannelsListDialog;

    // Touch coordinates in pixels: the down point, the up point and their difference, used by the
    // video's touch listener to tell a swipe from a tap.
    private int oldx = 0;
    private int oldy = 0;
    private int newx = 0;
    private int newy = 0;
    private int mvx = 0;
    private int mvy = 0;

    // Delays the PIN prompt for a locked channel reached by gotoNext or gotoPrevious. Each zap
    // removes the pending prompt first, so quick zapping across locked channels only prompts for
    // the channel where the user stops.
    Handler handlerLock = new Handler();
    Runnable lockedChannelRunnable = new Runnable() {
        @Override
        public void run() {
            gotoLockedChannel(true);
        }
    };

    Handler channelInfoHandler = new Handler();
    // Auto-hide for the info bar. It does nothing while progressBarActive is true, so the bar
    // stays up while the user moves the seek bar; resetTimeshift and showChannelInfo clear that
    // flag before posting it when the hide must happen.
    Runnable hideInfoBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (!progressBarActive) {
                channelInfo.setVisibility(View.INVISIBLE);
                channelEPGnow.setVisibility(View.INVISIBLE);
                channelEPGnext.setVisibility(View.INVISIBLE);
                adAboveInfoBar.setVisibility(View.INVISIBLE);

                hideSystemUi();
            }
        }
    };



    Handler handlerHideChannelInfo = new Handler();
    // Unconditional variant of the info bar hide, used by numeric channel entry and by the seek
    // confirm arrow, where a pending seek must not keep the bar on screen.
    Runnable hideChannelInfoRunnable = new Runnable() {
        @Override
        public void run() {
            channelInfo.setVisibility(View.INVISIBLE);
            channelEPGnow.setVisibility(View.INVISIBLE);
            channelEPGnext.setVisibility(View.INVISIBLE);
            adAboveInfoBar.setVisibility(View.INVISIBLE);

            hideSystemUi();
        }
    };

    // Hides the menu and channel list buttons OSD_TIMEOUT after showMenusSelectors shows them.
    Handler handlerHideMenu = new Handler();
    Runnable hideSelectorsRunnable = new Runnable() {
        @Override
        public void run() {
            menuSelector.setVisibility(View.INVISIBLE);
            channelslistSelector.setVisibility(View.INVISIBLE);
        }
    };

    // Hides the on-screen control buttons after the timeout; the volume and seek handlers remove
    // it while the user is still using them.
    Handler handlerHideButtons = new Handler();
    Runnable hideButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            seek_arrow_ok.setVisibility(View.INVISIBLE);
            seek_arrow_right.setVisibility(View.INVISIBLE);
            seek_arrow_left.setVisibility(View.INVISIBLE);

            pause_player.setVisibility(View.INVISIBLE);
            pip.setVisibility(View.INVISIBLE);
            recall.setVisibility(View.INVISIBLE);
            castButton.setVisibility(View.INVISIBLE);
            lock.setVisibility(View.INVISIBLE);
            volUp.setVisibility(View.INVISIBLE);
            volDown.setVisibility(View.INVISIBLE);
            volLevel.setVisibility(View.INVISIBLE);
        }
    };

    // Hides the lock icon that a touch shows while touch input is locked.
    Handler handlerHideLockIcon = new Handler();
    Runnable hideLockIconRunnable = new Runnable() {
        @Override
        public void run() {
            lock.setVisibility(View.INVISIBLE);
        }
    };

    Handler handlerSeekLeft = new Handler();
    // Repeats a one-minute step back every 100 ms while seekleft is true. Each setProgress runs
    // onProgressChanged, which updates lastProgress, so the steps add up: holding for about one
    // second moves the bar roughly ten minutes back.
    Runnable seekLeftRunnable = new Runnable() {
        @Override
        public void run() {
            // The left arrow's touch listener clears seekleft on release or cancel, which ends the
            // chain at the next tick.
            if (seekleft) {
                seekBar.setProgress(lastProgress - 1);
                handlerSeekLeft.postDelayed(seekLeftRunnable, 100);
            }
        }
    };

    Handler handlerSeekRight = new Handler();
    // Mirror of the left repeat: a one-minute step forward every 100 ms until the right arrow is
    // released.
    Runnable seekRightRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekright) {
                seekBar.setProgress(lastProgress + 1);
                handlerSeekRight.postDelayed(seekRightRunnable, 100);
            }
        }
    };

    Handler handlerReloadChannel = new Handler();
    // Runs 2 s after a player error or end of stream. For live playback it sets resume so that
    // gotoChannelNumber replays the same index instead of skipping it; in timeshift it rebuilds
    // the catch-up source for the offset currently held in timeDifference.
    Runnable reloadChannelRunnable = new Runnable() {

        @Override
        public void run() {
            //This means if the timeshifting is deactive.
            if (!timeshiftActive) {
                resume = true;
                try {
                    // Channel numbers are reassigned as list positions whenever channelsList is
                    // rebuilt, so this number is the current index.
                    gotoChannelNumber(channelsList.get(currentMediaSource).getChannelNumber(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The catch-up URL keeps the live stream URL minus its last 10 characters and
                // appends the relative playlist name. With timeDifference 900 the name becomes
                // timeshift_rel-900.m3u8, fifteen minutes behind live.
                try {
                    //If a user is watching timeshift, just re-create the timeshift url ex. no need to change the channel. We re-create the URL from current timedifference
                    mediaStreamTemp = channelsList.get(currentMediaSource).getChannelStream().substring(0, channelsList.get(currentMediaSource).getChannelStream().length() - 10) + "timeshift_rel-" + timeDifference + ".m3u8?ignore_gaps=true&token=" + accountStored + "&chid=" + currentChannelID;
                    // Catch-up sources use a plain HTTP data source whose user agent carries the
                    // account and device uid, not the OkHttp factory used for live playback.
                    mediaSourceTemp = new HlsMediaSource(Uri.parse(mediaStreamTemp), new DefaultHttpDataSourceFactory("itv_catchup/" + accountStored + "/" + uid), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The player is null after an idle or pause countdown released it; the source is
                // then only kept in mediaSourceTemp.
                if (player != null)
                    player.prepare(mediaSourceTemp);
                //Mark as the stream is in timeshift mode.
                timeshiftActive = true;

                // Clearing progressBarActive lets a pending info bar hide take effect.
                progressBarActive = false;
            }

            Log.e("ITVerror", "Reloading Channel");
        }
    };
    // Account hash from preferences, 0 when none is stored. It is the token in every stream URL,
    // the key given to the API clients and, hashed, the account part of LAN messages.
    private String accountStored;

    private int currentChannelID = 0;
    private String currentChannelName = "";
    private String currentChannelLogo = "";
    private int currentChannelLCN = 0;
    private int currentChannelNumber = 0;

    // Device ID from preferences, null when missing; it is appended to stream URLs and user agents
    // as is.
    private String uid;
    // Hour and minute formats for the clock and the catch-up label, in the default time zone;
    // currentHour and currentMinute start from construction time and are refreshed by
    // runnableClock.
    SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
    String currentHour = hourFormat.format(new Date());
    String currentMinute = minuteFormat.format(new Date());

    // Wall-clock time in milliseconds, refreshed every 5 s by runnableClock and 0 until its first
    // run. The seek label subtracts the offset from this value, so catch-up times can trail real
    // time by up to 5 s.
    private long currentTimeStamp = 0;

    // True while the user is moving the seek bar by touch or keys, so the info bar auto-hide is
    // skipped; cleared when a catch-up source starts or playback returns to live.
    private boolean progressBarActive = false;
    // True while a catch-up source plays or is being chosen. It decides whether reloads rebuild
    // the catch-up URL, whether the automatic track override runs and whether confirming at offset
    // 0 must switch back to the live stream.
    private boolean timeshiftActive = false;

    // Seconds behind live selected on the seek bar; 0 means live.
    private long timeDifference = 0;
    private JSONArray updateArray;

    // Digits typed so far for direct channel entry, at most three, looked up 2 s after the last
    // digit.
    private String gotonumber = "";

    private Handler handlerClock = new Handler();
    // Updates the clock every 5 s. In timeshift it also moves the catch-up label along with real
    // time, since the offset stays fixed while the clock advances.
    private Runnable runnableClock = new Runnable() {
        @Override
        public void run() {
            try {
                currentTimeStamp = new Date().getTime();

                currentHour = hourFormat.format(new Date());
                currentMinute = minuteFormat.format(new Date());

                clockTextView.setText(currentHour + ":" + currentMinute);


                if (timeshiftActive) {
                    // Example: with timeDifference 1800 the label shows the time thirty minutes
                    // before now.
                    progressTimeStamp = currentTimeStamp - (timeDifference * 1000);
                    hours = hourFormat.format(new Date(progressTimeStamp));
                    minutes = minuteFormat.format(new Date(progressTimeStamp));

                    if (timeDifference != 0)
                        seekTextView.setText(getResources().getString(R.string.catch_up) + " " + hours + ':' + minutes);
                }
            } catch (Exception ignored) {

            } finally {
                // Rescheduled in finally, so an exception such as a view not yet found never stops
                // the clock.
                handlerClock.postDelayed(this, 5000);
            }
        }
    };
    private long progressTimeStamp;
    private String hours;
    private String minutes;

    // userIdleTime is the inactivity limit in seconds, derived from userIdleTimeFactor, the row
    // chosen in the idle dialog; timeIdle counts seconds since the last key or touch in steps of
    // 10.
    private int userIdleTime = 60;
    private int userIdleTimeFactor = 2;
    private int timeIdle = 0;

    // Created in onCreate; runs runnableGotoNumber 2 s after the last digit, or at once when OK is
    // pressed during entry.
    private Handler handlerGotoNumber;
    private Runnable runnableGotoNumber;

    private Handler handlerIdle = new Handler();
    // Ticks every 10 s and adds 10 to timeIdle. Once the limit is passed it shows the warning and
    // starts the 30 s stop countdown. With a limit of 3600 s this happens on the tick where
    // timeIdle reaches 3610.
    private Runnable runnableIdle = new Runnable() {
        @Override
        public void run() {
            timeIdle += 10;
            // The visibility test keeps a second countdown from starting while the warning is
            // already on screen.
            if (timeIdle > userIdleTime && IdleMessage.getVisibility() != View.VISIBLE) {
                IdleMessage.setText(getResources().getString(R.string.stoppingin) + " 30 " + getResources().getString(R.string.seconds) + ".\n" + getResources().getString(R.string.touchpressaktocancel));
                IdleMessage.setVisibility(View.VISIBLE);
                IdleTimeSec = 30;
                timeIdle = 0;
                handlerIdle.removeCallbacks(runnableIdle);
                handlerIdleStop.postDelayed(runnableIdleStop, 1000);
            }

            // The tick is posted again even after the countdown starts; keys and touches reset
            // timeIdle, and onPause and the end of either countdown remove the tick.
            handlerIdle.postDelayed(this, 10000);
        }
    };

    // Countdown seconds for the idle stop and for a pause requested by another device; both
    // restart from 30.
    private int IdleTimeSec = 30;
    private int PauseTimeSec = 30;

    // Bound to the main looper because PausePlayer is called from ReceiveTask's background thread;
    // the countdown then runs on the UI thread, where it may touch views.
    private Handler handlerPause = new Handler(Looper.getMainLooper());
    // Counts down once per second from 29 to 0, showing the remaining seconds, and on the tick
    // after 0, about 30 s after starting, stops and releases the player. Any key removes this
    // countdown, and idlenow makes that key only dismiss the message.
    private Runnable runnablePause = new Runnable() {
        @Override
        public void run() {
            PauseTimeSec--;

            if (PauseTimeSec >= 0) {
                IdleMessage.setText(getResources().getString(R.string.stoppingslavein) + ' ' + PauseTimeSec + ' ' + getResources().getString(R.string.seconds) + ".\n" + getResources().getString(R.string.pressaktocancel));
                IdleMessage.setVisibility(View.VISIBLE);
                handlerPause.postDelayed(this, 1000);

                //Activate Idle Function
                idlenow = true;
            } else {
                handlerPause.removeCallbacks(this);
                if (player != null) {
                    player.stop();
                }
                releasePlayer();

                // Marks that the player was released, so the wake-up path calls initializePlayer
                // before playing.
                idlestop = true;

                IdleMessage.setText(getResources().getString(R.string.stoppedslave) + ".\n" + getResources().getString(R.string.pressaktoresume));
                IdleMessage.setVisibility(View.VISIBLE);
                handlerIdle.removeCallbacks(runnableIdle);
                // Reset so the next pause request counts from 30 again.
                PauseTimeSec = 30;
            }
        }
    };

    // True during or after an idle or pause countdown; while set, the next key or touch only
    // dismisses the idle state instead of acting normally.
    private boolean idlenow = false;
    private Handler handlerIdleStop = new Handler();
    // Counts down after the idle warning appears. At the end it stops and releases the player and
    // commits idleStop, so playMediaSource refuses to play, even after a restart, until a key or
    // touch clears the flag.
    private Runnable runnableIdleStop = new Runnable() {
        @Override
        public void run() {
            IdleTimeSec--;
            idlenow = true;
            // Example: the first tick comes a second after the warning and shows 29; the 31st
            // tick, 31 s after the warning, stops playback.
            if (IdleTimeSec >= 0) {
                IdleMessage.setText(getResources().getString(R.string.stoppingin) + ' ' + IdleTimeSec + ' ' + getResources().getString(R.string.seconds) + ".\n" + getResources().getString(R.string.pressaktocancel));
                handlerIdleStop.postDelayed(this, 1000);

            } else {
                handlerIdleStop.removeCallbacks(this);
                if (player != null) {
                    player.stop();
                }
                releasePlayer();
                idlestop = true;

                IdleMessage.setText(getResources().getString(R.string.stoppedinactivity) + ".\n" + getResources().getString(R.string.touchpressaktoresume));
                IdleMessage.setVisibility(View.VISIBLE);
                handlerIdle.removeCallbacks(runnableIdle);
                // commit writes synchronously, so the stored stopped state is on disk before this
                // runnable returns.
                editor.putBoolean("idleStop", true);
                editor.commit();
            }
        }
    };
    private int selectedTrack;

    // lockMenu asks for the settings PIN before the settings list opens; lockServerChannels makes
    // channels flagged as locked by the server require the channel PIN.
    private Boolean lockMenu = false, lockServerChannels = false, lockChannels = false;
    private boolean sortChannels = false;
    // PINs compared as plain text with what the user types; both are 0000 until changed in the
    // lock settings.
    private String lockMenuPassword = "0000", lockChannelsPassword = "0000";

    // Compared with the versionCode the update check returns; a larger server value offers an
    // update.
    int currentVersionCode = 73;
    String appVersion = "7.3";
    private String account_expiry;

    // Role string from the launching intent. An empty value means no LAN pairing, so no listener
    // starts and no pause broadcast is sent; M makes this device answer authorization requests
    // from slave devices.
    private String slaves;
    // Device MAC from preferences, shown in the account panel and sent with authenticated API
    // calls.
    private String mac;
    private DefaultTrackSelector trackSelector;
    // True while typed digits wait for lookup; gotoChannelNumber clears it and removes the pending
    // lookup.
    private boolean gotochnoActive = false;
    private TrackSelectionHelper trackSelectionHelper;

    // idletouch makes the first touch after waking from idle do nothing else; idlestop records
    // that a countdown released the player.
    private boolean idletouch = false, idlestop = false;
    private boolean doubleBackToExitPressedOnce = false;

    // Flags from the launching intent; allowSlave decides whether the account panel lists the
    // slave pairing entry.
    private Boolean allowSlave = false, allowPurchase = false;

    // Data source for live streams, created with each player so it reports to BANDWIDTH_METER and
    // carries the account and uid in its user agent.
    private OkHttpDataSourceFactory okHttpDataSourceFactory;


    // allChannelsList holds every channel in server or A–Z order; channelsList is the list shown
    // and zapped, filtered by bouquet, favorites or search. Both hold the same Channel objects,
    // and each rebuild renumbers them so that a channel's number equals its position in
    // channelsList.
    private ArrayList<Channel> allChannelsList;
    private ArrayList<Channel> channelsList;
    private ArrayList<Bouquet> bouquetsList;
    private ArrayList<ChannelEPG> channelEPGList;

    private boolean seekleft = false;
    private boolean seekright = false;

    // resume forces gotoChannelNumber to restart the current index; channelChange is set by
    // playMediaSource and cleared at STATE_READY, which limits the automatic track override to the
    // first tracks of a new source.
    private boolean resume = false, channelChange = true;

    // Picture-in-picture and multi-window states; while any is set, onPause keeps playing.
    private boolean inPIP = false, pipwindow = false, multiwindow = false;

    // Height limit in pixels for the automatic video track choice, one of 500, 600, 900 or 3000,
    // with 500 when nothing is stored.
    private int userDefaultMaxResolution;
    private boolean touchlocked = false;

    // Delay in milliseconds before the info bar, buttons and selectors hide themselves.
    private int OSD_TIMEOUT = 5000;

    // Channel IDs as strings, split from a comma-joined preference. An empty preference splits
    // into one empty string, which no numeric ID matches, so then nothing counts as locked or
    // favorite.
    private String[] channels_list_lock, favorite_channels_list;

    private TextView settings_account_expiry, settings_information_version, settings_information_stb, settings_account_mac, settingsAccountText;
    private SwitchCompat lockServerChannelsSwitch, sortAZSwitch;
    private StringBuilder sb;
    // Server socket object
    private DatagramSocket socket=null;
    // Last value seen by onProgressChanged; arrow keys, long presses and arrow buttons step from
    // it.
    private int lastProgress;
    // True after a zap until the channel PIN is entered, so starting catch-up on a locked channel
    // prompts only if the PIN was not yet given since the last switch.
    private boolean channelChanged = true;
    // Default server description in the JSON form TestPoint reads; showSpeedTestDialog replaces it
    // with the server response before a test starts.
    private String speedtestJSON = "{ \"name\":\"Main Server\", \"server\":\"http://streaming.example:13333\", \"dlURL\":\"speedtest/backend/garbage.php\", \"ulURL\":\"speedtest/backend/empty.php\", \"pingURL\":\"speedtest/backend/empty.php\", \"getIpURL\":\"speedtest/backend/getIP.php\" }";
    // Static so a new test can abort the previous one, which may still be running.
    private static Speedtest st = null;
    private Bitmap qrImage;

    // Set while a master authorization request is in flight, so repeated slave broadcasts do not
    // start overlapping requests.
    private boolean gettingmasterauth = false;

    // Context and resources of the latest created activity, used by the static showNotification to
    // build its dialog.
    private static Context mContext;

    private static Resources res;

    // True between onResume and onPause; public and static so other classes can read it.
    public static boolean isVisible = false; //Variable to store state

    // Called for a LAN pause message from another device; restarts the 30 s pause countdown from
    // the beginning.
    private void PausePlayer() {
        PauseTimeSec = 30;
        // A countdown that is running is replaced, so that only one callback decrements the counter.
        handlerPause.removeCallbacks(runnablePause);
        handlerPause.post(runnablePause);
    }

    // Sets a font size from the text length alone: 70 divided by a factor from 2 to 5. A
    // 12-character name gets 70 / 2.5 = 28 dp and a 50-character name 70 / 5 = 14 dp.
    public static void autoScaleTextViewTextToHeight(TextView textView, String text) {
        Paint textPaint = textView.getPaint();

        textPaint.measureText(text);
        float textViewHeight = (float) 70.0;

        int titleLength = text.length();

        float scaleFactor = (float) 2.0;

        if (titleLength <= 10) {
            scaleFactor = (float) 2.0;
        } else if (titleLength < 15) {
            scaleFactor = (float) 2.5;
        } else if (titleLength < 20) {
            scaleFactor = (float) 3.0;
        } else if (titleLength < 25) {
            scaleFactor = (float) 3.5;
        } else if (titleLength < 35) {
            scaleFactor = (float) 4.0;
        } else if (titleLength < 40) {
            scaleFactor = (float) 4.5;
        } else {
            scaleFactor = (float) 5.0;
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textViewHeight / scaleFactor);

        textView.setText(text);
    }
    private Drawable defaultDrawable;

    // Requests the channel list asynchronously. The callback numbers the channels, creates the
    // list adapter, the lock and favorite dialogs and the bouquet list, then restarts the channel
    // last watched.
    private void buildChannelsSources() {
        ApiInterface apiService =
                ApiService.getClient(accountStored, clientapiURL).create(ApiInterface.class);

        // Later filters clear and refill these same instances and then call notifyDataSetChanged,
        // so after the adapter is built the lists are changed in place rather than replaced.
        channelsList = new ArrayList<>();
        allChannelsList = new ArrayList<>();

        Call<List<Channel>> call = apiService.GetChannels();
        call.enqueue(new Callback<List<Channel>>() {

            @Override
            public void onFailure(Call<List<Channel>> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<List<Channel>> call, Response<List<Channel>> response) {
                // A response with no body, for example on a non-2xx status, adds no channels. A
                // network failure is handled by the empty onFailure, which leaves both lists
                // empty.
                if (response.body() != null) channelsList.addAll(response.body());
                // Sorting happens once at load, before numbering, so the A–Z switch only takes
                // effect after a restart.
                if (sortChannels) {
                    Collections.sort(channelsList, new Comparator<Channel>() {
                        @Override
                        public int compare(Channel channel, Channel other) {
                            return channel.getChannelName().compareToIgnoreCase(other.getChannelName());
                        }
                    });
                }
                // Numbers are positions in the loaded order starting at 0, and allChannelsList
                // receives the same objects in that order.
                int i = 0;
                int selPos = 0;
                for (Channel ch : channelsList) {
                    ch.setChannelNumber(i);
                    allChannelsList.add(ch);
                    i++;
                }
                chlistAdapter = new chlistAdapter(getApplicationContext(), channelsList, sortChannels);
                chlist.setAdapter(chlistAdapter);

                // These three need the loaded channels, so they are built only inside the
                // response.
                initLockChannelsListDialog();

                initFavoriteChannelsListDialog();

                initBouquetsList();

                // Restores the channel whose ID was saved as lastchannel. If none matches, such as
                // the default ID 1 on a first run with no channel of that ID, nothing starts and
                // the list shows its first row.
                for (Channel ch : channelsList) {
                    if (ch.getChannelId() == currentChannelID) {
                        selPos = ch.getChannelNumber();
                        Log.d("iLOCK", "buildmediasource gotochsrc"+ Integer.toString(selPos));
                        gotoChannelNumber(selPos, true);
                        break;
                    }
                }
                chlist.setSelection(selPos);

                // The saved aspect ratio overrides the fill mode set just before it.
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                playerView.setResizeMode(prefs.getInt("user_aspect_ratio", AspectRatioFrameLayout.RESIZE_MODE_FILL));

                // Set after the restore above; gotoChannelNumber does not read it, but gotoNext
                // and gotoPrevious do.
                totalMediaSources = channelsList.size();
            }
        });
    }

    // Asks the server for the newest version on a worker thread and compares its versionCode with
    // currentVersionCode, offering the store page when the server's is newer.
    private void checkUpdate() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkingforupdate) + " ...", Toast.LENGTH_SHORT).show();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        // The request runs on a worker thread, and the result dialog or toast on the UI thread. The
        // 2000 ms pause gives the "checking" toast time to appear before them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    // The query carries the account and the screen diagonal in inches from
                    // getDisplaySize.
                    String target = clientapiURL + "checkupdate.php?ac=" + accountStored + "&d=" + getDisplaySize() + "&device=mobile&company=full";
                    URL urllink = new URL(target);
                    HttpURLConnection con = (HttpURLConnection) urllink.openConnection();
                    con.setRequestMethod("GET");
                    con.setReadTimeout(10000);
                    con.setConnectTimeout(15000);
                    con.setDoOutput(true);
                    con.connect();
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    } finally {
                        con.disconnect();
                    }
                    // The body must be a JSON array whose first object has versionCode and
                    // versionName; anything else throws into the catch, which shows the failure
                    // toast.
                    updateArray = new JSONArray(sb.toString());
                    int latestVersion = updateArray.getJSONObject(0).getInt("versionCode");

                    if (latestVersion > currentVersionCode) {
                        builder.setTitle(getResources().getString(R.string.updateavailable));
                        builder.setMessage(getResources().getString(R.string.version) + " " + updateArray.getJSONObject(0).getString("versionName") + " " + getResources().getString(R.string.isavailable));
                        builder.setPositiveButton(R.string.updatenow, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                updateApp();
                            }
                        });
                        builder.setNegativeButton(R.string.updatelater, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        // Dialogs and toasts must be shown on the UI thread, hence runOnUiThread
                        // from the worker.
                        runOnUiThread(() -> builder.show());
                    } else {
                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.noupdate), Toast.LENGTH_LONG).show());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("JSON TIMEOUT");
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.failedtocheckupdate, Toast.LENGTH_LONG).show());
                }

            }
        }).start();
    }
    // Hides the channel list overlay together with both of its lists.
    private void closeChannelsList() {
        ch_list.setVisibility(View.INVISIBLE);
        chlist.setVisibility(View.INVISIBLE);
        bqtlist.setVisibility(View.INVISIBLE);
    }

    // Hides every menu layer: the main menu, the app grid, the settings list and each settings
    // panel.
    private void closeMenu() {
        settings.setVisibility(View.INVISIBLE);
        apps.setVisibility(View.INVISIBLE);
        cnt_menu.setVisibility(View.INVISIBLE);
        settings.setVisibility(View.INVISIBLE);
        settingsAccountManagement.setVisibility(View.INVISIBLE);
        settingsChannelsManagement.setVisibility(View.INVISIBLE);
        settingsPlayerSettings.setVisibility(View.INVISIBLE);
        settingsInformation.setVisibility(View.INVISIBLE);
        settingsLockManagement.setVisibility(View.INVISIBLE);
    }

    // Shows or hides the paused label used by the period key.
    private void displayPause(boolean val) {
        TextView playerStatus = findViewById(R.id.playerStatus);
        playerStatus.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
    }

    // Formats a speed test value with fewer decimals as it grows: 3.456 gives 3.46, 45.67 gives
    // 45.7 and 123.4 gives 123. The first two use the display locale, so the decimal separator may
    // be a comma.
    private String format(double speed) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = getResources().getConfiguration().locale;
        }

        if (speed < 10) {
            return String.format(locale, "%.2f", speed);
        } else if (speed < 100) {
            return String.format(locale, "%.1f", speed);
        } else {
            return "" + Math.round(speed);
        }
    }

    // Renders text as a 500 by 500 QR code on a worker thread, then shows it in the view's
    // qrcodeImage. Blank text returns without touching the view.
    private void generateImage(final String textToEncrypt, View view) {
        if (textToEncrypt.trim().isEmpty()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                BitMatrix bitMatrix;

                Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                // A margin of one module leaves more of the fixed 500 pixel bitmap for the code
                // itself.
                hintMap.put(EncodeHintType.MARGIN, 1); /* default = 4 */

                QRCodeWriter qrCodeWriter = new QRCodeWriter();
                try {
                    bitMatrix = qrCodeWriter.encode(textToEncrypt, BarcodeFormat.QR_CODE, 500,
                            500, hintMap);
                    int imageHeight = bitMatrix.getHeight();
                    int imageWidth = bitMatrix.getWidth();
                    // RGB_565 holds black and white pixels in half the memory of ARGB_8888.
                    qrImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);

                    // Copies the matrix pixel by pixel; at 500 by 500 that is 250000 setPixel
                    // calls on the worker thread.
                    for (int i = 0; i < imageWidth; i++) {
                        for (int j = 0; j < imageHeight; j++) {
                            qrImage.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showImage(qrImage, view);
                        }
                    });
                } catch (WriterException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    // Returns the first non-loopback IPv4 address of any interface, or null when there is none or
    // the interfaces cannot be listed. ReceiveTask compares it with a packet's sender to ignore
    // its own broadcasts.
    private String getAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    // Finds the address for LAN broadcasts: first the broadcast address of an up, non-loopback
    // interface, otherwise one computed from the Wi-Fi DHCP data.
    private InetAddress getBroadcastAddress() {

        try {
            System.setProperty("java.net.preferIPv4Stack", "true");
            for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.isLoopback() && ni.isUp()) {
                    for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                        // Returns the first broadcast address of an interface that is up. IPv6
                        // addresses have none and are passed over; without any, the DHCP fallback
                        // below is used.
                        if (interfaceAddress.getBroadcast() != null) return interfaceAddress.getBroadcast();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();

        int ip = dhcp.ipAddress;
        int netmask = dhcp.netmask;
        int broadcast = (ip & netmask) | ~netmask;

        // DhcpInfo keeps the first octet in the lowest byte, so taking bytes from low to high
        // yields the octets in order.
        byte[] quads = new byte[4];
        for (int i = 0; i < 4; i++) {
            quads[i] = (byte) ((broadcast >> i * 8) & 0xFF);
        }
        try {
            return InetAddress.getByAddress(quads);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Loads the program guide for currentChannelID into the dialog views that the EPG button
    // assigns just before calling this; those views must exist before the response arrives.
    private void getChannelEPG() {
        ApiInterface apiService =
                ApiService.getClient(accountStored, clientapiURL).create(ApiInterface.class);

        channelEPGList = new ArrayList<>();

        Call<List<ChannelEPG>> call = apiService.GetChannelEPG(currentChannelID);
        call.enqueue(new Callback<List<ChannelEPG>>() {

            @Override
            public void onResponse(Call<List<ChannelEPG>> call, Response<List<ChannelEPG>> response) {
                // An empty list shows a message in place of the EPG list, and the spinner is
                // hidden either way. A missing body, for example on a non-2xx status, is a failure.
                if (response.body() == null) {
                    // Sends a missing body to the same failure display as a network error.
                    onFailure(call, null);
                } else if (!response.body().isEmpty()) {
                    channelEPGList.addAll(response.body());
                    channelEPGListAdapter = new channelEPGListAdapter(getApplicationContext(), channelEPGList);
                    channelepglistView.setAdapter(channelEPGListAdapter);
                    channelepglistView.setSelection(0);
                    channelepglistView.setVisibility(View.VISIBLE);
                } else {
                    channelEPGMessage.setText("There is no EPG data currently for this channel");
                    channelEPGMessage.setVisibility(View.VISIBLE);
                    channelepglistView.setVisibility(View.GONE);
                }
                loadingChannelEpgProgressBar.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(Call<List<ChannelEPG>> call, Throwable t) {
                channelEPGMessage.setText("Failed to load EPG");
                channelEPGMessage.setVisibility(View.VISIBLE);
                loadingChannelEpgProgressBar.setVisibility(View.GONE);
                channelepglistView.setVisibility(View.GONE);
            }
        });
    }

    // Screen diagonal in inches from pixel counts and dpi. Example: 1080 by 1920 pixels at 420 dpi
    // is 2.57 by 4.57 inches, about 5.2 inches across.
    private double getDisplaySize() {
        Display mdisp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        mdisp.getMetrics(metrics);
        double x = metrics.widthPixels / metrics.xdpi;
        double y = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    // Requests a pairing token with a client that also sends uid and MAC; the token arrives after
    // the dialog is already shown and is drawn into it as a QR code.
    private void getSlaveToken(final View view) {
        ApiInterface apiService =
                ApiService.getClient(accountStored, clientapiURL, uid, mac).create(ApiInterface.class);

        Call<SlaveToken> call = apiService.AuthSlave();
        call.enqueue(new Callback<SlaveToken>() {
            @Override
            public void onResponse(Call<SlaveToken> call, Response<SlaveToken> response) {
                // The QR code is generated from the token in the body; with no body there is none.
                SlaveToken token = response.body();
                if (token != null) generateImage(token.getToken(), view);
            }

            @Override
            public void onFailure(Call<SlaveToken> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    // Returns the SHA-512 digest as 128 lowercase hex digits, or an empty string if the algorithm
    // is missing. Adding 0x100 before toHexString and dropping the first digit pads each byte:
    // 0x0A becomes 10a, then 0a. The text is encoded with the default charset.
    private String hash512(String value) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] hashArr = md.digest(value.getBytes());
            for (int i = 0; i < hashArr.length; ++i) {
                sb.append(Integer.toHexString((hashArr[i] & 0xFF) + 0x100).substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    // Hides only the settings panels; the settings list itself keeps its visibility.
    private void hideSettingsMenu() {
        settingsAccountManagement.setVisibility(View.INVISIBLE);
        settingsChannelsManagement.setVisibility(View.INVISIBLE);
        settingsPlayerSettings.setVisibility(View.INVISIBLE);
        settingsLockManagement.setVisibility(View.INVISIBLE);
        settingsInformation.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Sticky immersive full screen mode.
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    // Offers four resize modes. The chosen row is stored and passed straight to setResizeMode, so
    // the label order must follow the player's mode constants: fit 0, fixed width 1, fixed height
    // 2, fill 3.
    private void initAspectRatioDialog() {
        AlertDialog.Builder builderAr = new AlertDialog.Builder(this, R.style.DialogTheme);
        builderAr.setTitle(getResources().getString(R.string.chooseaspectratio));
        String[] types = {getResources().getString(R.string.ar_fit), getResources().getString(R.string.ar_fixedw), getResources().getString(R.string.ar_fixedh), getResources().getString(R.string.ar_fill)};
        builderAr.setSingleChoiceItems(types, prefs.getInt("user_aspect_ratio", AspectRatioFrameLayout.RESIZE_MODE_FILL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int choice) {
                editor.putInt("user_aspect_ratio", choice);
                editor.apply();
                playerView.setResizeMode(choice);
                // Dismissal waits one second so the user sees the new selection.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        aspectRatioDialog.dismiss();
                    }
                }, 1000);
            }
        });
        aspectRatioDialog = builderAr.create();
    }

    // Hands GaugeService the bandwidth TextView through a static setter, then starts the service.
    private void initBandwidthUsageService() {
        GaugeService.setTextViewToModify(findViewById(R.id.bandwidthusage));
        bandwidthService = new Intent(this, GaugeService.class);
        startService(bandwidthService);
    }

    /**
     * Get bouquets and construct channels list.
     */
    private void initBouquetsList() {
        /* Construct Channels list */
        ApiInterface apiInterface;
        // Requests the bouquets; the callback prepends three fixed entries and installs the click
        // handler that rebuilds channelsList for the chosen entry.
        apiInterface = ApiService.getClient(accountStored, clientapiURL).create(ApiInterface.class);
        bouquetsList = new ArrayList<>();
        Call<List<Bouquet>> call = apiInterface.GetBouquets();
        call.enqueue(new Callback<List<Bouquet>>() {
            @Override
            public void onResponse(Call<List<Bouquet>> call, final Response<List<Bouquet>> response) {
                // 0) All, -2) Search, -1) Favorites
                bouquetsList.add(new Bouquet(0, getResources().getString(R.string.allchannels), -100));
                // The click handler uses list positions, not these IDs: 0 is all channels, 1
                // search, 2 favorites and 3 onward the server bouquets.
                bouquetsList.add(new Bouquet(-2, getResources().getString(R.string.search), -101));
                bouquetsList.add(new Bouquet(-1, getResources().getString(R.string.favoritechannels), -99));
                // bouquetsList is refilled on every successful response without being cleared, so
                // a second call would repeat these rows.
                // A response with no body, for example on a non-2xx status, adds no server rows.
                if (response.body() != null) bouquetsList.addAll(response.body());

                bqtlistAdapter = new bqtlistAdapter(getApplicationContext(), bouquetsList);
                bqtlist.setAdapter(bqtlistAdapter);
                bqtlist.setSelection(0);
                // Choosing an entry refills channelsList in place, renumbers it from 0 and starts
                // its first channel; search only opens the text field.
                bqtlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Reset on each click; only the search entry turns it off, so its still empty
                    // list is not played.
                    boolean showChannels = true;
                    @Override
                    public void onItemClick(AdapterView<?> av, View view, final int position, long id) {
                        int listPositionSelection = position;
                        showChannels = true;
                        // Clearing the field can run its text watcher, which refills the list;
                        // channelsList is cleared right after, so that refill is discarded.
                        if (listPositionSelection != 1) {
                            chlistSearch.setVisibility(View.GONE);
                            chlistSearch.setText("");
                        }
                        // Cleared and refilled in place, since the list adapter was created with
                        // this list and is only notified of changes.
                        channelsList.clear();
                        if (listPositionSelection == 0) {
                            int number = 0;
                            for (Channel ch : allChannelsList) {
                                ch.setChannelNumber(number);
                                channelsList.add(ch);
                                number++;
                            }
                            chlistLabel.setText(getResources().getString(R.string.tvchannels));
                        } else if (listPositionSelection == 1) {
                            chlistLabel.setText(getResources().getString(R.string.search));
                            chlistSearch.setVisibility(View.VISIBLE);
                            chlistSearch.requestFocus();
                            showKeyboard(PlayerActivity.this);
                            showChannels = false;
                        } else if (listPositionSelection == 2) {
                            // Favorites keep the order of allChannelsList and are numbered 0, 1, 2
                            // in that order.
                            int number = 0;
                            for (Channel ch : allChannelsList) {
                                if (Arrays.asList(favorite_channels_list).contains(String.valueOf(ch.getChannelId()))) {
                                    ch.setChannelNumber(number);
                                    channelsList.add(ch);
                                    number++;
                                }
                            }
                            chlistLabel.setText(getResources().getString(R.string.tvfavorite));
                        } else {
                            // Checking channelBouquet's values that it matches from the List<Channel> and adds them to another channelsList.
                            try {
                                int number = 0;
                                for (Channel ch : allChannelsList) {
                                    // Server bouquets are matched by name: a channel belongs when
                                    // its bouquet string equals the bouquet's name.
                                    if (ch.getChannelBouquet().equals(bouquetsList.get(listPositionSelection).getBouquetName())) {
                                        ch.setChannelNumber(number);
                                        channelsList.add(ch);
                                        number++;
                                    }
                                }
                                chlistLabel.setText(getResources().getString(R.string.tv) + " - " + bouquetsList.get(listPositionSelection).getBouquetName());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Show up channels and starts first channel.
                        totalMediaSources = channelsList.size();
                        // -1 makes the following gotoChannelNumber(0) switch even if index 0 was
                        // playing before.
                        currentMediaSource = -1;
                        if (showChannels) {
                            chlistAdapter.notifyDataSetChanged();
                            // The first channel of the new list plays at once, and focus moves to
                            // the list.
                            gotoChannelNumber(0, false);
                            chlist.setSelection(0);
                            chlist.requestFocus();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<List<Bouquet>> call, Throwable throwable) {
            }
        });
    }

    private ReceiveTask receiveTask;

    /** A device with slaves ("M") or of a master listens on the LAN from the start; one task at a time. */
    private void initMasterSlaveAuthTask() {
        if (!slaves.equals("") && receiveTask == null) {
            receiveTask = new ReceiveTask();
            receiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }
    // Maps the stored height limit to a dialog row: 500 to row 0, 600 to 1, 900 to 2 and 3000 to
    // 3, and any other value to row 0. A new limit applies at the next channel change, when
    // onTracksChanged picks a track again.
    private void initDefaultQualityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(getResources().getString(R.string.choosequality));
        int item = 0;
        String[] values = new String[]{getResources().getString(R.string.mobile) + " (~480p)",
                getResources().getString(R.string.SD) + " (~576p)",
                getResources().getString(R.string.HD) + " (~720p)",
                getResources().getString(R.string.FULLHD) + " (~1080p)"};
        switch (userDefaultMaxResolution){
            case 500:
                item = 0;
                break;
            case 600:
                item = 1;
                break;
            case 900:
                item = 2;
                break;
            case 3000:
                item = 3;
                break;
        }
        builder.setSingleChoiceItems(values, item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int item) {
                int h = 500;
                switch (item) {
                    case 0:
                        h = 500;
                        break;
                    case 1:
                        h = 600;
                        break;
                    case 2:
                        h = 900;
                        break;
                    case 3:
                        h = 3000;
                        break;
                }
                userDefaultMaxResolution = h;
                editor.putInt("userDefaultRes", userDefaultMaxResolution);
                editor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        defaultQualityDialog.dismiss();
                    }
                }, 1000);
            }
        });
        defaultQualityDialog = builder.create();
    }

    /**
     * Logs out the current account.
     */
    private void logoutApp() {
        // Logs out on the server without waiting for the answer; only a failure is logged.
        ApiInterface apiInterface = ApiService.getClient(accountStored, clientapiURL, uid, mac).create(ApiInterface.class);
        Call<Integer> call = apiInterface.logout();
        call.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, final Response<Integer> response) {
            }
            @Override
            public void onFailure(Call<Integer> call, Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    // Opens the system settings screen.
    private void openAndroidSettings() {
        startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
    }

    private void openPurchaseWebPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(purchaseWebPageUri)));
    }
    // Offers five idle limits. The row is stored and converted to seconds: row 0 is 900 s, row 1
    // 1800 s, row 2 like any unlisted row 3600 s, row 3 7200 s and row 4 10800 s.
    private void initIdleListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(getResources().getString(R.string.choosetime));
        String[] values = new String[]{"15 " + getResources().getString(R.string.minutes),
                "30 " + getResources().getString(R.string.minutes),
                "1 " + getResources().getString(R.string.hour),
                "2 " + getResources().getString(R.string.hours),
                "3 " + getResources().getString(R.string.hours)};
        builder.setSingleChoiceItems(values, userIdleTimeFactor, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int item) {
                userIdleTimeFactor = item;
                editor.putInt("user_idle_time", userIdleTimeFactor);
                editor.apply();
                switch (userIdleTimeFactor) {
                    case 0:
                        userIdleTime = 15 * 60;
                        break;
                    case 1:
                        userIdleTime = 30 * 60;
                        break;
                    case 3:
                        userIdleTime = 2 * (60 * 60);
                        break;
                    case 4:
                        userIdleTime = 3 * (60 * 60);
                        break;
                    default:
                        userIdleTime = 60 * 60;
                        break;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        idleListDialog.dismiss();
                    }
                }, 1000);
            }
        });
        idleListDialog = builder.create();
    }
    // Builds the lock picker from allChannelsList and the saved lock IDs. Each toggle rewrites the
    // whole saved list from checked[], which the dialog updates as rows change.
    private void initLockChannelsListDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setTitle(getResources().getString(R.string.choosechannels));
            // Re-read from preferences so the dialog matches what was saved.
            channels_list_lock = prefs.getString("channels_list_lock", "").split(",");
            // One label per channel, in the order of checked[] and allChannelsList.
            List<String> labels = new ArrayList<>();
            for (Channel ch : allChannelsList) {
                labels.add(ch.getChannelLcn() + "\t" + ch.getChannelName());
            }
            String[] list = labels.toArray(new String[0]);
            boolean[] checked = new boolean[allChannelsList.size()];
            for (int i = 0; i < allChannelsList.size(); i++) {
                checked[i] = Arrays.asList(channels_list_lock).contains(String.valueOf(allChannelsList.get(i).getChannelId()));
            }
            builder.setMultiChoiceItems(list, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Example: rows with IDs 14 and 30 checked store 14,30, and split drops the
                    // trailing empty part, giving exactly two IDs.
                    sb = new StringBuilder();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            sb.append(allChannelsList.get(i).getChannelId()).append(",");
                        }
                    }
                    channels_list_lock = sb.toString().split(",");
                    editor.putString("channels_list_lock", sb.toString());
                    editor.apply();
                }
            });
            // Each toggle is saved at once, so Back only closes.
            builder.setNegativeButton(getResources().getString(R.string.back), null);
            LockChannelsListDialog = builder.create();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Same as the lock picker, but for favorites; the channel adapter is refreshed on each toggle
    // so favorite marks update.
    private void initFavoriteChannelsListDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setTitle(getResources().getString(R.string.choosefavoritechannels));
            favorite_channels_list = prefs.getString("favorite_channels_list", "").split(",");
            List<String> labels = new ArrayList<>();
            for (Channel ch : allChannelsList) {
                labels.add(ch.getChannelLcn() + "\t" + ch.getChannelName());
            }
            String[] list = labels.toArray(new String[0]);
            boolean[] checked = new boolean[allChannelsList.size()];
            for (int i = 0; i < allChannelsList.size(); i++) {
                checked[i] = Arrays.asList(favorite_channels_list).contains(String.valueOf(allChannelsList.get(i).getChannelId()));
            }

            builder.setMultiChoiceItems(list, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    //Append channel ids to string.
                    sb = new StringBuilder();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            sb.append(allChannelsList.get(i).getChannelId()).append(",");
                        }
                    }
                    //Load Favorite channels to favorite_channels_list array.
                    favorite_channels_list = sb.toString().split(",");
                    chlistAdapter.notifyDataSetChanged();
                    //Write favorite_channels_list array to Shared Preferences.
                    editor.putString("favorite_channels_list", sb.toString());
                    editor.apply();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.back), null);
            FavoriteChannelsListDialog = builder.create();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize player's resources.
     */
    private void initializePlayer() {

        // Places extension renderers ahead of the platform decoders when both are available.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(PlayerActivity.this, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        // Live sources load through OkHttp with the account and uid in the user agent and report
        // transfer rates to BANDWIDTH_METER.
        okHttpDataSourceFactory = new OkHttpDataSourceFactory(new OkHttpClient(), "itv/" + accountStored + "/" + uid, BANDWIDTH_METER);
        trackSelector = new DefaultTrackSelector();
        trackSelectionHelper = new TrackSelectionHelper(trackSelector, null);

        // Buffers between 10 s and 60 s of media and needs 5 s to start and to resume after a
        // stall; the allocator hands out blocks of 131072 bytes.
        final int minBuffer = 10000;
        final int maxBuffer = 60000;
        final DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(true, 64 * 2048), minBuffer, maxBuffer, 5000, 5000);
        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);

        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
        // Restores what releasePlayer saved; for the first player both values are 0.
        player.seekTo(currentWindow, playbackPosition);
        player.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object o) {
            }
            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
                // Overrides tracks only for the first track set of a new live source; once
                // STATE_READY clears channelChange, choices made in the quality or audio dialog
                // stay in effect.
                if(channelChange && !timeshiftActive) {
                    try {
                        // Renderer 0: video
                        TrackGroupArray videoGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0);
                        selectedTrack = 0;
                        int selectedGroup = 0;
                        if (videoGroups.length != 0) {

                            for (int i = 0; i < videoGroups.length; i++) {
                                TrackGroup videoGroup = videoGroups.get(i);
                                for (int k = 0; k < videoGroup.length; k++) {
                                    // The loop keeps the last track k whose height is below
                                    // userDefaultMaxResolution. If tracks are ordered by ascending
                                    // height, that is the highest one under the cap; for example,
                                    // with heights 360, 576 and 720 and a cap of 600, track 1
                                    // (576) is chosen. If no track is below the cap, selectedTrack
                                    // stays 0. The override below uses the group of the track kept.
                                    if(videoGroup.getFormat(k).height < userDefaultMaxResolution){
                                        selectedGroup = i;
                                        selectedTrack = k;
                                    }
                                }
                            }
                            trackSelector.setSelectionOverride(0, videoGroups,
                                    new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), selectedGroup, selectedTrack));
                        }

                        // Renderer 1: audio
                        TrackGroupArray audioGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(1);
                        if (audioGroups.length != 0) {
                            // Audio starts on the first track of the first group at each channel
                            // change; the audio button can change it afterwards.
                            int audioGroupIndex = 0;
                            MappingTrackSelector.SelectionOverride selection = new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), audioGroupIndex, 0);
                            trackSelector.setSelectionOverride(1, audioGroups, selection);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onLoadingChanged(boolean isLoading) {

            }
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Buffering shows the spinner and READY hides it. ENDED and player errors schedule
                // the reload runnable 2 s later, removing any pending one first so repeated events
                // lead to only one reload.
                switch(playbackState){
                    case ExoPlayer.STATE_BUFFERING:
                        loadingView.setVisibility(View.VISIBLE);
                        break;
                    case ExoPlayer.STATE_ENDED:
                        handlerReloadChannel.removeCallbacks(reloadChannelRunnable);
                        handlerReloadChannel.postDelayed(reloadChannelRunnable, 2000);
                        break;
                    case ExoPlayer.STATE_IDLE:
                        break;
                    case ExoPlayer.STATE_READY:
                        loadingView.setVisibility(View.INVISIBLE);
                        channelChange = false;
                        break;
                    default:
                        loadingView.setVisibility(View.INVISIBLE);
                        break;
                }
            }
            @Override
            public void onRepeatModeChanged(int shuffleModeEnabled) {
            }
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e("Error", "Player Error.");
                // The spinner stays visible until the reloaded source reaches READY.
                loadingView.setVisibility(View.VISIBLE);
                handlerReloadChannel.removeCallbacks(reloadChannelRunnable);
                handlerReloadChannel.postDelayed(reloadChannelRunnable, 2000);
            }
            @Override
            public void onPositionDiscontinuity() {
            }
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
        });
    }


    // Asks for the settings PIN and opens the settings list only on a match; a wrong entry shows a
    // toast.
    private void openSecureMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(getResources().getString(R.string.entersettingspass));
        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        builder.setView(passwordInput);


        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (passwordInput.getText().toString().equals(lockMenuPassword)) {

                    settings.setVisibility(View.VISIBLE);
                    hideSystemUi();
                    dialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongpass), Toast.LENGTH_SHORT).show();
                    passwordInput.setText("");
                }

            }
        });


        builder.setNegativeButton(getResources().getString(R.string.cancel),  new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        builder.show();

    }

    // On a worker thread, aborts any previous test, configures a new Speedtest with empty configs
    // and the one server from the JSON, then lets it measure that server. Parse errors and an
    // unreachable server are written to the dialog's fail text.
    private void page_init(View resultsView, String ServerObject) {

        final String recievedsserverobject = ServerObject;

        Thread initThread = new Thread() {

            @Override
            public void run() {
                SpeedtestConfig speedtestConfig;
                TelemetryConfig telemetryConfig;
                try {
                    speedtestConfig = new SpeedtestConfig(new JSONObject("{}"));
                    telemetryConfig = new TelemetryConfig(new JSONObject("{}"));

                    if (st != null) {
                        try {
                            st.abort();
                        } catch (Throwable t) {
                        }
                    }
                    st = new Speedtest();
                    st.setSpeedtestConfig(speedtestConfig);
                    st.setTelemetryConfig(telemetryConfig);

                    ArrayList<TestPoint> servers = new ArrayList<TestPoint>();
                    // The text must hold a single server object; a malformed response throws here
                    // and its message is shown.
                    TestPoint server = new TestPoint(new JSONObject(recievedsserverobject));

                    servers.add(server);
                    st.addTestPoints(servers.toArray(new TestPoint[0]));

                } catch (Throwable t) {
                    System.err.println(t);

                    runOnUiThread(() -> {
                        TextView tv = resultsView.findViewById(R.id.fail_text);
                        tv.setText(t.getMessage());
                    });
                    return;
                }


                // The selection callback comes from the test's own thread, so view work is moved
                // to the UI thread.
                st.selectServer(new Speedtest.ServerSelectedHandler() {
                    @Override
                    public void onServerSelected(TestPoint server) {
                        runOnUiThread(() -> {
                            TestPoint[] servers = st.getTestPoints();

                            TextView tv = resultsView.findViewById(R.id.serverName);
                            tv.setText(servers[0].getName());

                            // a ping of -1 means the server could not be reached
                            if (servers[0].getPing() != -1d) {

                                ArrayList<TestPoint> servers_to_show_on_result = new ArrayList<>();
                                servers_to_show_on_result.add(servers[0]);


                                page_test(servers_to_show_on_result.get(0), resultsView);
                            } else {
                                TextView failText = resultsView.findViewById(R.id.fail_text);
                                failText.setText(getString(R.string.servernotrechable));
                            }

                        });
                    }
                });


            }

        };

        initThread.start();

    }

    // Resets every result field, then starts the test, moving each progress callback to the UI
    // thread. While a phase reports progress 0 its value shows ..., and the bars scale progress
    // from 0–1 to 0–100, so 0.37 becomes 37.
    private void page_test(TestPoint server, View resultsView) {


        st.setSelectedServer(server);

        TextView tv = resultsView.findViewById(R.id.dlText);
        tv.setText(format(0));

        tv = resultsView.findViewById(R.id.ulText);
        tv.setText(format(0));

        tv = resultsView.findViewById(R.id.pingText);
        tv.setText(format(0));

        tv = resultsView.findViewById(R.id.jitterText);
        tv.setText(format(0));

        ProgressBar pb = resultsView.findViewById(R.id.dlProgress);
        pb.setProgress(0);

        pb = resultsView.findViewById(R.id.ulProgress);
        pb.setProgress(0);

        tv = resultsView.findViewById(R.id.ipInfo);
        tv.setText("");


        st.start(new Speedtest.SpeedtestHandler() {
            @Override
            public void onCriticalFailure(String error) {

                runOnUiThread(() -> {
                    TextView tv = resultsView.findViewById(R.id.fail_text);
                    tv.setText(getString(R.string.testFail_err));
                });

            }

            @Override
            public void onTestIDReceived(String testID, String sharedURL) {
            }

            @Override
            public void onDownloadUpdate(double dlInMbpsec, double progress) {
                runOnUiThread(() -> {
                    TextView tv = resultsView.findViewById(R.id.dlText);
                    tv.setText(progress == 0 ? "..." : format(dlInMbpsec));
                    ProgressBar pb = resultsView.findViewById(R.id.dlProgress);
                    pb.setProgress((int) (progress * 100));
                });

            }

            @Override
            public void onUploadUpdate(double ulInMbpsec, double progress) {
                runOnUiThread(() -> {

                    TextView tv = resultsView.findViewById(R.id.ulText);
                    tv.setText(progress == 0 ? "..." : format(ulInMbpsec));
                    ProgressBar pb = resultsView.findViewById(R.id.ulProgress);
                    pb.setProgress((int) (progress * 100));
                });

            }

            @Override
            public void onPingJitterUpdate(double pingInMillisec, double jitterInMillisec, double progress) {
                runOnUiThread(() -> {
                    TextView tv = resultsView.findViewById(R.id.pingText);
                    tv.setText(progress == 0 ? "..." : format(pingInMillisec));
                    tv = resultsView.findViewById(R.id.jitterText);
                    tv.setText(progress != 0 ? format(jitterInMillisec) : "...");

                });

            }

            @Override
            public void onIPInfoUpdate(String IPInfo) {
                runOnUiThread(() -> {
                    TextView tv = resultsView.findViewById(R.id.ipInfo);
                    tv.setText(IPInfo);
                });

            }

            @Override
            public void onEnd() {
            }


        });
    }

    // Starts a channel's live stream: refuses while an idle stop is stored, builds an HLS or
    // extractor source from the stream URL plus token, channel ID and uid, prepares the player and
    // positions the watermark.
    private void playMediaSource(Channel channel) {


        // While the stored idleStop flag is set the channel stays stopped and the wake-up message
        // is shown; a key or touch clears the flag and calls this again.
        if (prefs.getBoolean("idleStop", false)) {

            handlerIdleStop.removeCallbacks(runnableIdleStop);
            handlerIdle.removeCallbacks(runnableIdle);
            if (player != null) {
                player.stop();
            }
            idlestop = true;
            idlenow = true;
            IdleMessage.setText(getResources().getString(R.string.stoppedinactivity) + '\n' + getResources().getString(R.string.pressaktoresume));
            IdleMessage.setVisibility(View.VISIBLE);
            return;
        }
        MediaSource mediaSource;

        // Only the exact type HLS uses the HLS source; every other type goes through the extractor
        // source.
        if (channel.getChannelStreamtype().equals("HLS")) {
            // The query is appended with ?, so the stored stream URL is used as a base without a
            // query of its own.
            mediaSource = new HlsMediaSource(Uri.parse(channel.getChannelStream() + "?token=" + accountStored + "&chid=" + channel.getChannelId() + "&uid=" + uid), okHttpDataSourceFactory, null, null);
        } else {

            // The TS reader accepts non-IDR keyframes as sync points, so playback can start on
            // frames that are not IDR.
            mediaSource = new ExtractorMediaSource(Uri.parse(channel.getChannelStream() + "?token=" + accountStored + "&chid=" + channel.getChannelId() + "&uid=" + uid),
                    okHttpDataSourceFactory, new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES), null, null);

        }
        if (player != null) {
            // resetPosition true starts the new source at its default position; resetState false
            // keeps the player's existing state.
            player.prepare(mediaSource, true, false);
        }

        // Lets onTracksChanged apply the height limit to the new source's tracks.
        channelChange = true;


        // Watermark fields: the first is 1 to show it, the second and third are left and top on a
        // 1920 by 1080 reference screen.
        String[] waterchannelprops = channel.getChannelWatermark();
        if (waterchannelprops[0].equals("1")) {


            Display display = getWindowManager().getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();

            display.getMetrics(metrics);

            float displayWidth = metrics.widthPixels;
            float displayHeight = metrics.heightPixels;


            // watermark position is given for a 1920x1080 screen
            int watermarkleft = (int) displayWidth * Integer.parseInt(waterchannelprops[1]) / 1920;
            // Integer math scales the reference position; on a 1280 by 720 screen a left of 1600
            // becomes 1280 * 1600 / 1920 = 1066 pixels.
            int watermarktop = (int) displayHeight * Integer.parseInt(waterchannelprops[2]) / 1080;

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) watermark.getLayoutParams();
            marginParams.setMargins(watermarkleft, watermarktop, 0, 0);
            watermark.setLayoutParams(marginParams);
            watermark.setVisibility(View.VISIBLE);
        } else {

            watermark.setVisibility(View.INVISIBLE);

        }

    }

    // Saves position and window, releases the player and drops the track selector and helper, so
    // the quality and audio buttons do nothing until initializePlayer runs again.
    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            player.release();
            player = null;
            trackSelector = null;
            trackSelectionHelper = null;
        }
    }

    private void showChannelsList() {
        chlist.setVisibility(View.VISIBLE);
        bqtlist.setVisibility(View.VISIBLE);
        ch_list.setVisibility(View.VISIBLE);
    }




    private void resetTimeshift(boolean extended) {
        // The bar's listener takes this move for a seek (an offset, the bar kept up, its hide
        // removed): the flags are cleared after it, and the hide is posted again.
        if (extended) {
            // The maximum is the live edge: 2160 minutes (36 h) for extended timeshift, 1440
            // minutes (24 h) otherwise.
            seekBar.setProgress(2160);
        } else {
            seekBar.setProgress(1440);
        }
        timeshiftActive = false;
        progressBarActive = false;
        timeDifference = 0;
        seekTextView.setText(R.string.live);
        // Schedules the info bar hide; progressBarActive was cleared above, so it takes effect.
        channelInfoHandler.postDelayed(hideInfoBarRunnable, OSD_TIMEOUT);
    }

    // Starts a logcat process that writes to a timestamped file in the external cache directory;
    // the method returns without waiting for it.
    public static void saveLogcatToFile(Context context) throws IOException {

        String fileName = "logcat_" + System.currentTimeMillis() + ".txt";
        File outputFile = new File(context.getExternalCacheDir(),fileName);

        Runtime.getRuntime().exec(
                "logcat -f " + outputFile.getAbsolutePath());
    }


    private void sendMessage(String message, String customIP) {

        InetAddress receiverAddress = null;

        try {
            receiverAddress = getBroadcastAddress();
            if (receiverAddress == null) {
                receiverAddress = InetAddress.getByName("255.255.255.255");
            }


            if (customIP != null) {
                receiverAddress = InetAddress.getByName(customIP);
            }


        } catch (IOException e) {
            e.printStackTrace();
        }


        if (receiverAddress != null) {

            // Allows network use on the calling thread, which is the UI thread when called from
            // the account settings.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);


                byte[] messageBytes = message.getBytes();


                // Send errors are ignored; the socket is closed either way.
                DatagramPacket packet = new DatagramPacket(messageBytes, messageBytes.length, receiverAddress, 56789);
                socket.send(packet);
            } catch (IOException ex) {

            } finally {
                if (socket != null) socket.close();
            }
        }
    }

    // True while any settings panel is open; the settings entry uses it to skip the PIN when a
    // panel is already showing.
    private boolean settingsMenusVisible() {
        return (settingsAccountManagement.getVisibility() == View.VISIBLE || settingsChannelsManagement.getVisibility() == View.VISIBLE
                || settingsPlayerSettings.getVisibility() == View.VISIBLE  || settingsLockManagement.getVisibility() == View.VISIBLE || settingsInformation.getVisibility() == View.VISIBLE);
    }

    // Fills and shows the info bar for the current channel: number, scaled name, seek bar for
    // timeshift channels, now and next programs from the local EPG database and the logo, then
    // schedules its auto-hide.
    private void showChannelInfo() {
        // Focus goes to the seek bar when it is shown, so D-pad keys seek right away.
        if (seekBar.getVisibility() == View.VISIBLE) {
            seekBar.requestFocus();
        } else {
            qualityButton.requestFocus();
        }


        // With A–Z sorting the number shown is the list position; otherwise the channel's LCN.
        if (sortChannels) {
            currentChannel.setText(String.valueOf(currentChannelNumber));
        } else {
            currentChannel.setText(String.valueOf(currentChannelLCN));
        }

        autoScaleTextViewTextToHeight(channelName, currentChannelName);

        try {

            // With no channel selected (index -1) get throws, the catch logs it and the seek bar
            // keeps its previous state.
            if (channelsList.get(currentMediaSource).isChannelTimeshift()) {

                seekBar.setVisibility(View.VISIBLE);
                // During catch-up the bar keeps the offset the user chose; only live playback
                // resets it to the live edge.
                if (!timeshiftActive) {
                    if (channelsList.get(currentMediaSource).isChannelTimeshiftExtended()) {
                        //extended timeshift
                        seekBar.setMax(2160);
                        seekBar.setProgress(2160);

                    } else {
                        seekBar.setMax(1440);
                        seekBar.setProgress(1440);

                    }

                    seekTextView.setText(getResources().getString(R.string.live));
                }

            } else {
                seekBar.setVisibility(View.INVISIBLE);

            }
        } catch (Exception e) {
            Log.d("TAG", "error in showing seekbar");
        }

        try {

            if (channelsList.get(currentMediaSource).isChannelEpg()) {
                epgButton.setVisibility(View.VISIBLE);
                // The EPG rows store start and end in seconds, so the lookups use the current time
                // in seconds.
                Long tsLong = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                int ChannelID = channelsList.get(currentMediaSource).getChannelId();
                // Both lookups run on the UI thread against the local database.
                EPG nowe = AppDatabase.getAppDatabase(PlayerActivity.this).epgDao().findNowByChannel(ChannelID, tsLong);
                EPG nexte = AppDatabase.getAppDatabase(PlayerActivity.this).epgDao().findNextByChannel(ChannelID, tsLong);

                SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Create a DateFormatter object for displaying date in specified format.
                SimpleDateFormat epgFormat = new SimpleDateFormat("HH:mm");

                if (nowe != null) {
                    // Stored times are epoch seconds as text, multiplied by 1000 for Date and
                    // shown as local HH:mm.
                    String startnow = epgFormat.format(new Date((Long.parseLong(nowe.getStart()) * 1000)));
                    String endnow = epgFormat.format(new Date((Long.parseLong(nowe.getEnd()) * 1000)));

                    //now  start  -  end -  epg title
                    channelEPGnow.setText(getResources().getString(R.string.now) + " : ( " + startnow + " - " + endnow + " )  " + nowe.getProgram());
                    channelEPGnow.setVisibility(View.VISIBLE);
                } else {
                    channelEPGnow.setText("");
                    channelEPGnow.setVisibility(View.INVISIBLE);

                }

                if (nexte != null) {
                    String startnext = epgFormat.format(new Date((Long.parseLong(nexte.getStart()) * 1000)));
                    String endnext = epgFormat.format(new Date((Long.parseLong(nexte.getEnd()) * 1000)));

                    //next  start  -  end -  epg title
                    channelEPGnext.setText(getResources().getString(R.string.next) + " : ( " + startnext + " - " + endnext + " )  " + nexte.getProgram());
                    channelEPGnext.setVisibility(View.VISIBLE);
                } else {
                    channelEPGnext.setText("");
                    channelEPGnext.setVisibility(View.INVISIBLE);

                }


            } else {
                channelEPGnow.setText("");
                channelEPGnow.setVisibility(View.INVISIBLE);
                channelEPGnext.setText("");
                channelEPGnext.setVisibility(View.INVISIBLE);
                epgButton.setVisibility(View.INVISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The zap methods set the icon to transparent before calling this, so a channel without a
        // logo shows no image rather than the previous logo.
        if (!currentChannelLogo.equals("")) {

            try {
                Glide.with(PlayerActivity.this)
                        .load(String.valueOf(currentChannelLogo))
                        .into(channelIco);

            } catch (Exception e) {
                channelIco.setImageResource(R.drawable.transparent);
                e.printStackTrace();
            }
        }

        // When live, the bar's moves by code (its listener takes them for a seek) must not keep the info bar up.
        if (!timeshiftActive) progressBarActive = false;
        // Shown after everything is filled; the hide posted next runs after OSD_TIMEOUT unless a
        // seek keeps progressBarActive set.
        channelInfo.setVisibility(View.VISIBLE);
        adAboveInfoBar.setVisibility(View.VISIBLE);
        channelInfoHandler.postDelayed(hideInfoBarRunnable, OSD_TIMEOUT);
    }

    // Shows an identifying text over the video at random spots for a limited time. The type key
    // selects the account or MAC, plain or Base64 with a # prefix, and any other type uses the
    // encoded account. Optional keys set duration, show and hide times and colors, each falling
    // back to its default when missing.
    public static void showFP(JSONObject jObj,String accountstr,String macstr) throws UnsupportedEncodingException, JSONException {
        // Stops a cycle started by an earlier call before starting this one.
        showFpHandler.removeCallbacks(fpRandomPosition);

        String encodedString = "";
        if (jObj.getString("type").equals("accountplain")) {
            fpTextView.setText(accountstr);
        }else {
            if (jObj.getString("type").equals("accounthashed")) {
                // Base64 without padding or line breaks, so the text stays on one line.
                encodedString = android.util.Base64.encodeToString(accountstr.getBytes("UTF-8"),android.util.Base64.NO_PADDING|android.util.Base64.NO_WRAP);
                fpTextView.setText("#"+encodedString);
            }else{
                if (jObj.getString("type").equals("macplain")) {
                    fpTextView.setText(macstr);
                }else{
                    if (jObj.getString("type").equals("machashed")) {
                        encodedString = android.util.Base64.encodeToString(macstr.getBytes("UTF-8"), android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
                        fpTextView.setText("#"+encodedString);
                    }else {
                        encodedString = android.util.Base64.encodeToString(accountstr.getBytes("UTF-8"), android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
                        fpTextView.setText("#"+encodedString);
                    }
                }
            }
        }

        int durationms = 30000;
        int showTimeMs = 4000;
        int hideTimeMs = 1000;
        String fp_color = "#ffffff";
        String fp_backcolor = "#ffff0000";

        // getInt throws when the key is missing, and the default is kept.
        try {
            durationms = jObj.getInt("duration");
        }catch(JSONException e){
        }
        try {
            showTimeMs = jObj.getInt("showtime");
        }catch(JSONException e) {
        }
        try {
            hideTimeMs = jObj.getInt("hidetime");
        }catch(JSONException e){
        }
        try {
            fp_color = jObj.getString("color");
        }catch(JSONException e) {
        }
        try {
            fp_backcolor = jObj.getString("backgroundcolor");
        }catch(JSONException e) {
        }

        // An unparsable color leaves the current color unchanged.
        try {
            fpTextView.setTextColor(Color.parseColor(fp_color));
        }catch (Exception e){

        }
        try {
            fpTextView.setBackgroundColor(Color.parseColor(fp_backcolor));
        }catch (Exception e){

        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fpTextView.getLayoutParams();
        final Random random = new Random();
        final int showTime = showTimeMs;
        final int hideTime = hideTimeMs;

        // Shows the fingerprint at a random position, hides it again after showTime and repeats
        fpRandomPosition = new Runnable() {
            @Override
            public void run() {
                try {
                    // Random margins of 1 to 1100 pixels from the left and 1 to 650 pixels from
                    // the top, since nextInt(n) returns 0 to n - 1.
                    layoutParams.leftMargin = random.nextInt(1100) + 1;
                    layoutParams.topMargin = random.nextInt(650) + 1;
                    fpTextView.setLayoutParams(layoutParams);
                    fpTextView.setVisibility(View.VISIBLE);
                    hideFpHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fpTextView.setVisibility(View.INVISIBLE);
                        }
                    },showTime);
                } catch (Exception e) {
                } finally {
                    // The next placement comes show time plus hide time later, 5000 ms with
                    // defaults, and is scheduled in finally so a failed placement does not end the
                    // cycle; a 30 s duration gives about six appearances.
                    showFpHandler.postDelayed(this, (showTime+hideTime));
                }
            }

        };

        showFpHandler.post(fpRandomPosition); // immediate run
        // Ends the display after durationms by hiding the text and removing the pending placement.
        showFpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fpTextView.setVisibility(View.INVISIBLE);
                showFpHandler.removeCallbacks(fpRandomPosition);
            }
        },durationms);
    }
    // Puts the QR bitmap into the dialog's image view, or clears it when there is no bitmap.
    private void showImage(Bitmap bitmap,View speedTestDialog) {
        imgResult = speedTestDialog.findViewById(R.id.qrcodeImage);
        if(bitmap == null) {
            imgResult.setImageResource(android.R.color.transparent);
        }else {
            imgResult.setImageBitmap(bitmap);
        }
    }

    // Forces the soft keyboard for the focused window; the search entry calls it right after
    // requesting focus on the search field.
    public static void showKeyboard(FragmentActivity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);
    }

    // Shows the menu and channel list buttons and the control buttons, the seek arrows only for
    // timeshift channels. Both hide timers restart, so each call gives a full OSD_TIMEOUT.
    private void showMenusSelectors(){
        menuSelector.setVisibility(View.VISIBLE);
        channelslistSelector.setVisibility(View.VISIBLE);
        pause_player.setVisibility(View.VISIBLE);
        pip.setVisibility(View.VISIBLE);

        recall.setVisibility(View.VISIBLE);
        castButton.setVisibility(View.VISIBLE);
        lock.setVisibility(View.VISIBLE);
        volUp.setVisibility(View.VISIBLE);
        volDown.setVisibility(View.VISIBLE);

        // With no channel selected, get throws and the hide timers below are not scheduled.
        try {
            if (channelsList.get(currentMediaSource).isChannelTimeshift()) {
                seek_arrow_ok.setVisibility(View.VISIBLE);
                seek_arrow_left.setVisibility(View.VISIBLE);
                seek_arrow_right.setVisibility(View.VISIBLE);
            } else {
                seek_arrow_ok.setVisibility(View.INVISIBLE);
                seek_arrow_left.setVisibility(View.INVISIBLE);
                seek_arrow_right.setVisibility(View.INVISIBLE);
            }
            handlerHideMenu.removeCallbacks(hideSelectorsRunnable);
            handlerHideMenu.postDelayed(hideSelectorsRunnable, OSD_TIMEOUT);
            handlerHideButtons.removeCallbacks(hideButtonsRunnable);
            handlerHideButtons.postDelayed(hideButtonsRunnable, OSD_TIMEOUT);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Shows a title and text from a JSON message as a dialog on the latest activity's context. A
    // missing title or text throws JSONException to the caller.
    public static void showNotification(JSONObject notificationData) throws JSONException {
        String title = notificationData.getString("title");
        String text = notificationData.getString("text");
        AlertDialog.Builder builderNotification = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        builderNotification.setTitle(title);
        builderNotification.setMessage(text);
        builderNotification.setPositiveButton(res.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builderNotification.show();
    }

    // Fetches the speed test server JSON on a worker thread. An empty body shows a failure dialog;
    // otherwise the test dialog opens and page_init starts the test inside its layout.
    private void showSpeedTestDialog() {
        // The request runs on a worker thread, and the dialogs on the UI thread.
        new Thread(() -> {
            try {
                String device = "mobile";
                String company = "full";


                URL url = new URL(clientapiURL+"getspeedtest.php?ac="+accountStored+"&device="+device+"&company="+company);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setReadTimeout(10000);        // milliseconds
                httpURLConnection.setConnectTimeout(15000);    // milliseconds
                httpURLConnection.setDoOutput(true);
                httpURLConnection.connect();

                String inputLine="";
                StringBuilder response = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine+ "\n");
                    }
                } finally {
                    httpURLConnection.disconnect();
                }

                speedtestJSON = response.toString();
                // Each line read gets a newline, so the text is empty only when the body had no
                // lines at all.
                if(speedtestJSON.equals("")){
                    runOnUiThread(() -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                        builder.setTitle(getResources().getString(R.string.failedtostart));
                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    });
                    return;
                }

                runOnUiThread(() -> {
                    AlertDialog speedTestDialog;
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
                    dialogBuilder.setTitle(getResources().getString(R.string.speedtesttoserver));
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View dialogView = inflater.inflate(R.layout.spedtest_layout, null);
                    dialogBuilder.setView(dialogView);
                    dialogBuilder.setPositiveButton(getResources().getString(R.string.menu_Quit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    speedTestDialog = dialogBuilder.create();
                    speedTestDialog.show();

                    // Focus starts on the quit button so a remote control can close the dialog at
                    // once.
                    Button positiveButton = speedTestDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.requestFocus();
                    try {
                        // Errors while starting the test are ignored; the dialog stays open with
                        // its initial values.
                        page_init(speedTestDialog.getWindow().findViewById(R.id.speedtest_layout),speedtestJSON);
                    }catch(Exception e) {
                    }
                });
            } catch(Exception e) {
                e.printStackTrace();
                System.out.println("JSON TIMEOUT");
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                    builder.setTitle(getResources().getString(R.string.failedtostart));
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                });
                return;
            }
        }).start();
    }

    // Opens the app's store page through the market scheme, or the web page when no app handles
    // that scheme.
    private void updateApp(){
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.updating)+" ...", Toast.LENGTH_SHORT).show();
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    // Enters picture-in-picture with the view's current aspect ratio and sets inPIP so onPause
    // keeps playing.
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void enterPipMode() {
        if (playerView == null) {
            return;
        }
        PictureInPictureParams.Builder mPictureInPictureParamsBuilder;
        mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
        Rational videoAspectRatio = new Rational(playerView.getWidth(), playerView.getHeight());
        mPictureInPictureParamsBuilder.setAspectRatio(videoAspectRatio).build();
        enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
        inPIP  = true;
    }

    // Plays the channel with the given ID: resets channelsList to all channels in order, renumbers
    // them and switches to the matching position. With no match the list is reset but nothing new
    // plays.
    public void gotoChannelID(int channelID){
        channelsList.clear();
        int j = 0;
        for (Channel channel : allChannelsList) {
            channel.setChannelNumber(j);
            j++;
            channelsList.add(channel);
        }
        chlistLabel.setText(getResources().getString(R.string.tvchannels));
        chlistAdapter.notifyDataSetChanged();

        totalMediaSources = channelsList.size();
        // -1 makes the switch happen even when the target index equals the previous one.
        currentMediaSource = -1;

        for (Channel channel : channelsList) {
            if(channel.getChannelId() == channelID){
                int targetGotoChannelNumber = channel.getChannelNumber();
                Log.d("iLOCK","App Control , go to channel number "+targetGotoChannelNumber);
                gotoChannelNumber(targetGotoChannelNumber,true);
                break;
            }
        }
    }

    // Switches to the channel at this index of channelsList. Pending numeric entry is cancelled
    // first. When the index is already current and resume is false, only that entry state is reset
    // and channelChanged set.
    public void gotoChannelNumber(int channelnumber,boolean instantShowInfoBar){
        try {
            if (gotochnoActive) {handlerGotoNumber.removeCallbacks(runnableGotoNumber);}
            channelChanged = true;
            gotochnoActive = false;
            gotonumber = "";
            gotochannelnumber.setVisibility(View.INVISIBLE);
            gotochannelnumber.setText("");
            if(currentMediaSource != channelnumber || resume) {
                // The previous channel's number becomes recallchannel; it is written by the apply
                // below, which saves all pending edits of the shared editor.
                if(currentMediaSource != -1){
                    editor.putInt("recallchannel", channelsList.get(currentMediaSource).getChannelNumber());
                }
                resume = false;

                currentMediaSource = channelnumber;
                // The cached fields feed the info bar and the saved lastchannel ID.
                currentChannelID = channelsList.get(currentMediaSource).getChannelId();
                currentChannelLCN = channelsList.get(currentMediaSource).getChannelLcn();
                currentChannelNumber = channelsList.get(currentMediaSource).getChannelNumber();
                currentChannelName = channelsList.get(currentMediaSource).getChannelName();
                currentChannelLogo = channelsList.get(currentMediaSource).getChannelIcon();

                editor.putString("lastchannel", String.valueOf(currentChannelID));
                editor.apply();

                // A channel needs the PIN when its ID is in the local lock list, or when the
                // server flags it and lockServerChannels is on.
                if(Arrays.asList(channels_list_lock).contains(String.valueOf(channelsList.get(currentMediaSource).getChannelId())) || (lockServerChannels && channelsList.get(currentMediaSource).isChannelLocked())) {
                    gotoLockedChannel(instantShowInfoBar);
                }else{
                    playMediaSource(channelsList.get(currentMediaSource));
                }
                // With instantShowInfoBar the logo is cleared and the bar shown now, cancelling
                // any pending hide.
                if(instantShowInfoBar) {
                    channelIco.setImageResource(R.drawable.transparent);
                    channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                    showChannelInfo();
                }
                // Each switch returns the seek bar to the live edge for the new channel's
                // timeshift length.
                resetTimeshift(channelsList.get(currentMediaSource).isChannelTimeshiftExtended());
            }
        }catch ( Exception e ) {
            Log.d("LOG","failed");
            e.printStackTrace();
        }
    }

    // Stops playback and asks for the channel PIN. On a match it plays whichever channel is
    // current when OK is pressed; a wrong PIN shows a toast and opens a new prompt. Closing the
    // prompt another way leaves playback stopped.
    public void gotoLockedChannel(boolean instantShowInfoBar){
        if(player != null){player.stop();}

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(getResources().getString(R.string.enterchannelpass));

        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passwordInput.setTextColor(Color.WHITE);
        passwordInput.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccentDark)));
        builder.setView(passwordInput);

        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (passwordInput.getText().toString().equals(lockChannelsPassword)) {
                    try {
                        playMediaSource(channelsList.get(currentMediaSource));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    hideSystemUi();
                    if(instantShowInfoBar){
                        showChannelInfo();
                    }

                    dialog.dismiss();
                    // Once the PIN is given, catch-up on this channel does not ask again until the
                    // next switch.
                    channelChanged = false;
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongpass), Toast.LENGTH_SHORT).show();
                    passwordInput.setText("");

                    // Each wrong attempt opens a fresh dialog; the button click has already
                    // dismissed the old one.
                    gotoLockedChannel(instantShowInfoBar);
                }
            }
        });

        builder.show();
    }

    // Same PIN prompt for a prepared catch-up source; on a match that source is prepared instead
    // of the live stream.
    public void gotoLockedChannelSource(boolean instantShowInfoBar,MediaSource mediaSource) {
        channelChanged = true;

        if(player != null){player.stop();}

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(getResources().getString(R.string.enterchannelpass));

        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passwordInput.setTextColor(Color.WHITE);
        passwordInput.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccentDark)));
        builder.setView(passwordInput);

        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (passwordInput.getText().toString().equals(lockChannelsPassword)) {

                    player.prepare(mediaSource);

                    hideSystemUi();
                    if(instantShowInfoBar){
                        showChannelInfo();
                    }

                    dialog.dismiss();
                    channelChanged = false;
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongpass), Toast.LENGTH_SHORT).show();
                    passwordInput.setText("");

                    gotoLockedChannelSource(instantShowInfoBar,mediaSource);
                }
            }
        });

        builder.show();
    }

    // Moves to the next channel, wrapping from the last index to 0: with 50 channels, index 49
    // goes to 0. The info bar is shown before playback starts, and a locked channel only prompts
    // after 500 ms.
    public void gotoNext() {
        try {
            channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
            handlerLock.removeCallbacks(lockedChannelRunnable);
            channelChanged = true;

            // With no channel selected (index -1) this get throws, the catch logs it and only
            // channelChanged has changed.
            editor.putInt("recallchannel", channelsList.get(currentMediaSource).getChannelNumber());

            if (currentMediaSource == (totalMediaSources - 1)) {
                currentMediaSource = 0;
            }else {
                currentMediaSource = currentMediaSource + 1;
            }

            currentChannelID = channelsList.get(currentMediaSource).getChannelId();
            currentChannelLCN = channelsList.get(currentMediaSource).getChannelLcn();
            currentChannelNumber = channelsList.get(currentMediaSource).getChannelNumber();
            currentChannelName = channelsList.get(currentMediaSource).getChannelName();
            currentChannelLogo = channelsList.get(currentMediaSource).getChannelIcon();

            channelIco.setImageResource(R.drawable.transparent);

            showChannelInfo();

            editor.putString("lastchannel", String.valueOf(currentChannelID));
            editor.apply();
            if(Arrays.asList(channels_list_lock).contains(String.valueOf(channelsList.get(currentMediaSource).getChannelId())) || (lockServerChannels && channelsList.get(currentMediaSource).isChannelLocked())){
                // Delayed so that the next zap can cancel the prompt with removeCallbacks at its
                // start.
                handlerLock.postDelayed(lockedChannelRunnable, 500);
            }else {
                playMediaSource(channelsList.get(currentMediaSource));
            }

            resetTimeshift(channelsList.get(currentMediaSource).isChannelTimeshiftExtended());

        } catch (Exception e) {
            Log.d("LOG", "failed : "+e.toString());
        }
    }

    // Mirror of gotoNext: wraps from index 0 to the last channel, for example 0 to 49 with 50
    // channels.
    public void gotoPrevious() {
        try {
            channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
            handlerLock.removeCallbacks(lockedChannelRunnable);
            channelChanged = true;

            editor.putInt("recallchannel", channelsList.get(currentMediaSource).getChannelNumber());

            if (currentMediaSource == 0) {
                currentMediaSource = totalMediaSources-1;
            }else {
                currentMediaSource = currentMediaSource - 1;
            }

            currentChannelID = channelsList.get(currentMediaSource).getChannelId();
            currentChannelLCN = channelsList.get(currentMediaSource).getChannelLcn();
            currentChannelNumber = channelsList.get(currentMediaSource).getChannelNumber();
            currentChannelName = channelsList.get(currentMediaSource).getChannelName();
            currentChannelLogo = channelsList.get(currentMediaSource).getChannelIcon();

            channelIco.setImageResource(R.drawable.transparent);

            showChannelInfo();

            editor.putString("lastchannel", String.valueOf(currentChannelID));
            editor.apply();

            if(Arrays.asList(channels_list_lock).contains(String.valueOf(channelsList.get(currentMediaSource).getChannelId())) || (lockServerChannels && channelsList.get(currentMediaSource).isChannelLocked())){
                handlerLock.postDelayed(lockedChannelRunnable, 500);
            }else {
                playMediaSource(channelsList.get(currentMediaSource));
            }

            resetTimeshift(channelsList.get(currentMediaSource).isChannelTimeshiftExtended());
        } catch (Exception e) {
            Log.d("LOG","failed"+e.toString());
        }
    }

    Runnable hideSelectors = new Runnable() {
        @Override
        public void run() {
            menuSelector.setVisibility(View.INVISIBLE);
            channelslistSelector.setVisibility(View.INVISIBLE);
        }
    };


    // Wires the main menu, the channel list and every settings panel, builds the settings dialogs,
    // starts the LAN listener and the bandwidth service and refreshes the EPG and ads tables. It
    // reads preferences and intent-derived fields, so onCreate calls it after loading them.
    public void init() {
        new Intent().setAction("android.net.conn.CONNECTIVITY_CHANGE");



        settings = findViewById(R.id.settings_layout);
        menu =(ListView) findViewById(R.id.mainmenu);
        cnt_menu = findViewById(R.id.cnt_menu);
        // The click switch below relies on these positions, so the titles and the cases must stay
        // in the same order.
        String[] menutitle= {getResources().getString(R.string.menu_LiveTV), getResources().getString(R.string.menu_VOD), getResources().getString(R.string.menu_CatchUp), getResources().getString(R.string.menu_Mosaic), getResources().getString(R.string.menu_Apps), getResources().getString(R.string.menu_Settings), getResources().getString(R.string.menu_Restart), getResources().getString(R.string.menu_Quit)};

        menuAdapter = new menuAdapter(this, menutitle);
        menu.setAdapter(menuAdapter);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                Log.d("IPTV", "on click menu item ... : " + menutitle[position]+" "+position);
                switch (position){
                    // Live TV only closes the overlays; VOD, catch-up and mosaic open their own
                    // activities.
                    case 0:
                        apps.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.INVISIBLE);
                        hideSettingsMenu();
                        closeMenu();
                        hideSystemUi();
                        break;
                    case 1:
                        apps.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.INVISIBLE);
                        hideSettingsMenu();
                        closeMenu();
                        startVOD();
                        break;
                    case 2:
                        apps.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.INVISIBLE);
                        hideSettingsMenu();
                        closeMenu();
                        startCatchUP();
                        break;
                    case 3:
                        apps.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.INVISIBLE);
                        hideSettingsMenu();
                        closeMenu();
                        startMosaic();
                        break;
                    case 4:
                        apps.setVisibility(View.VISIBLE);
                        settings.setVisibility(View.INVISIBLE);
                        hideSettingsMenu();
                        break;
                    case 5:
                        apps.setVisibility(View.INVISIBLE);
                        // The PIN is asked only when opening settings from a closed state; while
                        // the list or a panel is already open, it is skipped.
                        if(lockMenu&&(settings.getVisibility()!=View.VISIBLE)&&(settingsMenusVisible() == false))
                            openSecureMenu();
                        else {
                            settings.setVisibility(View.VISIBLE);
                        }

                        hideSettingsMenu();
                        break;
                    // Restart: finishes this screen and launches the package's launcher activity
                    // again.
                    case 6:
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                        finish();
                        startActivity(i);
                        break;
                    // Quit: removes the task from recents and finishes.
                    case 7:
                        finishAndRemoveTask();
                        finish();
                        break;
                }
            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });


        chlist =(ListView) findViewById(R.id.chlist);
        bqtlist =(ListView) findViewById(R.id.bqtlist);
        ch_list = findViewById(R.id.ch_list);

        chlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                     try {
                         // Choosing the channel already playing, whose ID equals the saved
                         // lastchannel, only closes the list and shows the info bar instead of
                         // restarting it.
                         if (Integer.parseInt(prefs.getString("lastchannel","1") )== channelsList.get(position).getChannelId()  ){
                             closeChannelsList();
                             showChannelInfo();
                         }else{
                            // position is the index in channelsList, which is what
                            // gotoChannelNumber expects.
                            gotoChannelNumber(position,false);
                         }
                     }
                     catch (Exception ex){
                        ex.printStackTrace();
                     }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

//SETTINGSE INIT

        settingsAccountManagement = (RelativeLayout) findViewById(R.id.settings_accountmanagement);
        settingsChannelsManagement = findViewById(R.id.settings_channelsmanagement);
        settingsPlayerSettings = findViewById(R.id.settings_playersettings);
        settingsLockManagement = findViewById(R.id.settings_lockmanagement);
        settingsInformation = findViewById(R.id.settings_information);
        settingsMenu =(ListView)  findViewById(R.id.settingsMenu);
        // Positions: 0 account, 1 player, 2 channels, 3 lock, 4 system settings, 5 information;
        // the switch below follows this order.
        String[] settingstitle= {getResources().getString(R.string.menu_acmangement), getResources().getString(R.string.menu_playersettings), getResources().getString(R.string.menu_channelsmanagement), getResources().getString(R.string.menu_lockmanagement), getResources().getString(R.string.menu_androidsettings), getResources().getString(R.string.menu_information)};
        settingsAdapter = new settingsAdapter(this, settingstitle);
        settingsMenu.setAdapter(settingsAdapter);
        settingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                Log.d("IPTV", "on click menu item ... : " + settingstitle[position]+" "+position);
                // The settings list closes on every choice; each case shows one panel and focuses
                // its list, and Back returns to the settings list.
                settings.setVisibility(View.INVISIBLE);
                switch (position){
                    case 0:
                        settingsAccountManagement.setVisibility(View.VISIBLE);
                        settingsPlayerSettings.setVisibility(View.INVISIBLE);
                        settingsChannelsManagement.setVisibility(View.INVISIBLE);
                        settingsLockManagement.setVisibility(View.INVISIBLE);
                        settingsInformation.setVisibility(View.INVISIBLE);
                        settingsAccountText.requestFocus();
                        break;
                    case 1:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settingsPlayerSettings.setVisibility(View.VISIBLE);
                        settingsChannelsManagement.setVisibility(View.INVISIBLE);
                        settingsLockManagement.setVisibility(View.INVISIBLE);
                        settingsInformation.setVisibility(View.INVISIBLE);
                        playerSettingsMenu.requestFocus();
                        break;
                    case 2:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settingsPlayerSettings.setVisibility(View.INVISIBLE);
                        settingsChannelsManagement.setVisibility(View.VISIBLE);
                        settingsLockManagement.setVisibility(View.INVISIBLE);
                        settingsInformation.setVisibility(View.INVISIBLE);
                        channelsSettingsMenu.requestFocus();
                        break;
                    case 3:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settingsPlayerSettings.setVisibility(View.INVISIBLE);
                        settingsChannelsManagement.setVisibility(View.INVISIBLE);
                        settingsLockManagement.setVisibility(View.VISIBLE);
                        settingsInformation.setVisibility(View.INVISIBLE);
                        lockSettingsMenu.requestFocus();
                        break;
                    case 4:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settingsPlayerSettings.setVisibility(View.INVISIBLE);
                        settingsChannelsManagement.setVisibility(View.INVISIBLE);
                        settingsLockManagement.setVisibility(View.INVISIBLE);
                        settingsInformation.setVisibility(View.INVISIBLE);
                        openAndroidSettings();
                        break;
                    case 5:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settingsPlayerSettings.setVisibility(View.INVISIBLE);
                        settingsChannelsManagement.setVisibility(View.INVISIBLE);
                        settingsLockManagement.setVisibility(View.INVISIBLE);
                        settingsInformation.setVisibility(View.VISIBLE);
                        informationSettingsMenu.requestFocus();
                        break;
                }
            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });

//SETTINGS: Change Account ACTIVITY
        settingsAccountText = (TextView) findViewById(R.id.settings_account_text);
        settingsAccountText.setText(accountStored);
        settings_account_mac = (TextView) findViewById(R.id.settings_account_mac_label);
        settings_account_mac.setText(getResources().getString(R.string.devicemac)+mac);
        // Expiry text stored in preferences; empty when none was saved.
        account_expiry = prefs.getString("account_expiry","");
        settings_account_expiry = (TextView) findViewById(R.id.settings_account_expiry_label);

        accountSettingsMenu =(ListView)  findViewById(R.id.accountSettingsMenu);
        // The slave entry (case 2 below; case 3 does the same) is listed only when slaves are allowed.
        String[] accountsettingstitle= allowSlave ? new String[]{getResources().getString(R.string.save), getResources().getString(R.string.cancel), getResources().getString(R.string.connectslavedevice)}
                : new String[]{getResources().getString(R.string.save), getResources().getString(R.string.cancel)};

        accountSettingsAdapter = new settingsAdapter(this, accountsettingstitle);
        accountSettingsMenu.setAdapter(accountSettingsAdapter);
        accountSettingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                switch (position){
                    case 0:
                        // Saves the typed text as the new account hash; it takes effect only after
                        // a restart, when onCreate reads it again.
                        editor.putString("account_hash", String.valueOf(settingsAccountText.getText())).apply();
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.VISIBLE);
                        settingsMenu.requestFocus();

                        AlertDialog.Builder restartDialog = new AlertDialog.Builder(view.getContext(), R.style.DialogTheme);
                        restartDialog.setTitle(getResources().getString(R.string.restartrequired));
                        restartDialog.setPositiveButton(getResources().getString(R.string.restartnow), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                finish();
                                startActivity(i);
                            }
                        });
                        restartDialog.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        restartDialog.show();

                        break;

                    case 1:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.VISIBLE);
                        settingsMenu.requestFocus();
                        break;
                    // Shows the pairing QR and, when this device has a role, makes sure the
                    // listener runs and broadcasts a pause request to the other devices of the
                    // account.
                    case 2:
                        AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                        LayoutInflater inflater = LayoutInflater.from(PlayerActivity.this);
                        View slavesQR = inflater.inflate(R.layout.qrcode, null);
                        builder.setView(slavesQR);


                        getSlaveToken(slavesQR);

                        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        if (slaves.equals("") ) break;
                        else{
                            initMasterSlaveAuthTask();
                            // Message layout: 128 hex digits of the preferences name hash, one
                            // role letter, 128 hex digits of the account hash and the action, 258
                            // characters in all. P makes receivers on the same account start their
                            // pause countdown.
                            sendMessage(hash512(prefsName)+"S"+hash512(accountStored)+"P",null);
                        }
                        break;
                    // Same action as position 2.
                    case 3:
                        builder = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                        inflater = LayoutInflater.from(PlayerActivity.this);
                        slavesQR = inflater.inflate(R.layout.qrcode, null);
                        builder.setView(slavesQR);

                        getSlaveToken(slavesQR);

                        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        if (slaves.equals("") ) break;
                        else{
                            initMasterSlaveAuthTask();
                            sendMessage(hash512(prefsName)+"S"+hash512(accountStored)+"P",null);
                        }
                        break;
                }
            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });


//SETTINGS: PLAYER SETTINGS

        playerSettingsMenu = (ListView) findViewById(R.id.playerSettingsMenu);
        String[] playersettingstitle= {getResources().getString(R.string.changedefaultquality), getResources().getString(R.string.changeidletime), getResources().getString(R.string.changedefaultar)};

        playerSettingsAdapter = new settingsAdapter(this, playersettingstitle);
        playerSettingsMenu.setAdapter(playerSettingsAdapter);
        // Each row opens one of the dialogs that init builds further down; they exist by the time
        // a row can be clicked.
        playerSettingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                switch (position){
                    case 0:
                        defaultQualityDialog.show();
                        break;
                    case 1:
                        idleListDialog.show();
                        break;
                    case 2:
                        aspectRatioDialog.show();
                        break;
                }
            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });

        sortChannels = prefs.getBoolean("sort_channels", false);
        sortAZSwitch = (SwitchCompat) findViewById(R.id.sort_az_switch);
        if (sortAZSwitch != null) {
            sortAZSwitch.setChecked((sortChannels));
        }
        // Saves the A–Z choice and offers a restart, since the channel list is sorted only when it
        // is loaded.
        sortAZSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("sort_channels", isChecked);
                editor.apply();
                sortChannels = (isChecked);
                AlertDialog.Builder restartDialog = new AlertDialog.Builder(buttonView.getContext(), R.style.DialogTheme);
                restartDialog.setTitle(getResources().getString(R.string.restartrequired));
                restartDialog.setPositiveButton(getResources().getString(R.string.restartnow), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        finish();
                        startActivity(i);
                    }
                });
                restartDialog.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                restartDialog.show();
            }
        });

//SETTINGS: CHANNELS SETTINGS
        channelsSettingsMenu = (ListView) findViewById(R.id.channelsSettingsMenu);
        String[] channelssettingstitle= {getResources().getString(R.string.selectfavoritechannels)};

        channelsSettingsAdapter = new settingsAdapter(this, channelssettingstitle);
        channelsSettingsMenu.setAdapter(channelsSettingsAdapter);
        channelsSettingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                switch (position){
                    case 0:
                        FavoriteChannelsListDialog.show();
                        break;

                }
            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });

//SETTINGS: LOCK SETTINGS

        lockMenu = prefs.getBoolean("lock_menu", false);
        // Server-side locks are on unless turned off.
        lockServerChannels = prefs.getBoolean("lock_server_channels", true);
        lockChannels = prefs.getBoolean("lock_channels", false);


        lockMenuSwitch = (SwitchCompat) findViewById(R.id.lock_menu_switch);
        if (lockMenuSwitch != null) {
            lockMenuSwitch.setChecked((lockMenu));
        }
        lockMenuPassword = prefs.getString("lock_menu_password", "0000");

        lockServerChannelsSwitch = (SwitchCompat) findViewById(R.id.lock_server_channels_switch);
        if (lockServerChannelsSwitch != null) {
            lockServerChannelsSwitch.setChecked((lockServerChannels));
        }

        lockChannelsPassword = prefs.getString("lock_channels_password", "0000");
        // Loaded here so zapping can check locks before the lock picker is built.
        channels_list_lock = prefs.getString("channels_list_lock", "").split(",");


        lockMenuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("lock_menu", isChecked);
                editor.apply();
                lockMenu = (isChecked);
            }
        });

        lockServerChannelsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("lock_server_channels", isChecked);
                editor.apply();
                lockServerChannels = (isChecked);
            }
        });




        lockSettingsMenu = (ListView) findViewById(R.id.lockSettingsMenu);
        String[] locksettingstitle= {getResources().getString(R.string.changesettingspass),  getResources().getString(R.string.selectchannelstolock),getResources().getString(R.string.changechannelspass)};

        lockSettingsAdapter = new settingsAdapter(this, locksettingstitle);
        lockSettingsMenu.setAdapter(lockSettingsAdapter);
        lockSettingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                switch (position){
                    case 0:
                        AlertDialog.Builder passwordDialog = new AlertDialog.Builder(view.getContext(), R.style.DialogTheme);
                        passwordDialog.setTitle(getResources().getString(R.string.enternewsettingspass));
                        final EditText input = new EditText(view.getContext());
                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        input.setTextColor(Color.WHITE);
                        input.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccentDark)));

                        passwordDialog.setView(input);
                        passwordDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                // The typed text becomes the new settings PIN as is, an empty
                                // entry included; commit writes it at once.
                                lockMenuPassword = input.getText().toString();
                                editor.putString("lock_menu_password", lockMenuPassword);
                                editor.commit();
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.settingspasschangedsuccess) , Toast.LENGTH_SHORT).show();
                            }
                        });

                        passwordDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        passwordDialog.show();
                        break;
                    case 1:
                        LockChannelsListDialog.show();
                        break;
                    case 2:
                        passwordDialog = new AlertDialog.Builder(view.getContext(), R.style.DialogTheme);
                        passwordDialog.setTitle(getResources().getString(R.string.enternewchannelspass));
                        final EditText channelsPasswordInput = new EditText(view.getContext());
                        channelsPasswordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        channelsPasswordInput.setTextColor(Color.WHITE);
                        channelsPasswordInput.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccentDark)));
                        passwordDialog.setView(channelsPasswordInput);
                        passwordDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                // Same for the channel PIN.
                                lockChannelsPassword = channelsPasswordInput.getText().toString();
                                editor.putString("lock_channels_password", lockChannelsPassword);
                                editor.commit();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.channelspasschangedsuccess)  , Toast.LENGTH_SHORT).show();
                            }
                        });

                        passwordDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        passwordDialog.show();
                        break;
                }

            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });

        // Starts the LAN listener if this device has a role.
        initMasterSlaveAuthTask();

        // Built before any player settings row can be clicked.
        initIdleListDialog();
        initAspectRatioDialog();
        initDefaultQualityDialog();

//SETTINGS: INFORMATION SETTINGS
        settings_information_version = (TextView) findViewById(R.id.settings_information_version);
        settings_information_stb = (TextView) findViewById(R.id.settings_information_stb);
        View poweredBy = findViewById(R.id.settings_information_powered);
        poweredBy.setVisibility(View.VISIBLE);
        settings_account_expiry.setText(getResources().getString(R.string.expirydate)+" : " +account_expiry);

        settings_information_version.setText(getResources().getString(R.string.version)+"  "+appVersion);
        settings_information_stb.setText("mobile app version");
        informationSettingsMenu =(ListView)  findViewById(R.id.informationSettingsMenu);
        // Positions: 0 update check, 1 speed test, 2 language, 3 reset.
        String[] informationtitle= {getResources().getString(R.string.checkforupdate), getResources().getString(R.string.speedtesttoserver), getResources().getString(R.string.changelanguage), getResources().getString(R.string.resetall)};

        informationSettingsAdapter = new settingsAdapter(this, informationtitle);
        informationSettingsMenu.setAdapter(informationSettingsAdapter);
        informationSettingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                switch (position){
                    case 0:
                        checkUpdate();
                        break;
                    case 1:
                        showSpeedTestDialog();
                        break;
                    case 2:
                        CharSequence[] languages = { " Arabic ", " English ", " French "};

                        AlertDialog.Builder dialogue = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                        dialogue.setTitle("Select Language");
                        // The stored row preselects the current language, English when none was
                        // saved.
                        dialogue.setSingleChoiceItems(languages, prefs.getInt("app_language_index", 1), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                String langShort = "en";
                                switch (item){
                                    case 0:
                                        langShort ="ar";
                                        break;
                                    case 1:
                                        langShort ="en";
                                        break;
                                    case 2:
                                        langShort ="fr";
                                        break;
                                }
                                // onCreate applies app_language before inflating the layout, so
                                // the change shows after the restart offered below.
                                editor.putString("app_language", langShort );
                                editor.putInt("app_language_index", item );
                                editor.commit();

                                dialog.dismiss();

                                AlertDialog.Builder restartDialog = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                                restartDialog.setTitle(getResources().getString(R.string.restartrequired));
                                restartDialog.setPositiveButton(getResources().getString(R.string.restartnow), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = getBaseContext().getPackageManager()
                                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                        finish();
                                        startActivity(i);
                                    }
                                });
                                restartDialog.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                restartDialog.show();

                            }

                        });
                        AlertDialog alert = dialogue.create();
                        alert.show();

                        break;
                    case 3:
                        AlertDialog.Builder resetDialog = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                        resetDialog.setTitle(getResources().getString(R.string.resetall));
                        resetDialog.setMessage(getResources().getString(R.string.resetmessage)+"\n\n"+getResources().getString(R.string.currentaccountcode)+accountStored );
                        resetDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Clears all preferences and the VOD, EPG and ads tables on the UI
                                // thread before restarting.
                                prefs.edit().clear().commit();
                                AppDatabase db = AppDatabase.getAppDatabase(getApplicationContext());
                                db.vodDao().clearAll();
                                db.epgDao().clearAll();
                                db.adsDao().clearAll();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.apprestarting) , Toast.LENGTH_LONG).show();
                                // After 2 s, leaving time for the toast, an alarm relaunches the
                                // splash screen 100 ms later and the process exits, so the app
                                // starts from scratch.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        Intent mStartActivity = new Intent(getApplicationContext(), SplashScreen.class);
                                        int mPendingIntentId = 0;
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_MUTABLE);
                                        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        System.exit(0);
                                    }
                                }, 2000);

                            }
                        });
                        resetDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        resetDialog.show();
                        break;
                }

            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });
        initBandwidthUsageService();

        // Refreshes the EPG table that showChannelInfo reads and the ads table.
        DatabaseInitializer.updateEPG(AppDatabase.getAppDatabase(this),this);
        DatabaseInitializer.updateADs(AppDatabase.getAppDatabase(this) ,this);

    }

    // Fills the app grid; a tap starts the launch intent stored with the app entry.
    public void initApps() {
        Log.d("IPTV", "INITIALIZING APPS");
        apps = (GridView) findViewById(R.id.apps_layout);
        apps.setAdapter(new appInfoAdapter(this));
        apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                try {
                    // Each grid item carries its own launch intent. A launch that fails is only
                    // logged.
                    startActivity(((ApplicationInfo)parent.getItemAtPosition(position)).intent);
                }
                catch( RuntimeException | Error e ) {
                    Log.d("IPTV", e.toString());
                }
            }
        });
        Log.d("IPTV", "FINISHED INITIALIZING APPS");
    }

    // Loads preferences and intent data, applies the saved language, wires views and listeners and
    // starts the channel request. The player itself is created in onResume.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();

        // The locale is set before setContentView so the inflated text uses the chosen language.
        String lang = prefs.getString("app_language", "en");
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_player);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Keeps the screen on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Allows network and disk access on the UI thread for the whole activity.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The launching intent must carry extras; the role string s may be absent, giving null.
        Bundle extras = getIntent().getExtras();
        allowSlave = extras.getBoolean("allowSlave");
        allowPurchase = extras.getBoolean("allowPurchase");
        slaves = extras.getString("s");
        mContext = this;
        res = getResources();

        // Last watched channel ID, 1 when none is saved; the channel response uses it to restart
        // that channel.
        currentChannelID = Integer.parseInt(prefs.getString("lastchannel", "1"));

        Log.d("last channel", String.valueOf(currentChannelID));
        accountStored = prefs.getString("account_hash", "0");

        //idle time
        userIdleTimeFactor = prefs.getInt("user_idle_time", 2);
        // Same row-to-seconds mapping as the idle dialog: row 3 is 7200 s and row 4 10800 s.
        switch (userIdleTimeFactor) {
            case 0:
                userIdleTime = 15 * 60;
                break;
            case 1:
                userIdleTime = 30 * 60;
                break;
            case 2:
                userIdleTime = 60 * 60;
                break;
            case 3:
                userIdleTime = 120 * 60;
                break;
            case 4:
                userIdleTime = 180 * 60;
                break;
            default:
                userIdleTime = 60 * 60;
                break;
        }

        // A stored idle stop starts the screen in idle mode, so the first key or touch only wakes
        // it.
        if (prefs.getBoolean("idleStop", false)) idlenow = true;

        uid = prefs.getString("dev_uid", null);
        mac = prefs.getString("dev_mac", null);
        userDefaultMaxResolution = prefs.getInt("userDefaultRes", 500);

        // Fingerprint view used by showFP.
        fpTextView = findViewById(R.id.fptext);

        handlerClock.post(runnableClock);

        // The MQTT service gets the application context and this activity before it starts.
        com.braralin.network.MqttMessageService.setContext(getApplicationContext());
        com.braralin.network.MqttMessageService.setActivity(this);
        startService(new Intent(this, com.braralin.network.MqttMessageService.class));

        channelInfo = findViewById(R.id.channelInfo);
        currentChannel = findViewById(R.id.current_channel);
        channelIco = findViewById(R.id.channel_ico);
        channelName = findViewById(R.id.channel_name);
        watermark = findViewById(R.id.watermark);
        channelEPGnow = findViewById(R.id.epg_now);
        channelEPGnext = findViewById(R.id.epg_next);
        adAboveInfoBar = findViewById(R.id.adAboveInfoBar);
        menuSelector = findViewById(R.id.menu_selector);
        channelslistSelector = findViewById(R.id.channelslist_selector);
        seek_arrow_ok = findViewById(R.id.seek_arrow_ok);
        seek_arrow_left = findViewById(R.id.seek_arrow_left);
        seek_arrow_right = findViewById(R.id.seek_arrow_right);
        pause_player = findViewById(R.id.pause_player);
        pip = findViewById(R.id.pip);
        recall = findViewById(R.id.recall);
        castButton = findViewById(R.id.castButton);
        lock = findViewById(R.id.lock);
        volUp = findViewById(R.id.volumeHigh);
        volDown = findViewById(R.id.volumeLow);
        volLevel = findViewById(R.id.volumeLevel);
        epgButton = findViewById(R.id.epgButton);
        multiaudioButton = findViewById(R.id.MultiAudioButton);
        qualityButton = findViewById(R.id.QualityButton);
        chlistLabel = findViewById(R.id.lbl_chlist);
        chlistSearch = findViewById(R.id.search_chlist);

        // Filters allChannelsList by a case-insensitive substring of the name and renumbers the
        // matches from 0. Example: typing news over World News, Sports and Newsline keeps the
        // first and third as 0 and 1.
        chlistSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.equals("") && chlistAdapter != null) {
                    channelsList.clear();
                    // The playing channel's position in the filtered list, or -1 as after choosing Search.
                    currentMediaSource = -1;
                    int i = 0;
                    for (Channel c : allChannelsList) {

                        String name = c.getChannelName().toLowerCase();
                        if (name.contains(s.toString().toLowerCase())) {
                            // If the playing channel is among the matches, currentMediaSource
                            // follows it to its new position; otherwise it stays -1.
                            if (c.getChannelId() == currentChannelID) currentMediaSource = i;
                            c.setChannelNumber(i);
                            channelsList.add(c);
                            i++;
                        }
                    }
                    chlistAdapter.notifyDataSetChanged();

                    totalMediaSources = channelsList.size();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Hidden until the Search bouquet is chosen.
        chlistSearch.setVisibility(View.GONE);

        // The channel request starts first; its callback later fills the lists and starts the last
        // channel.
        buildChannelsSources();
        // initApps runs before init because the menu handlers and closeMenu use the app grid.
        initApps();
        init();

        playerView = findViewById(R.id.video_view);
        loadingView = findViewById(R.id.loading_bar);
        clockTextView = findViewById(R.id.clock);

        gotochannelnumber = findViewById(R.id.gotochannelnumber);
        IdleMessage = findViewById(R.id.idlemessage);
        IdleMessage.setGravity(Gravity.CENTER);

        seekBar = findViewById(R.id.seekBar);
        seekTextView = findViewById(R.id.seek_text);
        seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.seekbar), android.graphics.PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(getResources().getColor(R.color.seekbar), android.graphics.PorterDuff.Mode.SRC_IN);

        // Seek bar over the timeshift window. Dragging or stepping only updates the offset and
        // label; a new source starts when the touch ends, or through OK or the confirm arrow when
        // keys moved it.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                channelInfoHandler.removeCallbacks(hideInfoBarRunnable);

                seekTextView.setText(getResources().getString(R.string.catch_up) + " " + hours + ":" + minutes);
                seekTextView.setVisibility(View.VISIBLE);

                channelInfo.setVisibility(View.VISIBLE);
                channelEPGnow.setVisibility(View.VISIBLE);
                channelEPGnext.setVisibility(View.VISIBLE);
                adAboveInfoBar.setVisibility(View.VISIBLE);

                // Touching the bar counts as entering timeshift, which keeps the info bar up and
                // makes reloads use the catch-up URL.
                progressBarActive = true;
                timeshiftActive = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Example: on a 1440-minute bar, progress 1380 gives (1440 - 1380) * 60 = 3600 s
                // behind live; on the extended 2160-minute bar, progress 2100 gives the same.
                lastProgress = progress;

                channelInfoHandler.removeCallbacks(hideInfoBarRunnable);

                // The bar counts minutes; its maximum is the live edge. The offset from it is kept in seconds.
                try {
                    timeDifference = (channelsList.get(currentMediaSource).isChannelTimeshiftExtended() ? Math.abs(2160 - progress) * 60 : Math.abs(1440 - progress) * 60);
                } catch (Exception e) {
                    timeDifference = 0;
                    e.printStackTrace();
                }

                progressTimeStamp = currentTimeStamp - timeDifference * 1000;

                // Rounded down to the whole minute before formatting.
                hours = hourFormat.format(new Date(progressTimeStamp - progressTimeStamp % (60 * 1000)));
                minutes = minuteFormat.format(new Date(progressTimeStamp - progressTimeStamp % (60 * 1000)));

                // At offset 0 the label offers a return to live instead of a time.
                seekTextView.setText(timeDifference == 0 ? getResources().getString(R.string.gotolive) :
                        getResources().getString(R.string.catch_up) + " " + hours + ":" + minutes);

                seekTextView.setVisibility(View.VISIBLE);

                progressBarActive = true;

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                try {

                    // A non-zero offset builds and starts the catch-up source; offset 0 returns to
                    // the live stream.
                    if (timeDifference != 0) {

                        // Replace the end of the live stream URL with the relative catch-up playlist
                        mediaStreamTemp = ((channelsList.get(currentMediaSource).getChannelStream()).substring(0, channelsList.get(currentMediaSource).getChannelStream().length() - 10) + "timeshift_rel-" + timeDifference + ".m3u8?ignore_gaps=true&token=" + accountStored + "&chid=" + currentChannelID);
                        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("itv_catchup/" + accountStored + "/" + uid);
                        mediaSourceTemp = new HlsMediaSource(Uri.parse(mediaStreamTemp), dataSourceFactory, null, null);

                        // A locked channel prompts only when the PIN has not been given since the
                        // last switch.
                        if ((Arrays.asList(channels_list_lock).contains(String.valueOf(channelsList.get(currentMediaSource).getChannelId())) || (lockServerChannels && channelsList.get(currentMediaSource).isChannelLocked())) && channelChanged) {
                            gotoLockedChannelSource(true, mediaSourceTemp);
                        } else {

                            if (player != null) player.prepare(mediaSourceTemp);
                        }
                        timeshiftActive = true;
                        progressBarActive = false;

                    } else {

                        if ((Arrays.asList(channels_list_lock).contains(String.valueOf(channelsList.get(currentMediaSource).getChannelId())) || (lockServerChannels && channelsList.get(currentMediaSource).isChannelLocked())) && channelChanged) {
                            gotoLockedChannel(true);
                        } else {
                            playMediaSource(channelsList.get(currentMediaSource));
                            seekTextView.setText(getResources().getString(R.string.live));
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posted on a new Handler, so removing hideInfoBarRunnable from channelInfoHandler
                // does not cancel this post.
                new Handler().postDelayed(hideInfoBarRunnable, OSD_TIMEOUT);

            }
        });

        seekTextView.setText(getResources().getString(R.string.live));
        seekTextView.setVisibility(View.VISIBLE);

        // While the seek bar has focus, D-pad keys move one minute, media keys one hour and volume
        // keys five minutes, only while the info bar shows. These keys are consumed even when it
        // is hidden, so volume keys do not change volume while the bar has focus.
        seekBar.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT:

                            if (channelInfo.getVisibility() == View.VISIBLE) {
                                seekBar.setProgress(lastProgress + 1);
                                channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                            }

                            return true;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (channelInfo.getVisibility() == View.VISIBLE) {
                                seekBar.setProgress(lastProgress - 1);
                                channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                            }
                            return true;

                        // The media next key jumps forward 60 steps, one hour on the minute-based
                        // bar.
                        case KeyEvent.KEYCODE_MEDIA_NEXT:

                            if (channelInfo.getVisibility() == View.VISIBLE) {
                                seekBar.setProgress(lastProgress + 60);
                                channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                            }
                            return true;

                        // The media previous key jumps back one hour.
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            if (channelInfo.getVisibility() == View.VISIBLE) {
                                seekBar.setProgress(lastProgress - 60);
                                channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                            }
                            return true;

                        case KeyEvent.KEYCODE_VOLUME_UP:
                            if (channelInfo.getVisibility() == View.VISIBLE) {
                                seekBar.setProgress(lastProgress + 5);
                                channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                            }
                            return true;

                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            if (channelInfo.getVisibility() == View.VISIBLE) {
                                seekBar.setProgress(lastProgress - 5);
                                channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                            }
                            return true;

                    }
                }

                return false;

            }
        });

        handlerGotoNumber = new Handler();
        // Looks up the typed number: the list position when sorted A–Z, otherwise the LCN.
        // Example: typed 7 matching a channel at position 4 with LCN 7 switches to index 4.
        runnableGotoNumber = new Runnable() {
            @Override
            public void run() {
                if (gotochnoActive) {
                    boolean channelFound = false;
                    for (Channel c : channelsList) {
                        // At most three digits are typed, so the parsed number is at most 999.
                        if ((sortChannels ? c.getChannelNumber() : c.getChannelLcn()) == Integer.parseInt(gotonumber)) {
                            channelFound = true;
                            gotoChannelNumber(c.getChannelNumber(), true);
                            chlist.setSelection(c.getChannelNumber());
                            break;
                        }
                    }

                    if (!channelFound) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.channelnotfound), Toast.LENGTH_SHORT).show();
                        gotochnoActive = false;
                    }
                    gotochannelnumber.setVisibility(View.INVISIBLE);
                    gotonumber = "";
                }
            }
        };
        System.out.println("OK");


        // Touch on the video: resets the idle timer, shows only the lock icon while touch is
        // locked, wakes from idle, and otherwise treats a horizontal move over 200 px as a zap and
        // a move under 50 px on both axes as a tap.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                timeIdle = 0;
                handlerIdleStop.removeCallbacks(runnableIdleStop);

                handlerHideLockIcon.removeCallbacks(hideLockIconRunnable);

                if (touchlocked) {
                    lock.setVisibility(View.VISIBLE);
                    handlerHideLockIcon.postDelayed(hideLockIconRunnable, OSD_TIMEOUT);
                } else {

                    if (!idlenow) {
                        int action = MotionEventCompat.getActionMasked(event);

                        switch (action) {
                            // Down and move are consumed so that the up event still arrives here.
                            case (MotionEvent.ACTION_DOWN):

                                oldx = (int) event.getX();
                                oldy = (int) event.getY();
                                return true;
                            case (MotionEvent.ACTION_MOVE):

                                return true;
                            case (MotionEvent.ACTION_UP):
                                newx = (int) event.getX();
                                newy = (int) event.getY();
                                mvx = newx - oldx;
                                mvy = newy - oldy;
                                Log.d("DEBUG", "Moved X : " + mvx + "  " + "Moved Y : " + mvy);

                                // The first touch after leaving idle mode only wakes the player
                                if (!idletouch) {

                                    // Example: down at x 600 and up at x 300 gives -300, a swipe
                                    // to the left that goes to the next channel.
                                    if (mvx < -200) {
                                        gotoNext();
                                    } else if (mvx > 200) {
                                        gotoPrevious();
                                    }

                                    // A tap toggles the on-screen controls
                                    if (mvx < 50 && mvx > -50 && mvy < 50 && mvy > -50) {
                                        hideSystemUi();
                                        // A tap hides everything if any overlay is showing;
                                        // otherwise it shows the info bar and the controls.
                                        if (channelInfo.getVisibility() == View.VISIBLE || menuSelector.getVisibility() == View.VISIBLE || channelslistSelector.getVisibility() == View.VISIBLE || cnt_menu.getVisibility() == View.VISIBLE || ch_list.getVisibility() == View.VISIBLE) {
                                            channelInfo.setVisibility(View.INVISIBLE);
                                            channelEPGnow.setVisibility(View.INVISIBLE);
                                            channelEPGnext.setVisibility(View.INVISIBLE);
                                            adAboveInfoBar.setVisibility(View.INVISIBLE);
                                            menuSelector.setVisibility(View.INVISIBLE);
                                            seek_arrow_left.setVisibility(View.INVISIBLE);
                                            seek_arrow_right.setVisibility(View.INVISIBLE);
                                            seek_arrow_ok.setVisibility(View.INVISIBLE);
                                            pause_player.setVisibility(View.INVISIBLE);
                                            pip.setVisibility(View.INVISIBLE);
                                            recall.setVisibility(View.INVISIBLE);
                                            castButton.setVisibility(View.INVISIBLE);
                                            lock.setVisibility(View.INVISIBLE);
                                            volUp.setVisibility(View.INVISIBLE);
                                            volDown.setVisibility(View.INVISIBLE);
                                            volLevel.setVisibility(View.INVISIBLE);
                                            channelslistSelector.setVisibility(View.INVISIBLE);
                                            cnt_menu.setVisibility(View.INVISIBLE);
                                            closeMenu();
                                            closeChannelsList();
                                            hideSettingsMenu();
                                        } else {
                                            showChannelInfo();
                                            showMenusSelectors();
                                        }

                                    }


                                }
                                // Cleared after the swallowed touch, so the next touch acts
                                // normally.
                                idletouch = false;

                                return true;
                        }
                    } else {
                        // Wake-up: hides the message, clears the stored idle flag and, if the
                        // player was released, rebuilds it and restarts the current channel and
                        // the idle tick.
                        IdleMessage.setVisibility(View.INVISIBLE);
                        idlenow = false;
                        editor.putBoolean("idleStop", false);
                        editor.commit();

                        if (idlestop) {
                            initializePlayer();
                            try {
                                playMediaSource(channelsList.get(currentMediaSource));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            idlestop = false;
                            handlerIdle.postDelayed(runnableIdle, 10000);
                        }
                        idletouch = true;
                    }


                }


                return true;
            }
        });


        // component listeners

        if (channelInfo != null) {
            channelInfo.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    // Returns false so touches on the info bar are not consumed here.
                    return false;
                }
            });
        }

        if (menuSelector != null) {
            // Opens the main menu and hides the info bar and every control button.
            menuSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuSelector.setVisibility(View.INVISIBLE);
                    channelslistSelector.setVisibility(View.INVISIBLE);
                    seek_arrow_left.setVisibility(View.INVISIBLE);
                    seek_arrow_right.setVisibility(View.INVISIBLE);
                    seek_arrow_ok.setVisibility(View.INVISIBLE);
                    pause_player.setVisibility(View.INVISIBLE);
                    pip.setVisibility(View.INVISIBLE);
                    recall.setVisibility(View.INVISIBLE);
                    castButton.setVisibility(View.INVISIBLE);
                    lock.setVisibility(View.INVISIBLE);
                    volUp.setVisibility(View.INVISIBLE);
                    volDown.setVisibility(View.INVISIBLE);
                    volLevel.setVisibility(View.INVISIBLE);
                    channelInfo.setVisibility(View.INVISIBLE);
                    channelEPGnow.setVisibility(View.INVISIBLE);
                    channelEPGnext.setVisibility(View.INVISIBLE);
                    adAboveInfoBar.setVisibility(View.INVISIBLE);
                    cnt_menu.setVisibility(View.VISIBLE);
                }
            });
        }

        if (channelslistSelector != null) {
            // Opens the channel list with the playing channel selected.
            channelslistSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuSelector.setVisibility(View.INVISIBLE);
                    channelslistSelector.setVisibility(View.INVISIBLE);
                    channelInfo.setVisibility(View.INVISIBLE);
                    channelEPGnow.setVisibility(View.INVISIBLE);
                    channelEPGnext.setVisibility(View.INVISIBLE);
                    adAboveInfoBar.setVisibility(View.INVISIBLE);
                    seek_arrow_left.setVisibility(View.INVISIBLE);
                    seek_arrow_right.setVisibility(View.INVISIBLE);
                    seek_arrow_ok.setVisibility(View.INVISIBLE);
                    pause_player.setVisibility(View.INVISIBLE);
                    pip.setVisibility(View.INVISIBLE);
                    recall.setVisibility(View.INVISIBLE);
                    castButton.setVisibility(View.INVISIBLE);
                    lock.setVisibility(View.INVISIBLE);
                    volUp.setVisibility(View.INVISIBLE);
                    volDown.setVisibility(View.INVISIBLE);
                    volLevel.setVisibility(View.INVISIBLE);
                    chlist.setSelection(currentMediaSource);
                    showChannelsList();
                }
            });
        }

        // Applies the seek chosen with the arrows: a non-zero offset starts its catch-up source,
        // and offset 0 during timeshift restarts the live stream. It then restarts the button and
        // info bar timers.
        if (seek_arrow_ok != null) {
            seek_arrow_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    menuSelector.setVisibility(View.INVISIBLE);
                    channelslistSelector.setVisibility(View.INVISIBLE);
                    cnt_menu.setVisibility(View.INVISIBLE);
                    channelInfo.setVisibility(View.VISIBLE);
                    channelEPGnow.setVisibility(View.VISIBLE);
                    channelEPGnext.setVisibility(View.VISIBLE);
                    adAboveInfoBar.setVisibility(View.VISIBLE);
                    try {
                        if (timeDifference == 0) {
                            // Offset 0 while already live needs no new source.
                            if (timeshiftActive) {
                                playMediaSource(channelsList.get(currentMediaSource));
                                resetTimeshift(channelsList.get(currentMediaSource).isChannelTimeshiftExtended());
                            }
                        } else {
                            mediaStreamTemp = (channelsList.get(currentMediaSource).getChannelStream()).substring(0, channelsList.get(currentMediaSource).getChannelStream().length() - 10) + "timeshift_rel-" + timeDifference + ".m3u8?ignore_gaps=true&token=" + accountStored + "&chid=" + channelsList.get(currentMediaSource).getChannelId() + "&uid=" + uid;
                            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("itv_catchup/" + accountStored + "/" + uid);
                            mediaSourceTemp = new HlsMediaSource(Uri.parse(mediaStreamTemp), dataSourceFactory, null, null);

                            if (player != null) player.prepare(mediaSourceTemp);
                            timeshiftActive = true;
                            progressBarActive = false;

                            Log.e("cutime", String.valueOf(mediaSourceTemp));
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    handlerHideButtons.removeCallbacks(hideButtonsRunnable);
                    handlerHideButtons.postDelayed(hideButtonsRunnable, OSD_TIMEOUT);
                    handlerHideChannelInfo.removeCallbacks(hideChannelInfoRunnable);
                    handlerHideChannelInfo.postDelayed(hideChannelInfoRunnable, OSD_TIMEOUT);
                }
            });
        }

        if (seek_arrow_left != null) {
            seek_arrow_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                    handlerHideButtons.removeCallbacks(hideButtonsRunnable);
                    menuSelector.setVisibility(View.INVISIBLE);
                    channelslistSelector.setVisibility(View.INVISIBLE);
                    cnt_menu.setVisibility(View.INVISIBLE);
                    channelInfo.setVisibility(View.VISIBLE);
                    channelEPGnow.setVisibility(View.VISIBLE);
                    channelEPGnext.setVisibility(View.VISIBLE);
                    adAboveInfoBar.setVisibility(View.VISIBLE);
                    // Steps one minute back; onProgressChanged updates the offset and the label.
                    seekBar.setProgress(lastProgress - 1);
                }
            });
        }

        if (seek_arrow_left != null) {
            // A long press starts the repeating step; the touch listener below clears seekleft on
            // release or cancel.
            seek_arrow_left.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    seekleft = true;
                    channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                    handlerHideButtons.removeCallbacks(hideButtonsRunnable);
                    handlerSeekLeft.post(seekLeftRunnable);

                    return false;
                }
            });
        }

        if (seek_arrow_left != null) {
            seek_arrow_left.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (seekleft) seekleft = false;
                    }
                    // Returns false so the click and long-click listeners still receive the touch.
                    return false;
                }
            });
        }

        if (seek_arrow_right != null) {
            seek_arrow_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                    handlerHideButtons.removeCallbacks(hideButtonsRunnable);
                    menuSelector.setVisibility(View.INVISIBLE);
                    channelslistSelector.setVisibility(View.INVISIBLE);
                    cnt_menu.setVisibility(View.INVISIBLE);
                    channelInfo.setVisibility(View.VISIBLE);
                    channelEPGnow.setVisibility(View.VISIBLE);
                    channelEPGnext.setVisibility(View.VISIBLE);
                    adAboveInfoBar.setVisibility(View.VISIBLE);
                    seekBar.setProgress(lastProgress + 1);
                }
            });
        }

        if (seek_arrow_right != null) {
            seek_arrow_right.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    seekright = true;
                    channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                    handlerHideButtons.removeCallbacks(hideButtonsRunnable);
                    handlerSeekRight.post(seekRightRunnable);

                    return false;
                }
            });
        }

        if (seek_arrow_right != null) {
            seek_arrow_right.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (seekright) seekright = false;
                    }
                    return false;
                }
            });
        }

        // Picture-in-picture needs Android 8.0 or later; older versions only show a toast.
        if (pip != null) {
            pip.setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        enterPipMode();
                        handlerHideMenu.post(hideSelectorsRunnable);
                        handlerHideButtons.post(hideButtonsRunnable);
                    } else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.devicenotsupportpip), Toast.LENGTH_LONG).show();
                }
            });


        }

        if (recall != null) {
            recall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // recallchannel holds a channel number saved as a position, used here as an
                    // index into the current channelsList; 1 when none is saved.
                    gotoChannelNumber(prefs.getInt("recallchannel", 1), true);
                }
            });
        }

        if (castButton != null) {
            castButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // Opens the system cast settings; devices without that screen get a toast.
                        startActivity(new Intent("android.settings.CAST_SETTINGS"));
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Device not supported", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

        // Toggles touch lock; while locked, touches on the video only show this icon.
        if (lock != null) {
            lock.setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onClick(View view) {
                    if (touchlocked) {
                        lock.setImageDrawable(getDrawable(R.drawable.unlock_icon));
                        touchlocked = false;
                    } else {
                        lock.setImageDrawable(getDrawable(R.drawable.lock_icon));
                        touchlocked = true;
                    }
                }
            });
        }

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (volUp != null) {
            volUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                    handlerHideButtons.removeCallbacks(hideButtonsRunnable);

                    // Shows the volume as a percentage with integer math: level 7 of 15 gives 700
                    // / 15 = 46%.
                    volLevel.setText(String.valueOf((audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) + "%"));
                    volLevel.setVisibility(View.VISIBLE);

                }
            });
        }

        if (volDown != null) {
            volDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    handlerHideButtons.removeCallbacks(hideButtonsRunnable);

                    volLevel.setText(String.valueOf((audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) + "%"));
                    volLevel.setVisibility(View.VISIBLE);
                }
            });
        }

        if (pause_player != null) {
            pause_player.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no player (released after a stop) there is nothing to pause or resume.
                    if (player == null) return;
                    // Pausing keeps all controls on screen; resuming starts their hide timers
                    // again.
                    handlerHideMenu.removeCallbacks(hideSelectorsRunnable);
                    handlerHideButtons.removeCallbacks(hideButtonsRunnable);
                    channelInfoHandler.removeCallbacks(hideInfoBarRunnable);

                    if (player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                        pause_player.setImageDrawable(getDrawable(R.drawable.play));
                    } else {
                        player.setPlayWhenReady(true);
                        pause_player.setImageDrawable(getDrawable(R.drawable.pause));
                        handlerHideMenu.postDelayed(hideSelectorsRunnable, OSD_TIMEOUT);
                        handlerHideButtons.postDelayed(hideButtonsRunnable, OSD_TIMEOUT);
                        channelInfoHandler.postDelayed(hideInfoBarRunnable, OSD_TIMEOUT);

                    }
                }
            });
        }

        // Final reference for the listeners below, which need the activity rather than the
        // listener object.
        final PlayerActivity activity = this;

        try {

            // Opens the track dialog for renderer 0, video, only when the player has mapped
            // tracks.
            qualityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (trackSelector != null && trackSelector.getCurrentMappedTrackInfo() != null) {
                        trackSelectionHelper.showSelectionDialog(activity, getResources().getString(R.string.videoquality), trackSelector.getCurrentMappedTrackInfo(), 0);
                    }
                }
            });

            // Renderer 1 is audio.
            multiaudioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (trackSelector != null && trackSelector.getCurrentMappedTrackInfo() != null) {
                        trackSelectionHelper.showSelectionDialog(activity, getResources().getString(R.string.audiotrack), trackSelector.getCurrentMappedTrackInfo(), 1);
                    }
                }
            });

            // Creates the EPG dialog, stores its list, spinner and message views in fields and
            // then requests the data, which getChannelEPG writes into those views.
            epgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
                    builder.setTitle("Electronic Program Guide");

                    View epgDialog = LayoutInflater.from(activity).inflate(R.layout.channel_epg_layout, null);

                    builder.setView(epgDialog);

                    channelepglistView = epgDialog.findViewById(R.id.channelepglist);
                    loadingChannelEpgProgressBar = epgDialog.findViewById(R.id.loadingChannelEpgProgressBar);
                    channelEPGMessage = epgDialog.findViewById(R.id.channelEPGMessage);

                    builder.show();
                    getChannelEPG();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Stops the bandwidth service, closes the database instance, releases the player and sends
        // the logout.
        stopService(bandwidthService);
        AppDatabase.destroyInstance();
        releasePlayer();
        logoutApp();
        // Ends the LAN listener and frees its port.
        if (receiveTask != null) receiveTask.cancel(true);
        // Closing the socket also ends a receive that is blocked on it.
        if (socket != null) socket.close();
        super.onDestroy();
    }

    // Every key resets the idle timer and cancels the idle and pause countdowns. While idle, the
    // key only wakes the player. Otherwise digits start direct channel entry, and Back, D-pad,
    // media, period, menu and delete keys drive the overlays and zapping.
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {

        timeIdle = 0; //reset idle time

        handlerIdleStop.removeCallbacks(runnableIdleStop);

        handlerPause.removeCallbacks(runnablePause);

        // The waking key is consumed and does nothing else.
        if (idlenow == true) {
            //if activity was on idle
            IdleMessage.setVisibility(View.INVISIBLE);
            idlenow = false;

            editor.putBoolean("idleStop", false);
            editor.commit();

            if (idlestop == true) {
                initializePlayer();

                try {
                    // Prepare the player with the source.
                    playMediaSource(channelsList.get(currentMediaSource));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                idlestop = false;

                handlerIdle.postDelayed(runnableIdle, 10000);
            }
            return true;
        } else {
            // If keycode is a numeric button
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // Digits only count while the menu and the channel list are closed.
                if ((cnt_menu.getVisibility() == View.INVISIBLE) && (ch_list.getVisibility() == View.INVISIBLE)) {
                    handlerGotoNumber.removeCallbacks(runnableGotoNumber);
                    handlerHideChannelInfo.post(hideChannelInfoRunnable);
                    // Appends the digit and keeps the last three. Example: 1, 2, 3, 4 gives 1234,
                    // cut to 234.
                    gotonumber = gotonumber + (keyCode - KeyEvent.KEYCODE_0);
                    if (gotonumber.length() > 3) {
                        gotonumber = gotonumber.substring(1, 4);
                    }
                    gotochannelnumber.setText(gotonumber);
                    gotochnoActive = true;
                    gotochannelnumber.setVisibility(View.VISIBLE);
                    // The lookup runs 2 s after the last digit; each digit restarts the wait.
                    handlerGotoNumber.postDelayed(runnableGotoNumber, 2000);
                }
            } else if (keyCode == KeyEvent.KEYCODE_HOME) { //Home key
                // Home is consumed.
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) { //Back key
                System.out.println("Back Pressed");
                channelInfoHandler.removeCallbacks(hideInfoBarRunnable); //stop time for hiding top bar if it was activated
                handlerHideChannelInfo.removeCallbacks(hideChannelInfoRunnable);

                hideSystemUi();

                // Back from a settings panel returns to the settings list.
                if ((settingsAccountManagement.getVisibility() == View.VISIBLE) || (settingsPlayerSettings.getVisibility() == View.VISIBLE) || (settingsChannelsManagement.getVisibility() == View.VISIBLE) || (settingsLockManagement.getVisibility() == View.VISIBLE) || (settingsInformation.getVisibility() == View.VISIBLE)) {
                    //if settings are open close and open settings menu
                    hideSettingsMenu();
                    settings.setVisibility(View.VISIBLE);
                    settingsMenu.requestFocus();
                } else {

                    // A second press within 2 s exits, though the first one showed the info bar.
                    if (!doubleBackToExitPressedOnce && ((channelInfo.getVisibility() == View.VISIBLE) || (menuSelector.getVisibility() == View.VISIBLE) || (channelslistSelector.getVisibility() == View.VISIBLE) || (cnt_menu.getVisibility() == View.VISIBLE) || (ch_list.getVisibility() == View.VISIBLE))) {

                        channelInfo.setVisibility(View.INVISIBLE);
                        channelEPGnow.setVisibility(View.INVISIBLE);
                        channelEPGnext.setVisibility(View.INVISIBLE);
                        adAboveInfoBar.setVisibility(View.INVISIBLE);



                        menuSelector.setVisibility(View.INVISIBLE);
                        channelslistSelector.setVisibility(View.INVISIBLE);

                        seek_arrow_left.setVisibility(View.INVISIBLE);
                        seek_arrow_right.setVisibility(View.INVISIBLE);
                        seek_arrow_ok.setVisibility(View.INVISIBLE);

                        pause_player.setVisibility(View.INVISIBLE);
                        pip.setVisibility(View.INVISIBLE);
                        recall.setVisibility(View.INVISIBLE);
                        castButton.setVisibility(View.INVISIBLE);
                        lock.setVisibility(View.INVISIBLE);

                        volUp.setVisibility(View.INVISIBLE);
                        volDown.setVisibility(View.INVISIBLE);
                        volLevel.setVisibility(View.INVISIBLE);


                        cnt_menu.setVisibility(View.INVISIBLE);
                        closeChannelsList();
                        closeMenu();

                        playerView.hideController();
                    } else {
                        // With nothing on screen, the first Back shows the info bar and arms exit
                        // for 2 s; a second Back within that time quits.
                        channelInfo.setVisibility(View.VISIBLE);
                        channelEPGnow.setVisibility(View.VISIBLE);
                        channelEPGnext.setVisibility(View.VISIBLE);
                        adAboveInfoBar.setVisibility(View.VISIBLE);

                        if (doubleBackToExitPressedOnce) {
                            finishAndRemoveTask();
                            finish();
                        }

                        this.doubleBackToExitPressedOnce = true;
                        Toast.makeText(this, getResources().getString(R.string.clickbacktoexit), Toast.LENGTH_SHORT).show();

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                doubleBackToExitPressedOnce = false;
                            }
                        }, 2000);
                    }
                }

                return true;

            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { //UP
                // Up zaps to the next channel when no list or menu is open; in the list, Up on the
                // first row wraps to the last.
                if ((ch_list.getVisibility() == View.INVISIBLE) && (cnt_menu.getVisibility() == View.INVISIBLE)) {
                    gotoNext();
                    return true;
                } else if ((ch_list.getVisibility() == View.VISIBLE) && (chlist.getSelectedItemPosition() == 0) && ch_list.hasFocus()) {
                    //if at top of channels move to bottom
                    chlist.setSelection(channelsList.size() - 1);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { //DOWN
                // Down zaps to the previous channel; in the list, Down on the last row wraps to
                // the first.
                if ((ch_list.getVisibility() == View.INVISIBLE) && (cnt_menu.getVisibility() == View.INVISIBLE)) {
                    gotoPrevious();
                    return true;
                } else if ((ch_list.getVisibility() == View.VISIBLE) && (chlist.getSelectedItemPosition() == channelsList.size() - 1) && (ch_list.hasFocus())) {
                    //if at bootom of channels move to top
                    chlist.setSelection(0);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { //RIGHT
                if ((ch_list.getVisibility() == View.VISIBLE) && (chlist.hasFocus())) {
                    // Jumps ten rows, or to the last row near the end. Example: with 25 channels,
                    // row 10 goes to 20, and row 16, past 25 - 11 = 14, goes to 24.
                    if (chlist.getSelectedItemPosition() > channelsList.size() - 11) {
                        chlist.setSelection(channelsList.size() - 1);
                    } else {
                        chlist.setSelection(chlist.getSelectedItemPosition() + 10);
                    }
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Tracking lets onKeyLongPress fire; a short press is handled in onKeyUp.
                event.startTracking();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) { //NEXT
                if (ch_list.getVisibility() == View.VISIBLE) {
                    //if channels list is open move to next 10 channels
                    if (chlist.getSelectedItemPosition() > channelsList.size() - 11) {
                        chlist.setSelection(channelsList.size() - 1);
                    } else {
                        chlist.setSelection(chlist.getSelectedItemPosition() + 10);
                    }
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) { //PREVIOUS
                if (ch_list.getVisibility() == View.VISIBLE) {
                    //if channels list is open move to previous 10 channels
                    if (chlist.getSelectedItemPosition() < 10) {
                        // Jumps ten rows back, stopping at row 0.
                        chlist.setSelection(0);
                    } else {
                        chlist.setSelection(chlist.getSelectedItemPosition() - 10);
                    }
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_PERIOD) { //toggle pause
                // Period toggles pause and the paused label.
                if (player.getPlayWhenReady() == true) {
                    player.setPlayWhenReady(false);
                    displayPause(true);
                } else {
                    player.setPlayWhenReady(true);
                    displayPause(false);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DVR || keyCode == KeyEvent.KEYCODE_MENU) { //MENU
                // Menu and DVR keys move focus through the info bar while it shows: quality,
                // audio, EPG if shown, seek bar if shown, then back to quality. Without the bar
                // they close the main menu, or open it when the channel list is closed.
                if (channelInfo.getVisibility() == View.VISIBLE)  {
                    handlerHideChannelInfo.removeCallbacks(hideChannelInfoRunnable);

                    // move focus to the next control of the info bar
                    if(qualityButton.hasFocus()) {
                        multiaudioButton.requestFocus();
                    } else if(multiaudioButton.hasFocus() && epgButton.getVisibility() == View.VISIBLE) {
                        epgButton.requestFocus();
                    } else if (epgButton.hasFocus() && seekBar.getVisibility() == View.VISIBLE) {
                        seekBar.requestFocus();
                    } else {
                        qualityButton.requestFocus();
                    }
                } else {
                    if(cnt_menu.getVisibility() == View.VISIBLE) {
                        closeMenu();
                    } else if(ch_list.getVisibility() != View.VISIBLE) {
                        cnt_menu.setVisibility(View.VISIBLE);
                        menu.setSelection(0);
                        channelInfo.setVisibility(View.INVISIBLE);
                        channelEPGnow.setVisibility(View.INVISIBLE);
                        channelEPGnext.setVisibility(View.INVISIBLE);
                        adAboveInfoBar.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DEL) { // DEL
                // Delete cycles focus the same way without the EPG button, or shows the info bar.
                if (channelInfo.getVisibility() == View.VISIBLE) {
                    handlerHideChannelInfo.removeCallbacks(hideChannelInfoRunnable);

                    // move focus to the next control of the info bar
                    if(qualityButton.hasFocus()) {
                        multiaudioButton.requestFocus();
                    } else if (multiaudioButton.hasFocus() && seekBar.getVisibility() == View.VISIBLE) {
                        seekBar.requestFocus();
                    } else {
                        qualityButton.requestFocus();
                    }
                } else {
                    channelInfo.setVisibility(View.VISIBLE);
                }

                return true;
            }
        }

        Log.i("IPTV", "A number has been pressed " + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    // A short OK press, one that did not end a long press, confirms digit entry, opens the channel
    // list when the info bar is hidden, or applies the seek offset when it shows.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (((event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0) && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {

                if (cnt_menu.getVisibility() == View.INVISIBLE) {
                    if (gotochnoActive) {
                        handlerGotoNumber.removeCallbacks(runnableGotoNumber);
                        // Runs the pending lookup at once instead of waiting for the 2 s delay.
                        handlerGotoNumber.post(runnableGotoNumber);
                        return true;
                    } else {
                        if (channelInfo.getVisibility() == View.INVISIBLE) {
                            //if info bar is hidden
                            if (ch_list.getVisibility() != View.VISIBLE) {
                                //if channels list is not open show it
                                //find channel position in channels and set selection
                                for (Channel channel : channelsList) {
                                    // Selects the playing channel's row; its number is its
                                    // position.
                                    if (channel.getChannelId() == currentChannelID) {
                                        chlist.setSelection(channel.getChannelNumber());
                                        break;
                                    }
                                }
                                showChannelsList();
                            }
                        } else {
                            if (timeDifference != 0) {
                                // Set HLS media source
                                mediaStreamTemp = channelsList.get(currentMediaSource).getChannelStream().substring(0, channelsList.get(currentMediaSource).getChannelStream().length() - 10) + "timeshift_rel-" + timeDifference + ".m3u8?ignore_gaps=true&token=" + accountStored + "&chid=" + channelsList.get(currentMediaSource).getChannelId() + "&uid="+uid;
                                // Same catch-up source construction as the confirm arrow, with the
                                // PIN asked when the channel is locked and the PIN was not given
                                // since the last switch.
                                mediaSourceTemp = new HlsMediaSource(Uri.parse(mediaStreamTemp), new DefaultHttpDataSourceFactory("itv_catchup" + "/" + accountStored + "/" + uid), null, null);

                                if (((Arrays.asList(channels_list_lock).contains(String.valueOf(channelsList.get(currentMediaSource).getChannelId()))) || ((lockServerChannels) && channelsList.get(currentMediaSource).isChannelLocked())) && channelChanged) {
                                    gotoLockedChannelSource(true,mediaSourceTemp);
                                } else {
                                    if (player != null) {
                                        // Prepare the player with the source.
                                        player.prepare(mediaSourceTemp);
                                    }
                                }

                                timeshiftActive = true;
                                progressBarActive = false;
                            } else {
                                //if DVR mode show live tv
                                seekTextView.setText(getResources().getString(R.string.live));

                                // At offset 0 a switch is needed only while catch-up is playing.
                                if (timeshiftActive == true) {
                                    // Prepare the player with the source.
                                    if (((Arrays.asList(channels_list_lock).contains(String.valueOf(channelsList.get(currentMediaSource).getChannelId()))) || ((lockServerChannels) && channelsList.get(currentMediaSource).isChannelLocked())) && channelChanged) {
                                        gotoLockedChannel(true);
                                    } else {
                                        playMediaSource(channelsList.get(currentMediaSource));
                                        resetTimeshift(channelsList.get(currentMediaSource).isChannelTimeshiftExtended());
                                    }
                                }

                                channelInfo.setVisibility(View.INVISIBLE);
                                channelEPGnow.setVisibility(View.INVISIBLE);
                                channelEPGnext.setVisibility(View.INVISIBLE);
                                adAboveInfoBar.setVisibility(View.INVISIBLE);
                                channelInfoHandler.postDelayed(hideInfoBarRunnable, OSD_TIMEOUT); //hide top info after the OSD timeout
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onKeyUp(keyCode, event);
    }

    // A long OK press opens the main menu with its second entry selected.
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            //show menu on its second entry
            cnt_menu.setVisibility(View.VISIBLE);
            menu.setSelection(1);
            channelInfo.setVisibility(View.INVISIBLE);
            channelEPGnow.setVisibility(View.INVISIBLE);
            channelEPGnext.setVisibility(View.INVISIBLE);
            adAboveInfoBar.setVisibility(View.INVISIBLE);
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // Remembered so onPause keeps playing in multi-window.
        multiwindow = isInMultiWindowMode;
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A MAIN intent delivered to the running activity closes any open option panels.
        if ("android.intent.action.MAIN".equals(intent.getAction())) {
            getWindow().closeAllPanels();
        }
    }

    // Stops the bandwidth service and the idle tick and pauses playback unless in
    // picture-in-picture or multi-window. A null player throws inside the try and is only logged.
    @Override
    public void onPause() {
        try {
            stopService(bandwidthService);
            handlerIdle.removeCallbacks(runnableIdle);

            if ((!inPIP) && (!pipwindow) && (!multiwindow)) {
                player.setPlayWhenReady(false);
            }

            // Reset so a later pause outside picture-in-picture pauses playback again.
            inPIP = false;

            isVisible = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        pipwindow = isInPictureInPictureMode;
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    // Restarts the idle tick, rebuilds the player when it was released and restarts the current
    // channel, then shows the info bar, restarts the bandwidth service and hides the system bars.
    @Override
    public void onResume() {
        try {
            timeIdle = 0;

            handlerIdle.postDelayed(runnableIdle, 10000);

            if (player != null) {
                player.setPlayWhenReady(true);
                // With the player still alive the index equals the current one, so unless resume
                // is set the switch is skipped and only digit entry and channelChanged are reset.
                gotoChannelNumber(channelsList.get(currentMediaSource).getChannelNumber(), true);
            } else {
                initializePlayer();
                // resume makes the following switch replay the current index on the new player. On
                // the first start the list is still empty, and the channel response starts
                // playback later.
                resume = true;

                if (channelsList.size() != 0) {
                    gotoChannelNumber(channelsList.get(currentMediaSource).getChannelNumber(), true);
                }
            }

            showChannelInfo();

            startService(bandwidthService);

            isVisible = true;

            hideSystemUi();

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        stopService(bandwidthService);
        // Above API 23 the player is released in onStop rather than onPause, since the activity
        // can stay visible after onPause in multi-window; onResume builds it again.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
        super.onStop();
    }

    // Opens the catch-up screen; the two methods below open the mosaic and VOD screens the same
    // way.
    public void startCatchUP() {
        startActivity(new Intent(this, CatchUpActivity.class));
    }

    public void startMosaic() {
        startActivity(new Intent(this, MosaicActivity.class));
    }

    public void startVOD() {
        startActivity(new Intent(this, MainActivity.class));
    }

    // Listens for broadcast messages from other devices on the local network
    class ReceiveTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Loops until cancelled: binds a reusable broadcast socket on port 56789 once, receives
         * datagrams, ignores its own and acts on those with the preferences name hash and this
         * account's hash. A P action starts the pause countdown; on a master, an A request from a
         * slave fetches a token and sends it back to that slave.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            while (!isCancelled()) {
                try {
                    String slaveMasterMessage;

                    // Bound once and kept across errors; onDestroy closes it.
                    if (socket == null) {
                        try {
                            socket = new DatagramSocket(null);
                            // Address reuse lets the port be bound again while an older socket on
                            // it is still being released.
                            socket.setReuseAddress(true);
                            socket.setBroadcast(true);
                            socket.bind(new InetSocketAddress(56789));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Datagrams longer than 15000 bytes are cut to the buffer size.
                    byte[] buf = new byte[15000];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    while (!isCancelled()) {
                        // Block until a packet is received; receive() shortens the packet to each datagram
                        packet.setLength(buf.length);
                        socket.receive(packet);

                        // Convert the datagram's bytes to a string
                        slaveMasterMessage = new String(packet.getData(), 0, packet.getLength()).trim();
                        final String slaveMasterAddr = packet.getAddress().getHostAddress();

                        // If getAddress finds no IPv4 address it returns null, and this comparison
                        // throws into the catch below.
                        if (!getAddress().equals(slaveMasterAddr)) {
                            // Offsets follow the sendMessage layout: 0–127 name hash, 128 role,
                            // 129–256 account hash, 257 onward the action. A message shorter than
                            // that makes substring throw into the catch below.
                            if (slaveMasterMessage.substring(0, 128).equals(hash512(prefsName))) {
                                final String encoded = slaveMasterMessage.substring(129, 257);
                                String whatSlave = slaveMasterMessage.substring(128, 129);
                                final String action = slaveMasterMessage.substring(257);

                                if (encoded.equals(hash512(accountStored))) {

                                    if (action.equals("P")) {
                                        PausePlayer();
                                    }

                                    // Only a master answers, only to role S with action A, and
                                    // only one request at a time.
                                    if (slaves.equals("M") && (whatSlave.equals("S") && action.equals("A") && !gettingmasterauth)) {
                                        gettingmasterauth = true;

                                        ApiInterface apiInterface = ApiService.getClient(accountStored, clientapiURL, uid, mac).create(ApiInterface.class);

                                        apiInterface.GetMasterAuth().enqueue(new Callback<SlaveToken>() {
                                            @Override
                                            public void onResponse(Call<SlaveToken> call, Response<SlaveToken> response) {
                                                gettingmasterauth = false;
                                                if (response.body() == null) return;
                                                // The reply goes straight to the requesting slave's
                                                // address, with role M, the token and action A.
                                                sendMessage(hash512(prefsName) + "M" + response.body().getToken() + "A", slaveMasterAddr);
                                            }

                                            @Override
                                            public void onFailure(Call<SlaveToken> call, Throwable t) {
                                                gettingmasterauth = false;
                                                t.printStackTrace();
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            //packet from same host
                            Log.i(TAG, "PL Received packet from self");
                        }
                    }
                } catch (Exception e) {
                    // Any error waits 5 s and restarts the outer loop, which keeps the socket if
                    // it is still set.
                    e.printStackTrace();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return null;
        }
    }
}
