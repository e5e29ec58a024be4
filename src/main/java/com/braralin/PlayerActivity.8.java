package com.braralin;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.braralin.localDB.AppDatabase;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Channel;
import com.braralin.objects.SlaveToken;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayerActivity extends AppCompatActivity {
    private static String TAG = "LOGGG";
    public static String clientapiURL = "https://iptv-api.example:9080/";
    private LinearLayout channelslistSelector;
    private TextView channelEPGnow, channelEPGnext;
    private ListView chlist;
    private ArrayList<Channel> channelsList;
    private String[] channels_list_lock;
    private DatagramSocket socket;
    private SharedPreferences.Editor editor;
    static public String prefsName = "BraraLin";
    private String accountStored;
    private RelativeLayout settingsAccountManagement;
    private View ch_list, settingsChannelsManagement;
    private View settingsInformation, settingsLockManagement, settingsPlayerSettings;
    private View channelInfo;
    private HlsMediaSource mediaSourceTemp;
    private String mediaStreamTemp;
    private String slaves, mac, uid;
    private Intent bandwidthService;
    private Handler NoHandler;
    private Runnable NoRunnable;
    private Button epgButton;
    private Button multiaudioButton;
    private SimpleExoPlayer player;
    private SimpleExoPlayerView playerView;
    private TextView seekTextView;
    private ImageView seek_arrow_left, seek_arrow_ok, seek_arrow_right;
    private TextView volLevel;
    private int currentMediaSource = -1;
    Handler channelInfoHandler = new Handler();
    Handler handlerHideChannelInfo = new Handler();
    // hides the menu and channel list selectors
    Runnable hideSelectorsRunnable = new Runnable() {
        @Override
        public void run() {
            menuSelector.setVisibility(View.INVISIBLE);
            channelslistSelector.setVisibility(View.INVISIBLE);
        }
    };
    private int currentChannelID = 0;
    private boolean progressBarActive = false;
    private boolean timeshiftActive = false;
    private long timeDifference = 0L;
    private Boolean lockServerChannels;
    private boolean resume;
    private boolean channelChanged;
    private boolean gettingmasterauth;

    public static boolean isVisible = false;
    private int OSD_TIMEOUT;
    private ImageView adAboveInfoBar;

    @Override
    public void onDestroy() {
        stopService(bandwidthService);
        AppDatabase.destroyInstance();
        releasePlayer();
        logoutApp();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {

        timeIdle = 0; //reset idle time

        handlerIdleStop.removeCallbacks(runnableIdleStop);

        handlerPause.removeCallbacks(runnablePause);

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
            if (keyCode >= 7 && keyCode <= 16) {
                if ((cnt_menu.getVisibility() == View.INVISIBLE) && (ch_list.getVisibility() == View.INVISIBLE)) {
                    NoHandler.removeCallbacks(NoRunnable);
                    handlerHideChannelInfo.post(hideChannelInfoRunnable);
                    gotonumber = gotonumber + (keyCode - 7);
                    if (gotonumber.length() > 3) {
                        gotonumber = gotonumber.substring(1, 4);
                    }
                    gotochannelnumber.setText(gotonumber);
                    gotochnoActive = true;
                    gotochannelnumber.setVisibility(View.VISIBLE);
                    NoHandler.postDelayed(NoRunnable, 2000);
                }
            } else if (keyCode == 3) { //Home key
                return true;
            } else if (keyCode == 4) { //Back key
                System.out.println("Back Pressed");
                channelInfoHandler.removeCallbacks(hideInfoBarRunnable); //stop time for hiding top bar if it was activated
                handlerHideChannelInfo.removeCallbacks(hideChannelInfoRunnable);

                hideSystemUi();

                if ((settingsAccountManagement.getVisibility() == View.VISIBLE) || (settingsPlayerSettings.getVisibility() == View.VISIBLE) || (settingsChannelsManagement.getVisibility() == View.VISIBLE) || (settingsLockManagement.getVisibility() == View.VISIBLE) || (settingsInformation.getVisibility() == View.VISIBLE)) {
                    //if settings are open close and open settings menu
                    hideSettingsMenu();
                    settings.setVisibility(View.VISIBLE);
                    settingsMenu.requestFocus();
                } else {

                    if ((channelInfo.getVisibility() == View.VISIBLE) || (menuSelector.getVisibility() == View.VISIBLE) || (channelslistSelector.getVisibility() == View.VISIBLE) || (cnt_menu.getVisibility() == View.VISIBLE) || (ch_list.getVisibility() == View.VISIBLE)) {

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

            } else if (keyCode == 19) { //UP
                if ((ch_list.getVisibility() == View.INVISIBLE) && (cnt_menu.getVisibility() == View.INVISIBLE)) {
                    gotoNext();
                    return true;
                } else if ((ch_list.getVisibility() == View.VISIBLE) && (chlist.getSelectedItemPosition() == 0) && ch_list.hasFocus()) {
                    //if at top of channels move to bottom
                    chlist.setSelection(channelsList.size() - 1);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == 20) { //DOWN
                if ((ch_list.getVisibility() == View.INVISIBLE) && (cnt_menu.getVisibility() == View.INVISIBLE)) {
                    gotoPrevious();
                    return true;
                } else if ((ch_list.getVisibility() == View.VISIBLE) && (chlist.getSelectedItemPosition() == channelsList.size() - 1) && (ch_list.hasFocus())) {
                    //if at bootom of channels move to top
                    chlist.setSelection(0);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == 22) { //RIGHT
                if ((ch_list.getVisibility() == View.VISIBLE) && (chlist.hasFocus())) {
                    if (chlist.getSelectedItemPosition() > channelsList.size() - 11) {
                        chlist.setSelection(channelsList.size() - 1);
                    } else {
                        chlist.setSelection(chlist.getSelectedItemPosition() + 10);
                    }
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == 23) {
                event.startTracking();
                return true;
            } else if (keyCode == 87) { //NEXT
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
            } else if (keyCode == 88) { //PREVIOUS
                if (ch_list.getVisibility() == View.VISIBLE) {
                    //if channels list is open move to previous 10 channels
                    if (chlist.getSelectedItemPosition() < 10) {
                        chlist.setSelection(0);
                    } else {
                        chlist.setSelection(chlist.getSelectedItemPosition() - 10);
                    }
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == 56) { //toggle pause
                if (player.getPlayWhenReady() == true) {
                    player.setPlayWhenReady(false);
                    displayPause(true);
                } else {
                    player.setPlayWhenReady(true);
                    displayPause(false);
                }
                return true;
            } else if (keyCode == 173 || keyCode == 82) { //MENU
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
            } else if (keyCode == 67) { // DEL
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

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (((event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0) && keyCode == 23) {

                if (cnt_menu.getVisibility() == View.INVISIBLE) {
                    if (gotochnoActive) {
                        NoHandler.removeCallbacks(NoRunnable);
                        NoHandler.post(NoRunnable);
                        return true;
                    } else {
                        if (channelInfo.getVisibility() == View.INVISIBLE) {
                            //if info bar is hidden
                            if (ch_list.getVisibility() != View.VISIBLE) {
                                //if channels list is not open show it
                                //find channel position in channels and set selection
                                for (Channel channel : channelsList) {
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

    private boolean idlestop;
    private TextView gotochannelnumber;
    private View cnt_menu;
    private ListView menu;
    private Button qualityButton;
    private SeekBar seekBar;
    private TextView IdleMessage;
    private int timeIdle = 0;
    private Handler handlerIdle = new Handler();
    private Handler handlerPause = new Handler(Looper.getMainLooper());
    private boolean idlenow = false;
    private Handler handlerIdleStop = new Handler();
    private boolean doubleBackToExitPressedOnce;
    private LinearLayout menuSelector;
    private ImageView pause_player, pip, recall, castButton, lock, volUp, volDown;
    private boolean pipwindow;
    private boolean multiwindow;
    private boolean inPIP;
    private String gotonumber = "";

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
        multiwindow = isInMultiWindowMode;
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if ("android.intent.action.MAIN".equals(intent.getAction())) {
            getWindow().closeAllPanels();
        }
    }

    @Override
    public void onPause() {
        try {
            stopService(bandwidthService);
            handlerIdle.removeCallbacks(runnableIdle);

            if ((!inPIP) && (!pipwindow) && (!multiwindow)) {
                player.setPlayWhenReady(false);
            }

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

    @Override
    public void onResume() {
        try {
            timeIdle = 0;

            handlerIdle.postDelayed(runnableIdle, 10000);

            if (player != null) {
                player.setPlayWhenReady(true);
                int channelNumber;
                channelNumber = channelsList.get(currentMediaSource).getChannelNumber();
                gotoChannelNumber(channelNumber, true);
            } else {
                initializePlayer();
                resume = true;

                if (channelsList.size() != 0) {
                    int channelNumber;
                    channelNumber = channelsList.get(currentMediaSource).getChannelNumber();
                    gotoChannelNumber(channelNumber, true);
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
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        super.onStop();
    }

    public void startCatchUP() {
        Intent playerIntent = new Intent(this, CatchUpActivity.class);
        startActivity(playerIntent);
    }

    public void startMosaic() {
        Intent playerIntent = new Intent(this, MosaicActivity.class);
        startActivity(playerIntent);
    }

    public void startVOD() {
        Intent playerIntent = new Intent(this, MainActivity.class);
        startActivity(playerIntent);
    }

    // Listens for broadcast messages from other devices on the local network
    class ReceiveTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            while (true) {
                try {
                    String slaveMasterMessage;

                    if (socket == null) {
                        try {
                            socket = new DatagramSocket(null);
                            socket.setReuseAddress(true);
                            socket.setBroadcast(true);
                            socket.bind(new InetSocketAddress(56789));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    byte[] buf = new byte[15000];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    while (true) {
                        // Block until a packet is received
                        socket.receive(packet);

                        // Convert the contents to a string
                        slaveMasterMessage = new String(packet.getData()).trim();
                        final String slaveMasterAddr = packet.getAddress().getHostAddress();

                        if (!getAddress().equals(slaveMasterAddr)) {
                            if (slaveMasterMessage.substring(0, 128).equals(hash512(prefsName))) {
                                final String encoded = slaveMasterMessage.substring(129, 257);
                                String whatSlave = slaveMasterMessage.substring(128, 129);
                                final String action = slaveMasterMessage.substring(257);

                                if (encoded.equals(hash512(accountStored))) {

                                    if (action.equals("P")) {
                                        PausePlayer();
                                    }

                                    if (slaves.equals("M") && (whatSlave.equals("S") && action.equals("A") && !gettingmasterauth)) {
                                        gettingmasterauth = true;

                                        ApiInterface apiInterface = ApiService.getClient(accountStored, clientapiURL, uid, mac).create(ApiInterface.class);

                                        apiInterface.GetMasterAuth().enqueue(new Callback<SlaveToken>() {
                                            @Override
                                            public void onResponse(Call<SlaveToken> call, Response<SlaveToken> response) {
                                                String tokenReceived = response.body().getToken();
                                                gettingmasterauth = false;
                                                sendMessage(hash512(prefsName) + "M" + response.body().getToken() + "A", slaveMasterAddr);
                                            }

                                            @Override
                                            public void onFailure(Call<SlaveToken> call, Throwable t) {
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
                    e.printStackTrace();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    private ListView settingsMenu;
    private View settings;
    private boolean gotochnoActive;
}
