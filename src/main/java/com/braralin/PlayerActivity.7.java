package com.braralin;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MotionEventCompat;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.braralin.objects.Channel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PlayerActivity extends AppCompatActivity {

    public static String prefsName = "BraraLin";
    private static Context mContext;

    private static Resources res;
    private View cnt_menu;
    private View ch_list;
    private DefaultTrackSelector trackSelector;
    private TrackSelectionHelper trackSelectionHelper;
    private String accountStored;
    private SharedPreferences prefs;
    private String uid;
    private String mac;
    private ImageView adAboveInfoBar;
    private ImageView watermark;
    private ImageView channelIco;
    private TextView channelName;
    private View channelInfo;
    private TextView currentChannel;
    private TextView channelEPGnow;
    private TextView channelEPGnext;
    private LinearLayout menuSelector;
    private LinearLayout channelslistSelector;
    private ImageView seek_arrow_ok;
    private ImageView seek_arrow_left;
    private ImageView seek_arrow_right;
    private ImageView pause_player;
    private ImageView pip;
    private ImageView castButton;
    private ImageView lock;
    private ImageView recall;
    private ImageView volUp;
    private ImageView volDown;
    private TextView volLevel;
    private Button epgButton;
    private Button multiaudioButton;
    private Button qualityButton;
    private String mediaStreamTemp;
    private HlsMediaSource mediaSourceTemp;
    private int currentMediaSource = -1;
    private int totalMediaSources = 0;
    private int oldx = 0, oldy = 0, newx = 0, newy = 0, mvx = 0, mvy = 0;
    Handler channelInfoHandler = new Handler();
    Handler handlerHideChannelInfo = new Handler();
    Handler handlerHideMenu = new Handler();
    Runnable hideSelectorsRunnable = new Runnable() {
        @Override
        public void run() {
            menuSelector.setVisibility(View.INVISIBLE);
            channelslistSelector.setVisibility(View.INVISIBLE);
        }
    };
    Handler handlerHideButtons = new Handler();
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
            if (seekleft) {
                // Repeats one-minute steps every 100 ms while the left arrow is held. The loop
                // ends only when seekleft is cleared by the arrow's touch listener.
                seekBar.setProgress(lastProgress - 1);
                handlerSeekLeft.postDelayed(seekLeftRunnable, 100);
            }
        }
    };
    Handler handlerSeekRight = new Handler();
    Runnable seekRightRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekright) {
                // The same as the left loop, stepping forward, and it stops when seekright is
                // cleared.
                seekBar.setProgress(lastProgress + 1);
                handlerSeekRight.postDelayed(seekRightRunnable, 100);
            }
        }
    };
    private ArrayList<Channel> channelsList;
    private ArrayList<Channel> allChannelsList;
    private String[] channels_list_lock;
    private ListView chlist;
    private SimpleExoPlayer player;
    private SimpleExoPlayerView playerView;
    private ProgressBar loadingView;
    private TextView seekTextView;
    private static TextView fpTextView;
    private TextView clockTextView;
    private int currentChannelID = 0;
    private SeekBar seekBar;
    SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
    private long currentTimeStamp = 0;
    private String hours;
    private String minutes;
    private boolean progressBarActive = false;
    private boolean timeshiftActive = false;
    private long timeDifference = 0;
    private TextView gotochannelnumber;
    private boolean gotochnoActive;
    private String gotonumber = "";
    private Handler NoHandler;
    private Runnable NoRunnable;
    private Handler handlerClock = new Handler();
    private boolean idletouch;
    private int userIdleTime = 60;
    private int userIdleTimeFactor = 2;
    private int timeIdle = 0;
    private Handler handlerIdle = new Handler();
    private boolean idlenow = false;
    private TextView IdleMessage;
    private Handler handlerIdleStop = new Handler();
    private boolean idlestop;
    private SharedPreferences.Editor editor;
    private long progressTimeStamp;
    private ProgressBar loadingChannelEpgProgressBar;
    private TextView channelEPGMessage;
    private ListView channelepglistView;
    private TextView chlistLabel;
    private EditText chlistSearch;
    public chlistAdapter chlistAdapter;
    private Boolean lockServerChannels;
    private int lastProgress;
    private boolean sortChannels;
    private Boolean allowSlave;
    private Boolean allowPurchase;
    private boolean seekleft;
    private boolean seekright;
    private boolean touchlocked;
    private int OSD_TIMEOUT;
    private boolean channelChanged;
    private Drawable defaultDrawable;
    private int userDefaultMaxResolution;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();

        String lang = prefs.getString("app_language", "en");
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_player);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Relaxes the thread policy so work such as network calls on the main thread does not trip
        // StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the launching intent carries no extras, so this activity
        // expects to be started with them.
        allowSlave = extras.getBoolean("allowSlave");
        allowPurchase = extras.getBoolean("allowPurchase");
        mContext = this;
        res = getResources();

        // The stored value must parse as an integer, or onCreate throws NumberFormatException. The
        // default is channel 1.
        currentChannelID = Integer.parseInt(prefs.getString("lastchannel", "1"));

        Log.d("last channel", String.valueOf(currentChannelID));
        accountStored = prefs.getString("account_hash", "0");

        //idle time
        userIdleTimeFactor = prefs.getInt("user_idle_time", 2);
        // Maps the stored setting index to seconds: 0→15 min, 1→30, 2→60, 3→120, 4→180. Any other
        // value falls back to 60 minutes.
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

        // A stop on idle that was persisted by an earlier session puts the player straight back
        // into idle mode, so the first touch wakes it.
        if (prefs.getBoolean("idleStop", false)) idlenow = true;

        uid = prefs.getString("dev_uid", null);
        mac = prefs.getString("dev_mac", null);
        userDefaultMaxResolution = prefs.getInt("userDefaultRes", 500);

        fpTextView = findViewById(R.id.fptext);

        handlerClock.post(runnable);

        handlerIdle.postDelayed(runnableIdle, 5000);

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

        chlistSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is a CharSequence, so comparing it to "" with equals is never true for an
                // Editable, and filtering runs on every change. This includes clearing the field,
                // and an empty query matches every channel.
                if (!s.equals("") && chlistAdapter != null) {
                    channelsList.clear();
                    int i = 0;
                    for (Channel c : allChannelsList) {

                        String name = c.getChannelName().toLowerCase();
                        if (name.contains(s.toString().toLowerCase())) {
                            // Channel numbers are rewritten to positions in the filtered list. The
                            // same Channel objects are shared with allChannelsList, so the
                            // renumbering stays on them after the search ends.
                            c.setChannelNumber(i);
                            channelsList.add(c);
                            i++;
                        }
                    }
                    chlistAdapter.notifyDataSetChanged();

                    // Keeps the source count in step with the filtered list, so next and previous
                    // move within the search results.
                    totalMediaSources = channelsList.size();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        chlistSearch.setVisibility(View.GONE);

        buildChannelsSources();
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

                progressBarActive = true;
                timeshiftActive = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                lastProgress = progress;

                channelInfoHandler.removeCallbacks(hideInfoBarRunnable);

                // The bar counts minutes; its maximum is the live edge. The offset from it is kept in seconds.
                try {
                    // The bar runs in minutes and its maximum is the live edge: 2160 when the
                    // channel has extended timeshift, otherwise 1440. The offset is the distance
                    // from that maximum in seconds, so progress 1380 on a 1440 bar gives 60
                    // minutes back, 3600 seconds. If the current channel cannot be read, the
                    // offset falls back to 0, which later code treats as live.
                    timeDifference = (channelsList.get(currentMediaSource).isChannelTimeshiftExtended() ? Math.abs(2160 - progress) * 60 : Math.abs(1440 - progress) * 60);
                } catch (Exception e) {
                    timeDifference = 0;
                    e.printStackTrace();
                }

                // currentTimeStamp is in milliseconds and timeDifference in seconds, hence the
                // factor of 1000. With 3600 seconds back, the target time is one hour before
                // currentTimeStamp.
                progressTimeStamp = currentTimeStamp - timeDifference * 1000;

                // Both labels are computed from the time rounded down to a whole minute, so the
                // shown hour and minute always agree with each other.
                hours = hourFormat.format(new Date(progressTimeStamp - progressTimeStamp % (60 * 1000)));
                minutes = minuteFormat.format(new Date(progressTimeStamp - progressTimeStamp % (60 * 1000)));

                // An offset of exactly zero means the thumb sits on the live edge, so the label
                // reads "go to live" instead of a catch-up time.
                seekTextView.setText(timeDifference == 0 ? getResources().getString(R.string.gotolive) :
                        getResources().getString(R.string.catch_up) + " " + hours + ":" + minutes);

                seekTextView.setVisibility(View.VISIBLE);

                progressBarActive = true;

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                try {

                    // A nonzero offset plays a catch-up playlist; zero returns to the live stream
                    // through playMediaSource.
                    if (timeDifference != 0) {

                        // Replace the end of the live stream URL with the relative catch-up playlist
                        mediaStreamTemp = ((channelsList.get(currentMediaSource).getChannelStream()).substring(0, channelsList.get(currentMediaSource).getChannelStream().length() - 10) + "timeshift_rel-" + timeDifference + ".m3u8?ignore_gaps=true&token=" + accountStored + "&chid=" + currentChannelID);
                        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("itv_catchup/" + accountStored + "/" + uid);
                        mediaSourceTemp = new HlsMediaSource(Uri.parse(mediaStreamTemp), dataSourceFactory, null, null);

                        // A locked channel is routed through the lock path only when
                        // channelChanged is set. Otherwise the catch-up source is handed straight
                        // to the player.
                        if ((Arrays.asList(channels_list_lock).contains(String.valueOf(channelsList.get(currentMediaSource).getChannelId())) || (lockServerChannels && channelsList.get(currentMediaSource).isChannelLocked())) && channelChanged) {
                            gotoLockedChannelSource(true, mediaSourceTemp);
                        } else {

                            // The catch-up source is still built when no player exists, but
                            // nothing is prepared.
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

                // A fresh Handler is used here, so this post is not cancelled by
                // channelInfoHandler.removeCallbacks; the info bar hides OSD_TIMEOUT after the
                // touch ends, even if a later seek started.
                new Handler().postDelayed(hideInfoBarRunnable, OSD_TIMEOUT);

            }
        });

        seekTextView.setText(getResources().getString(R.string.live));
        seekTextView.setVisibility(View.VISIBLE);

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

                        // Key code 87 is the media next key; it jumps forward 60 steps, one hour
                        // on the minute-based bar.
                        case 87:

                            if (channelInfo.getVisibility() == View.VISIBLE) {
                                seekBar.setProgress(lastProgress + 60);
                                channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                            }
                            return true;

                        // Key code 88 is the media previous key; it jumps back one hour.
                        case 88:
                            if (channelInfo.getVisibility() == View.VISIBLE) {
                                seekBar.setProgress(lastProgress - 60);
                                channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                            }
                            return true;

                        // The volume keys are taken over to seek 5 minutes while the bar has
                        // focus. They are consumed even when the info bar is hidden, so volume
                        // does not change then.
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

        NoHandler = new Handler();
        NoRunnable = new Runnable() {
            @Override
            public void run() {
                if (gotochnoActive) {
                    boolean channelFound = false;
                    for (Channel c : channelsList) {
                        // When sortChannels is set, the typed number is matched against the list
                        // position; otherwise it is matched against the LCN. If gotonumber is not
                        // numeric, parseInt throws.
                        if ((sortChannels ? c.getChannelNumber() : c.getChannelLcn()) == Integer.parseInt(gotonumber)) {
                            channelFound = true;
                            gotoChannelNumber(c.getChannelNumber(), true);
                            chlist.setSelection(c.getChannelNumber());
                            break;
                        }
                    }

                    if (!channelFound) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.channelnotfound), Toast.LENGTH_SHORT).show();
                        // gotochnoActive is cleared only on a miss; after a successful jump it
                        // stays set.
                        gotochnoActive = false;
                    }
                    gotochannelnumber.setVisibility(View.INVISIBLE);
                    gotonumber = "";
                }
            }
        };
        System.out.println("OK");


        playerView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Any touch resets the idle counter and cancels a pending stop on idle.
                timeIdle = 0;
                handlerIdleStop.removeCallbacks(runnableIdleStop);

                handlerHideLockIcon.removeCallbacks(hideLockIconRunnable);

                // While touch is locked, touches only flash the lock icon so the screen can be
                // unlocked; no gesture reaches the player.
                if (touchlocked) {
                    lock.setVisibility(View.VISIBLE);
                    handlerHideLockIcon.postDelayed(hideLockIconRunnable, OSD_TIMEOUT);
                } else {

                    if (!idlenow) {
                        int action = MotionEventCompat.getActionMasked(event);

                        switch (action) {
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

                                    // A horizontal swipe of more than 200 px changes the channel.
                                    // A leftward swipe goes to the next channel and a rightward
                                    // swipe to the previous one.
                                    if (mvx < -200) {
                                        gotoNext();
                                    } else if (mvx > 200) {
                                        gotoPrevious();
                                    }

                                    // A tap toggles the on-screen controls
                                    if (mvx < 50 && mvx > -50 && mvy < 50 && mvy > -50) {
                                        hideSystemUi();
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
                                idletouch = false;

                                return true;
                        }
                    } else {
                        IdleMessage.setVisibility(View.INVISIBLE);
                        idlenow = false;
                        // The persisted idle flag is cleared with commit, so it is written before
                        // any replay starts.
                        editor.putBoolean("idleStop", false);
                        editor.commit();

                        // Playback restarts only when idle mode actually stopped the stream, and
                        // the idle check is then rescheduled.
                        if (idlestop) {
                            try {
                                playMediaSource(channelsList.get(currentMediaSource));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            idlestop = false;
                            handlerIdle.postDelayed(runnableIdle, 10000);
                        }
                        // Marks that this touch was consumed by waking; the next ACTION_UP then
                        // clears the flag without acting.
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

                    // Returning false lets touches on the info bar fall through to the views
                    // underneath.
                    return false;
                }
            });
        }

        if (menuSelector != null) {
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
                        // With a zero offset, live playback is restarted only if timeshift was
                        // active; otherwise OK just reshows the info bar.
                        if (timeDifference == 0) {
                            if (timeshiftActive) {
                                playMediaSource(channelsList.get(currentMediaSource));
                                resetTimeshift(channelsList.get(currentMediaSource).isChannelTimeshiftExtended());
                            }
                        } else {
                            // Builds the same catch-up URL as the seek bar handler, except that
                            // chid here is the channel's own id and uid is added. The same
                            // 10-character suffix rule applies.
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
                    seekBar.setProgress(lastProgress - 1);
                }
            });
        }

        if (seek_arrow_left != null) {
            seek_arrow_left.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    seekleft = true;
                    channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                    handlerHideButtons.removeCallbacks(hideButtonsRunnable);
                    handlerSeekLeft.post(seekLeftRunnable);

                    // Returning false lets the normal click also fire after a long press, which
                    // adds one extra step.
                    return false;
                }
            });
        }

        if (seek_arrow_left != null) {
            seek_arrow_left.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Releasing or cancelling the touch stops the repeating seek loop started
                        // by the long press.
                        if (seekleft) seekleft = false;
                    }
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

        if (pip != null) {
            pip.setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public void onClick(View v) {
                    // Picture-in-picture needs API 26. The annotation alone does not guard older
                    // devices at runtime, so the version check stays.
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
                    // The recall channel is read as an int preference, while the last channel
                    // above is stored as a string.
                    gotoChannelNumber(prefs.getInt("recallchannel", 1), true);
                }
            });
        }

        if (castButton != null) {
            castButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        Intent intent = new Intent("android.settings.CAST_SETTINGS");
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Device not supported", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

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

                    // The volume is shown as a percentage of the stream maximum using integer
                    // division. For example, 7 of 15 shows 46%.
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
                    handlerHideMenu.removeCallbacks(hideSelectorsRunnable);
                    handlerHideButtons.removeCallbacks(hideButtonsRunnable);
                    channelInfoHandler.removeCallbacks(hideInfoBarRunnable);

                    // player is used without a null check here, unlike the seek paths.
                    if (player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                        pause_player.setImageDrawable(getDrawable(R.drawable.play));
                    } else {
                        player.setPlayWhenReady(true);
                        pause_player.setImageDrawable(getDrawable(R.drawable.pause));
                        // The auto-hide timers are restarted only on resume; while paused the
                        // controls stay on screen.
                        handlerHideMenu.postDelayed(hideSelectorsRunnable, OSD_TIMEOUT);
                        handlerHideButtons.postDelayed(hideButtonsRunnable, OSD_TIMEOUT);
                        channelInfoHandler.postDelayed(hideInfoBarRunnable, OSD_TIMEOUT);

                    }
                }
            });
        }

        final PlayerActivity activity = this;

        try {

            qualityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (trackSelector != null && trackSelector.getCurrentMappedTrackInfo() != null) {
                        // The last argument selects the renderer index: 0 is used for video
                        // quality and 1 for audio tracks.
                        trackSelectionHelper.showSelectionDialog(activity, getResources().getString(R.string.videoquality), trackSelector.getCurrentMappedTrackInfo(), 0);
                    }
                }
            });

            multiaudioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (trackSelector != null && trackSelector.getCurrentMappedTrackInfo() != null) {
                        trackSelectionHelper.showSelectionDialog(activity, getResources().getString(R.string.audiotrack), trackSelector.getCurrentMappedTrackInfo(), 1);
                    }
                }
            });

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
                    // The dialog views are stored in fields before the fetch so that getChannelEPG
                    // can fill them.
                    getChannelEPG();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
