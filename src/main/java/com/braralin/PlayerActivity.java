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

public class PlayerActivity extends AppCompatActivity {

    private static TextView fpTextView;
    private static Handler showFpHandler = new Handler();
    private static Handler hideFpHandler = new Handler();
    private GridView apps;
    // Bandwidth meter to measure and estimate bandwidth.
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    public static String clientapiURL = "https://streaming.example:9080/";
    public static String ntpURL = "streaming.example";

    public static String prefsName = "BraraLin";

    private static final String DEBUG_TAG = "DEBUG";

    private static Runnable fpRandomPosition;

    public static String purchaseWebPageUri = "https://store.example?shop";

    public static String MQTT_BROKER_URL = "tcp://streaming.example:9883";

    private static String TAG = "LOGGG";

    /** The player view. */
    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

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
    AlertDialog aspectRatioDialog, defaultQualityDialog, idleListDialog;
    private ImageView imgResult;
    private Drawable d;
    private SwitchCompat lockMenuSwitch;

    public chlistAdapter chlistAdapter;
    public bqtlistAdapter bqtlistAdapter;
    public channelEPGListAdapter channelEPGListAdapter;
    public menuAdapter menuAdapter;
    public settingsAdapter settingsAdapter, accountSettingsAdapter, channelsSettingsAdapter, playerSettingsAdapter, informationSettingsAdapter, lockSettingsAdapter;

    private long playbackPosition = 0;
    private int currentWindow = 0;

    private HlsMediaSource mediaSourceTemp;

    private String mediaStreamTemp;
    /**
     * -1 means no channel is selected yet, so indexing channelsList with it throws until a channel
     * is chosen.
     */
    private int currentMediaSource = -1;
    private int totalMediaSources = 0;

    private AlertDialog bouquetSelectDialog;

    private AlertDialog LockChannelsListDialog;
    private AlertDialog FavoriteChannelsListDialog;

    private int oldx = 0;
    private int oldy = 0;
    private int newx = 0;
    private int newy = 0;
    private int mvx = 0;
    private int mvy = 0;

    Handler handlerLock = new Handler();
    Runnable lockedChannelRunnable = new Runnable() {
        @Override
        public void run() {
            gotoLockedChannel(true);
        }
    };

    Handler channelInfoHandler = new Handler();
    Runnable hideInfoBarRunnable = new Runnable() {
        @Override
        public void run() {
            // Unlike hideChannelInfoRunnable, this leaves the info bar visible while a progress
            // bar is active.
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

    Handler handlerHideMenu = new Handler();
    Runnable hideSelectorsRunnable = new Runnable() {
        @Override
        public void run() {
            menuSelector.setVisibility(View.INVISIBLE);
            channelslistSelector.setVisibility(View.INVISIBLE);
        }
    };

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

    Handler handlerHideLockIcon = new Handler();
    Runnable hideLockIconRunnable = new Runnable() {
        @Override
        public void run() {
            lock.setVisibility(View.INVISIBLE);
        }
    };

    Handler handlerSeekLeft = new Handler();
    Runnable seekLeftRunnable = new Runnable() {
        @Override
        public void run() {
            // Repeats every 100 ms while seekleft stays true. Each step moves one unit back from
            // lastProgress, so clearing the flag ends the loop.
            if (seekleft) {
                seekBar.setProgress(lastProgress - 1);
                handlerSeekLeft.postDelayed(seekLeftRunnable, 100);
            }
        }
    };

    Handler handler2 = new Handler();
    Runnable seekRightRunnable = new Runnable() {
        @Override
        public void run() {
            // Mirror of the left seek: one unit forward every 100 ms while seekright is true.
            if (seekright) {
                seekBar.setProgress(lastProgress + 1);
                handler2.postDelayed(seekRightRunnable, 100);
            }
        }
    };

    Handler handler = new Handler();
    Runnable reloadChannelRunnable = new Runnable() {

        @Override
        public void run() {
            //This means if the timeshifting is deactive.
            if (!timeshiftActive) {
                // Sets resume before the channel is re-tuned, so gotoChannelNumber can tell this
                // reload apart from a user channel change.
                resume = true;
                try {
                    // Any failure here, such as an out-of-range currentMediaSource (it starts at
                    // -1), is only logged, so a reload can silently do nothing.
                    gotoChannelNumber(channelsList.get(currentMediaSource).getChannelNumber(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    //If a user is watching timeshift, just re-create the timeshift url ex. no need to change the channel. We re-create the URL from current timedifference
                    mediaStreamTemp = channelsList.get(currentMediaSource).getChannelStream().substring(0, channelsList.get(currentMediaSource).getChannelStream().length() - 10) + "timeshift_rel-" + timeDifference + ".m3u8?ignore_gaps=true&token=" + accountStored + "&chid=" + currentChannelID;
                    mediaSourceTemp = new HlsMediaSource(Uri.parse(mediaStreamTemp), new DefaultHttpDataSourceFactory("itv_catchup/" + accountStored + "/" + uid), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The player may already have been released by the idle or pause timers, so
                // preparing is skipped in that case.
                if (player != null)
                    player.prepare(mediaSourceTemp);
                //Mark as the stream is in timeshift mode.
                timeshiftActive = true;

                progressBarActive = false;
            }

            Log.e("ITVerror", "Reloading Channel");
        }
    };
    private String accountStored;

    private int currentChannelID = 0;
    private String currentChannelName = "";
    private String currentChannelLogo = "";
    private int currentChannelLCN = 0;
    private int currentChannelNumber = 0;

    private String uid;
    /**
     * These formatters are shared and not thread-safe, so they must only be used from the main
     * thread, as the clock runnable does.
     */
    SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
    /**
     * Initialised once at construction and refreshed every 5 s by the clock runnable.
     */
    String currentHour = hourFormat.format(new Date());
    String currentMinute = minuteFormat.format(new Date());

    private long currentTimeStamp = 0;

    private boolean progressBarActive = false;
    private boolean timeshiftActive = false;

    private long timeDifference = 0;
    private JSONArray updateArray;

    private String gotonumber = "";

    private Handler handlerClock = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                currentTimeStamp = new Date().getTime();

                currentHour = hourFormat.format(new Date());
                currentMinute = minuteFormat.format(new Date());

                clockTextView.setText(currentHour + ":" + currentMinute);


                if (timeshiftActive) {
                    // timeDifference is in seconds, so it is scaled to milliseconds. For example,
                    // 1800 s behind now gives a catch-up time 30 minutes earlier.
                    progressTimeStamp = currentTimeStamp - (timeDifference * 1000);
                    hours = hourFormat.format(new Date(progressTimeStamp));
                    minutes = minuteFormat.format(new Date(progressTimeStamp));

                    // A zero difference means live playback, so the catch-up label is left
                    // unchanged.
                    if (timeDifference != 0)
                        seekTextView.setText(getResources().getString(R.string.catch_up) + " " + hours + ':' + minutes);
                }
            } catch (Exception ignored) {

            } finally {
                // Posted in finally, so the clock keeps ticking every 5 s even if a tick throws.
                // It stops only when its callbacks are removed.
                handlerClock.postDelayed(this, 5000);
            }
        }
    };
    private long progressTimeStamp;
    private String hours;
    private String minutes;

    private int userIdleTime = 60;
    private int userIdleTimeFactor = 2;
    private int timeIdle = 0;

    private Handler NoHandler;
    private Runnable NoRunnable;

    private Handler handlerIdle = new Handler();
    private Runnable runnableIdle = new Runnable() {
        @Override
        public void run() {
            // Each tick adds 10 to match the 10 s repost delay, so timeIdle counts seconds. The
            // same units are compared against userIdleTime, which defaults to 60.
            timeIdle += 10;
            // The visibility check stops a second countdown from starting while the warning is
            // already shown.
            if (timeIdle > userIdleTime && IdleMessage.getVisibility() != View.VISIBLE) {
                IdleMessage.setText(getResources().getString(R.string.stoppingin) + " 30 " + getResources().getString(R.string.seconds) + ".\n" + getResources().getString(R.string.touchpressaktocancel));
                IdleMessage.setVisibility(View.VISIBLE);
                // Resets the countdown to 30, in step with the " 30 " shown in the first message
                // above.
                IdleTimeSec = 30;
                timeIdle = 0;
                // The idle poll is removed before the 30 s countdown starts. This line only
                // removes a pending post, though: the repost at the end of this run still re-arms
                // the poll.
                handlerIdle.removeCallbacks(runnableIdle);
                handlerIdleStop.postDelayed(runnableIdleStop, 1000);
            }

            handlerIdle.postDelayed(this, 10000);
        }
    };

    private int IdleTimeSec = 30;
    private int PauseTimeSec = 30;

    /**
     * Unlike the other handlers, this one is bound to the main looper explicitly, because it
     * updates views.
     */
    private Handler handlerPause = new Handler(Looper.getMainLooper());
    private Runnable runnablePause = new Runnable() {
        @Override
        public void run() {
            PauseTimeSec--;

            // The counter is decremented first, so the message shows 29 down to 0. The player is
            // stopped on the tick after 0, about 31 s after posting.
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

                idlestop = true;

                IdleMessage.setText(getResources().getString(R.string.stoppedslave) + ".\n" + getResources().getString(R.string.pressaktoresume));
                IdleMessage.setVisibility(View.VISIBLE);
                handlerIdle.removeCallbacks(runnableIdle);
                // Resets to 30 so the next PausePlayer call starts a full countdown.
                PauseTimeSec = 30;
            }
        }
    };

    private boolean idlenow = false;
    private Handler handlerIdleStop = new Handler();
    private Runnable runnableIdleStop = new Runnable() {
        @Override
        public void run() {
            IdleTimeSec--;
            idlenow = true;
            // Same countdown shape as runnablePause: it shows 29..0, then stops on the next tick.
            if (IdleTimeSec >= 0) {
                IdleMessage.setText(getResources().getString(R.string.stoppingin) + ' ' + IdleTimeSec + ' ' + getResources().getString(R.string.seconds) + ".\n" + getResources().getString(R.string.pressaktocancel));
                handlerIdleStop.postDelayed(this, 1000);

            } else {
                // Stops the player before releasing it. The null check covers a player that was
                // already released.
                handlerIdleStop.removeCallbacks(this);
                if (player != null) {
                    player.stop();
                }
                releasePlayer();
                idlestop = true;

                IdleMessage.setText(getResources().getString(R.string.stoppedinactivity) + ".\n" + getResources().getString(R.string.touchpressaktoresume));
                IdleMessage.setVisibility(View.VISIBLE);
                handlerIdle.removeCallbacks(runnableIdle);
                // Persisted with commit, which writes synchronously, so the idle-stop flag
                // survives even if the activity is killed right after.
                editor.putBoolean("idleStop", true);
                editor.commit();
            }
        }
    };
    private int selectedTrack;

    private Boolean lockMenu = false, lockServerChannels = false, lockChannels = false;
    private boolean sortChannels = false;
    /**
     * Default password for both the menu and the channel locks.
     */
    private String lockMenuPassword = "0000", lockChannelsPassword = "0000";

    int currentVersionCode = 73;
    String appVersion = "7.3";
    private String account_expiry;

    private String slaves;
    private String mac;
    private DefaultTrackSelector trackSelector;
    private boolean gotochnoActive = false;
    private TrackSelectionHelper trackSelectionHelper;

    private boolean idletouch = false, idlestop = false;
    private boolean doubleBackToExitPressedOnce = false;

    private Boolean allowSlave = false, allowPurchase = false;

    private OkHttpDataSourceFactory okHttpDataSourceFactory;


    private ArrayList<Channel> allChannelsList;
    private ArrayList<Channel> channelsList;
    private ArrayList<Bouquet> bouquetsList;
    private ArrayList<ChannelEPG> channelEPGList;

    private boolean seekleft = false;
    private boolean seekright = false;

    private boolean resume = false, channelChange = true;

    private boolean inPIP = false, pipwindow = false, multiwindow = false;

    private int userDefaultMaxResolution;
    private boolean touchlocked = false;

    /**
     * On-screen display timeout, in milliseconds.
     */
    private int OSD_TIMEOUT = 5000;

    private String[] channels_list_lock, favorite_channels_list;

    private TextView settings_account_expiry, settings_information_version, settings_information_stb, settings_account_mac, settingsAccountText;
    private SwitchCompat lockServerChannelsSwitch, sortAZSwitch;
    private StringBuilder sb;
    // Server socket object
    private DatagramSocket socket=null;
    private int lastProgress;
    private boolean channelChanged = true;
    private String speedtestJSON = "{ \"name\":\"Main Server\", \"server\":\"http://streaming.example:13333\", \"dlURL\":\"speedtest/backend/garbage.php\", \"ulURL\":\"speedtest/backend/empty.php\", \"pingURL\":\"speedtest/backend/empty.php\", \"getIpURL\":\"speedtest/backend/getIP.php\" }";
    private static Speedtest st = null;
    private Bitmap qrImage;

    private boolean gettingmasterauth = false;

    private static Context mContext;

    private static Resources res;

    public static boolean isVisible = false; //Variable to store state

    /**
     * Starts the 30 s pause countdown at once. The reset matters because the counter is also
     * decremented elsewhere.
     */
    private void PausePlayer() {
        PauseTimeSec = 30;
        // Posting a second time while a countdown is running would make two callbacks decrement
        // the same counter.
        handlerPause.post(runnablePause);
    }

    /**
     * Sets the text size from the text length only, with a fixed 70 dp budget divided by a factor
     * from 2.0 to 5.0. For example, a 12-character title gives 70 / 2.5 = 28 dp, and 40 or more
     * characters give 14 dp.
     */
    public static void autoScaleTextViewTextToHeight(TextView textView, String text) {
        Paint textPaint = textView.getPaint();

        // The measured width is discarded, so it has no effect on the chosen size.
        textPaint.measureText(text);
        float textViewHeight = (float) 70.0;

        int titleLength = text.length();

        float scaleFactor = (float) 2.0;

        // Length bands: up to 10 characters, then under 15, 20, 25, 35 and 40. Each band gets a
        // larger divisor, so longer text shrinks.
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
}
