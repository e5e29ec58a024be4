package com.braralin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.EPG;
import com.braralin.objects.Channel;
import com.braralin.speedtest.Speedtest;
import com.braralin.speedtest.config.SpeedtestConfig;
import com.braralin.speedtest.config.TelemetryConfig;
import com.braralin.speedtest.serverSelector.TestPoint;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity {

    private SimpleExoPlayer player;
    private long playbackPosition = 0;
    private int currentWindow = 0;
    private int currentMediaSource = -1;
    private TrackSelectionHelper trackSelectionHelper;
    private Button qualityButton;
    private Button epgButton;
    private OkHttpDataSourceFactory okHttpDataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private ArrayList<Channel> channelsList;
    private View settings;
    private RelativeLayout settingsAccountManagement;
    private View settingsChannelsManagement;
    private View settingsPlayerSettings;
    private View settingsLockManagement;
    private View settingsInformation;
    private SharedPreferences prefs;
    private String accountStored;
    private String uid;
    private View ch_list;
    private ListView chlist;
    private ListView bqtlist;

    private ImageView watermark;

    private View channelInfo;
    private TextView channelName;
    private TextView currentChannel;
    private ImageView channelIco;
    private TextView channelEPGnow;
    private TextView channelEPGnext;
    private TextView seekTextView;
    private SeekBar seekBar;

    private ImageView adAboveInfoBar;

    Handler channelInfoHandler = new Handler();

    // Hides the menu and channel list selectors.
    Runnable hideSelectorsRunnable = new Runnable() {
        @Override
        public void run() {
            menuSelector.setVisibility(View.INVISIBLE);
            channelslistSelector.setVisibility(View.INVISIBLE);
        }
    };

    private String currentChannelName = "";
    private String currentChannelLogo = "";
    private int currentChannelLCN = 0;
    private int currentChannelNumber = 0;
    private boolean progressBarActive = false;
    private boolean timeshiftActive = false;
    private long timeDifference = 0;
    private int OSD_TIMEOUT;

    private Handler handlerIdle = new Handler();
    private boolean idlenow = false;
    private boolean channelChange;
    private TextView IdleMessage;

    private Handler handlerIdleStop = new Handler();
    private boolean idlestop;

    private static Speedtest st = null;

    private DatagramSocket socket;

    private String lockMenuPassword;

    private boolean sortChannels;


    /**
     * Asks for the numeric settings password before showing the settings screen. A wrong entry
     * shows a toast and clears the field; only a match with lockMenuPassword opens settings.
     */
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
                    // Opening the settings view can bring the system bars back, so they are hidden
                    // again here.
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

    /**
     * Builds and starts a speed test against the one server described by the ServerObject JSON.
     * Setup runs on a worker thread. Every view change is posted to the UI thread, because
     * resultsView may only be touched there.
     */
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

                    // st is static, so a test started by an earlier call, or by another instance
                    // of this activity, may still be running. It is aborted first. Any error from
                    // that abort is ignored so the new test can still start.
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
                    // A malformed ServerObject throws here. The outer catch then shows the
                    // exception message in fail_text and ends the thread without selecting a
                    // server.
                    TestPoint server = new TestPoint(new JSONObject(recievedsserverobject));

                    servers.add(server);
                    // The list always holds exactly one test point, so servers[0] below is the
                    // server parsed above.
                    st.addTestPoints(servers.toArray(new TestPoint[0]));

                } catch (Throwable t) {
                    System.err.println(t);

                    runOnUiThread(() -> {
                        TextView tv = resultsView.findViewById(R.id.fail_text);
                        tv.setText(t.getMessage());
                    });
                    return;
                }


                // The handler reads st when it runs, not when it is registered. If a newer
                // page_init call has replaced st by then, the handler sees the newer test's
                // points.
                st.selectServer(new Speedtest.ServerSelectedHandler() {
                    @Override
                    public void onServerSelected(TestPoint server) {
                        runOnUiThread(() -> {
                            TestPoint[] servers = st.getTestPoints();

                            TextView tv = resultsView.findViewById(R.id.serverName);
                            tv.setText(servers[0].getName());

                            // a ping of -1 means the server could not be reached
                            if (servers[0].getPing() != -1d) {

                                // Only the first server is passed on to page_test.
                                ArrayList<TestPoint> servers_to_show_on_result = new ArrayList<>();
                                servers_to_show_on_result.add(servers[0]);


                                TestPoint firstServer = servers_to_show_on_result.get(0);
                                page_test(firstServer, resultsView);
                            } else {
                                TextView tv2 = resultsView.findViewById(R.id.fail_text);
                                tv2.setText(getString(R.string.servernotrechable));
                            }

                        });
                    }
                });


            }

        };

        initThread.start();

    }

    /**
     * Selects the server, resets every result field and progress bar to zero, then starts the
     * test. Each callback reposts its update to the UI thread.
     */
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
            public void onDownloadUpdate(double dl576InMbpsec, double progress) {
                runOnUiThread(() -> {
                    TextView tv1 = resultsView.findViewById(R.id.dlText);
                    // While progress is still 0 the text shows "..." instead of a speed. progress
                    // is a fraction, so 0.42 sets the bar to 42. This assumes the bar's max is
                    // 100.
                    tv1.setText(progress == 0 ? "..." : format(dl576InMbpsec));
                    ProgressBar pb = resultsView.findViewById(R.id.dlProgress);
                    pb.setProgress((int) (progress * 100));
                });

            }

            @Override
            public void onUploadUpdate(double ulInMbpsec, double progress) {
                runOnUiThread(() -> {

                    TextView tv1 = resultsView.findViewById(R.id.ulText);
                    tv1.setText(progress == 0 ? "..." : format(ulInMbpsec));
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
                    // Same rule as ping, written the other way round: "..." is shown until
                    // progress is no longer 0.
                    tv.setText(progress != 0 ? format(jitterInMillisec) : "...");

                });

            }

            @Override
            public void onIPInfoUpdate(String IPInfo) {
                runOnUiThread(() -> {
                    TextView tv1 = resultsView.findViewById(R.id.ipInfo);
                    tv1.setText(IPInfo);
                });

            }

            @Override
            public void onEnd() {
            }


        });
    }

    /**
     * Starts playback of a channel and places its watermark. If the idleStop preference is set,
     * nothing is played. Instead, both idle timers are cancelled, the player is stopped, and the
     * resume message is shown.
     */
    private void playMediaSource(Channel channel) {


        if (prefs.getBoolean("idleStop", false)) {

            handlerIdleStop.removeCallbacks(runnableIdleStop);
            handlerIdle.removeCallbacks(runnableIdle);
            if (player != null) {
                player.stop();
            }
            // Both flags are set so the idle state is treated as active until the user resumes.
            idlestop = true;
            idlenow = true;
            IdleMessage.setText(getResources().getString(R.string.stoppedinactivity) + '\n' + getResources().getString(R.string.pressaktoresume));
            IdleMessage.setVisibility(View.VISIBLE);
            return;
        }
        MediaSource mediaSource;

        // Only the exact string "HLS" selects the HLS source. Every other stream type goes through
        // the extractor source.
        if (channel.getChannelStreamtype().equals("HLS")) {
            // The account token, channel id and uid are sent as query parameters on the stream
            // URL.
            mediaSource = new HlsMediaSource(Uri.parse(channel.getChannelStream() + "?token=" + accountStored + "&chid=" + channel.getChannelId() + "&uid=" + uid), okHttpDataSourceFactory, null, null);
        } else {

            mediaSource = new ExtractorMediaSource(Uri.parse(channel.getChannelStream() + "?token=" + accountStored + "&chid=" + channel.getChannelId() + "&uid=" + uid),
                    okHttpDataSourceFactory, new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES), null, null);

        }
        if (player != null) {
            // resetPosition is true and resetState is false, so the new channel starts from its
            // default position. If there is no player, the source is built but never used.
            player.prepare(mediaSource, true, false);
        }

        // Marks that a channel switch just happened.
        channelChange = true;


        // Index 0 is the on/off flag ("1" shows the watermark), index 1 is the left offset and
        // index 2 is the top offset.
        String[] waterchannelprops = channel.getChannelWatermark();
        if (waterchannelprops[0].equals("1")) {


            Display display = getWindowManager().getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();

            display.getMetrics(metrics);

            float displayWidth = metrics.widthPixels;
            float displayHeight = metrics.heightPixels;


            // watermark position is given for a 1920x1080 screen
            int watermarkleft = (int) displayWidth * Integer.parseInt(waterchannelprops[1]) / 1920;
            // The cast applies before the multiply, so integer division truncates. For example,
            // width 1280 with left 960 gives 1280*960/1920 = 640 px. Height 720 with top 540 gives
            // 360 px.
            int watermarktop = (int) displayHeight * Integer.parseInt(waterchannelprops[2]) / 1080;

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) watermark.getLayoutParams();
            marginParams.setMargins(watermarkleft, watermarktop, 0, 0);
            watermark.setLayoutParams(marginParams);
            watermark.setVisibility(View.VISIBLE);
        } else {

            watermark.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Saves the position and window index before releasing, so they can be restored later. Nulling
     * the track selector and helper ties their lifetime to the player's.
     */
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




    /**
     * Returns the seek bar to the live end of the buffer. 2160 and 1440 match the seekBar.setMax
     * values used for extended and normal timeshift in showChannelInfo. The value passed in must
     * match the channel's mode, or the bar will not sit at its maximum.
     */
    private void resetTimeshift(boolean extended) {
        timeshiftActive = false;
        progressBarActive = false;
        timeDifference = 0;
        if (extended) {
            seekBar.setProgress(2160);
        } else {
            seekBar.setProgress(1440);
        }
        seekTextView.setText(R.string.live);
    }

    /**
     * Starts a separate logcat process that writes to a timestamped file in the external cache
     * directory. The call returns without waiting for that process.
     */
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
                // If customIP cannot be resolved, the IOException is caught and the broadcast
                // address already chosen is kept.
                receiverAddress = InetAddress.getByName(customIP);
            }


        } catch (IOException e) {
            e.printStackTrace();
        }


        if (receiverAddress != null) {

            // This allows network access on the calling thread, including the main thread. The
            // policy stays in force for that thread after this method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);


                // Uses the platform default charset to turn the message into bytes.
                byte[] messageBytes = message.getBytes();


                DatagramPacket packet = new DatagramPacket(messageBytes, messageBytes.length, receiverAddress, 56789);
                socket.send(packet);
            } catch (IOException ex) {

            }
        }
    }

    /**
     * True if any of the settings submenus is currently visible.
     */
    private boolean settingsMenusVisible() {
        return (settingsAccountManagement.getVisibility() == View.VISIBLE || settingsChannelsManagement.getVisibility() == View.VISIBLE
                || settingsPlayerSettings.getVisibility() == View.VISIBLE  || settingsLockManagement.getVisibility() == View.VISIBLE || settingsInformation.getVisibility() == View.VISIBLE);
    }

    /**
     * Fills and shows the channel info bar, then schedules it to hide after OSD_TIMEOUT ms.
     */
    private void showChannelInfo() {
        if (seekBar.getVisibility() == View.VISIBLE) {
            seekBar.requestFocus();
        } else {
            qualityButton.requestFocus();
        }


        // With sortChannels on, the channel's list position is shown; otherwise its LCN is shown.
        if (sortChannels) {
            currentChannel.setText(String.valueOf(currentChannelNumber));
        } else {
            currentChannel.setText(String.valueOf(currentChannelLCN));
        }

        autoScaleTextViewTextToHeight(channelName, currentChannelName);

        try {

            // currentMediaSource starts at -1, so before any channel is chosen this lookup throws.
            // The catch then leaves the seek bar as it was.
            if (channelsList.get(currentMediaSource).isChannelTimeshift()) {

                seekBar.setVisibility(View.VISIBLE);
                // The bar is reset to live only when not already timeshifting, so an active seek
                // position is kept.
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
                // The EPG queries use epoch seconds. The stored start and end values are also in
                // seconds and are multiplied by 1000 for Date. For example, 1700000000 becomes
                // 1700000000000 ms.
                Long tsLong = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                int ChannelID = channelsList.get(currentMediaSource).getChannelId();
                // These database queries run on the calling thread.
                EPG nowe = AppDatabase.getAppDatabase(PlayerActivity.this).epgDao().findNowByChannel(ChannelID, tsLong);
                EPG nexte = AppDatabase.getAppDatabase(PlayerActivity.this).epgDao().findNextByChannel(ChannelID, tsLong);

                SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Create a DateFormatter object for displaying date in specified format.
                SimpleDateFormat epgFormat = new SimpleDateFormat("HH:mm");

                // If there is no current or next programme, the line is blanked and hidden, so
                // text from the previous channel is never left behind.
                if (nowe != null) {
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

        // An empty logo URL skips loading, so the previous channel's icon stays in channelIco.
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

        channelInfo.setVisibility(View.VISIBLE);
        adAboveInfoBar.setVisibility(View.VISIBLE);
        // Posting adds a new hide callback each time, and earlier ones are not removed here.
        channelInfoHandler.postDelayed(hideInfoBarRunnable, OSD_TIMEOUT);
    }





}
