package com.braralin;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.braralin.objects.Channel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity {
    public static String clientapiURL = "https://iptv-api.example:9080/";
    /**
     * A {@link SimpleExoPlayerView} that displays the media.
     */
    private SimpleExoPlayerView playerView;
    /**
     * A {@link SimpleExoPlayer} that plays the media.
     */
    private SimpleExoPlayer player;

    private ArrayList<Channel> channelsList;
    private ArrayList<Channel> allChannelsList;

    private int currentMediaSource = -1;
    private int totalMediaSources = 0;

    private String[] channels_list_lock;
    private Boolean lockServerChannels;

    /**
     * A {@link SharedPreferences.Editor} that manages settings for this application.
     */
    private SharedPreferences.Editor editor;
    private String accountStored;
    private String lockChannelsPassword;

    public chlistAdapter chlistAdapter;

    private ImageView channelIco;
    private LinearLayout channelslistSelector;
    private TextView chlistLabel;
    private TextView gotochannelnumber;
    private LinearLayout menuSelector;
    private ImageView pause_player;
    private ImageView pip;
    private ImageView recall;
    private ImageView castButton;
    private ImageView lock;
    private ImageView volUp;
    private ImageView volDown;

    private ImageView seek_arrow_left;
    private ImageView seek_arrow_ok;
    private ImageView seek_arrow_right;

    Handler handlerLock = new Handler();
    Runnable lockedChannelRunnable = new Runnable() {
        public void run() {
            gotoLockedChannel(true);

        }
    };

    Handler channelInfoHandler = new Handler();
    Handler handlerHideMenu = new Handler();
    Runnable hideSelectorsRunnable = new Runnable() {
        public void run() {
            menuSelector.setVisibility(View.INVISIBLE);
            channelslistSelector.setVisibility(View.INVISIBLE);
        }
    };
    Handler handlerHideButtons = new Handler();

    private int currentChannelID = 0;
    private String currentChannelName = "";
    private String currentChannelLogo = "";
    private int currentChannelLCN = 0;
    private int currentChannelNumber = 0;

    // resume path
    private boolean resume;

    private String gotonumber = "";
    private boolean gotochnoActive;
    private int OSD_TIMEOUT;

    private Handler NoHandler;
    private Runnable NoRunnable;

    private boolean inPIP;
    private boolean channelChanged;

    private String speedtestJSON;

    private static Runnable fpRandomPosition;
    private static Handler showFpHandler = new Handler();
    private static Handler hideFpHandler = new Handler();
    private static TextView fpTextView;
    private static Context mContext;
    private static Resources res;

    /**
     * Starts an on-screen fingerprint overlay described by jObj. The "type" field picks the text:
     * "accountplain" or "macplain" show the raw value, "accounthashed" or "machashed" show "#"
     * plus its Base64 form, and any other type falls back to the Base64 account form. A missing
     * "type" throws JSONException to the caller.
     */
    public static void showFP(JSONObject jObj,String accountstr,String macstr) throws UnsupportedEncodingException, JSONException {
        // Cancels any earlier cycle first so that repeated calls replace the running overlay
        // instead of stacking several position loops.
        showFpHandler.removeCallbacks(fpRandomPosition);

        String encodedString = "";
        if (jObj.getString("type").equals("accountplain")) {
            fpTextView.setText(accountstr);
        }else {
            if (jObj.getString("type").equals("accounthashed")) {
                // NO_PADDING and NO_WRAP give a single line with no trailing "=" characters, so
                // the overlay is always one line of text.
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

        // Defaults are used for any key missing from jObj: the overlay runs for 30 s, stays
        // visible for 4 s and stays hidden for 1 s in each cycle, in white text on an opaque red
        // background.
        int durationms = 30000;
        int showTimeMs = 4000;
        int hideTimeMs = 1000;
        String fp_color = "#ffffff";
        String fp_backcolor = "#ffff0000";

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

        // A malformed color string makes Color.parseColor throw. The view then keeps its current
        // color and the overlay still runs.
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
                    // The margins are random offsets of 1 to 1100 px from the left and 1 to 650 px
                    // from the top, so each cycle shows the text at a new place.
                    layoutParams.leftMargin = random.nextInt(1100) + 1;
                    layoutParams.topMargin = random.nextInt(650) + 1;
                    fpTextView.setLayoutParams(layoutParams);
                    fpTextView.setVisibility(View.VISIBLE);
                    // Hides the text after showTime. With the defaults it is visible for 4 s of
                    // every 5 s cycle.
                    hideFpHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fpTextView.setVisibility(View.INVISIBLE);
                        }
                    },showTime);
                } catch (Exception e) {
                } finally {
                    // This is in finally so the loop keeps repeating even if placing the view
                    // throws in one cycle.
                    showFpHandler.postDelayed(this, (showTime+hideTime));
                }
            }

        };

        showFpHandler.post(fpRandomPosition); // immediate run
        // Ends the whole overlay after durationms. With the default of 30000 that is about six 5 s
        // cycles.
        showFpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fpTextView.setVisibility(View.INVISIBLE);
                showFpHandler.removeCallbacks(fpRandomPosition);
            }
        },durationms);
    }

    private ImageView imgResult;
    private void showImage(Bitmap bitmap,View speedTestDialog) {
        imgResult = speedTestDialog.findViewById(R.id.qrcodeImage);
        if(bitmap == null) {
            imgResult.setImageResource(android.R.color.transparent);
        }else {
            imgResult.setImageBitmap(bitmap);
        }
    }

    public static void showKeyboard(FragmentActivity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Shows all on-screen controls and restarts both hide timers, so every call gives another
     * OSD_TIMEOUT before they disappear.
     */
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

        try {
            // The seek arrows are shown only for channels that support timeshift.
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

    /**
     * Fetches the speed-test data for the stored account and shows it in a dialog. Any exception
     * during the request shows the "failed to start" dialog instead.
     */
    private void showSpeedTestDialog() {
        AlertDialog speedTestDialog;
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

            BufferedReader in;
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            String inputLine="";
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                // Every line read adds a newline, so the text is empty only when the server sent
                // no lines at all.
                response.append(inputLine+ "\n");
            }
            in.close();

            speedtestJSON = response.toString();
            if(speedtestJSON.equals("")){
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                builder.setTitle(getResources().getString(R.string.failedtostart));
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                return;
            }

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

            Button positiveButton = speedTestDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.requestFocus();
        } catch(Exception e) {
            e.printStackTrace();
            System.out.println("JSON TIMEOUT");
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setTitle(getResources().getString(R.string.failedtostart));
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }
        try {
            // Fills the dialog after show(), because the dialog's views are only reachable through
            // its window once it is displayed.
            page_init(speedTestDialog.getWindow().findViewById(R.id.speedtest_layout),speedtestJSON);
        }catch(Exception e) {
        }
    }

    /**
     * Opens the store app's page for this package and falls back to the web page when no activity
     * handles market: links.
     */
    private void updateApp(){
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.updating)+" ...", Toast.LENGTH_SHORT).show();
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void enterPipMode() {
        if (playerView == null) {
            return;
        }
        PictureInPictureParams.Builder mPictureInPictureParamsBuilder;
        mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
        // The picture-in-picture window uses the current width and height of the player view as
        // its aspect ratio.
        Rational videoAspectRatio = new Rational(playerView.getWidth(), playerView.getHeight());
        mPictureInPictureParamsBuilder.setAspectRatio(videoAspectRatio).build();
        enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
        // Records that picture-in-picture was entered, for use by other code in this activity.
        inPIP  = true;
    }

    /**
     * Rebuilds channelsList from allChannelsList and renumbers every channel 0..n-1, so a
     * channel's number equals its index in the list. It then switches to the channel whose ID
     * matches. If no ID matches, nothing plays.
     */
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
        // Setting this to -1 forces gotoChannelNumber to switch even when the index is unchanged.
        // It also stops the old index from being saved as the recall channel, because that index
        // may point to a different channel after the list is rebuilt.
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

    /**
     * channelnumber is used directly as an index into channelsList. It relies on the numbering
     * from gotoChannelID.
     */
    public void gotoChannelNumber(int channelnumber,boolean instantShowInfoBar){
        try {
            // Cancels a pending typed-digit channel entry so that it cannot fire after this
            // explicit switch.
            if (gotochnoActive) {NoHandler.removeCallbacks(NoRunnable);}
            channelChanged = true;
            gotochnoActive = false;
            gotonumber = "";
            gotochannelnumber.setVisibility(View.INVISIBLE);
            gotochannelnumber.setText("");
            // Does nothing when the channel is already current, unless a resume has to restart
            // playback.
            if(currentMediaSource != channelnumber || resume) {
                if(currentMediaSource != -1){
                    // Saves the previous channel for the recall button before currentMediaSource
                    // is overwritten.
                    editor.putInt("recallchannel", channelsList.get(currentMediaSource).getChannelNumber());
                }
                resume = false;

                currentMediaSource = channelnumber;
                currentChannelID = channelsList.get(currentMediaSource).getChannelId();
                currentChannelLCN = channelsList.get(currentMediaSource).getChannelLcn();
                currentChannelNumber = channelsList.get(currentMediaSource).getChannelNumber();
                currentChannelName = channelsList.get(currentMediaSource).getChannelName();
                currentChannelLogo = channelsList.get(currentMediaSource).getChannelIcon();

                editor.putString("lastchannel", String.valueOf(currentChannelID));
                editor.apply();

                // A channel is locked if its ID is in the local lock list, which holds IDs as
                // strings, or if it is flagged locked by the server and server locks are enabled.
                if(Arrays.asList(channels_list_lock).contains(String.valueOf(channelsList.get(currentMediaSource).getChannelId())) || (lockServerChannels && channelsList.get(currentMediaSource).isChannelLocked())) {
                    gotoLockedChannel(instantShowInfoBar);
                }else{
                    playMediaSource(channelsList.get(currentMediaSource));
                }
                if(instantShowInfoBar) {
                    channelIco.setImageResource(R.drawable.transparent);
                    channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
                    showChannelInfo();
                }
                // Resets timeshift after every real switch, so seeking from the previous channel
                // does not carry over.
                resetTimeshift(channelsList.get(currentMediaSource).isChannelTimeshiftExtended());
            }
        }catch ( Exception e ) {
            Log.d("LOG","failed");
            e.printStackTrace();
        }
    }

    /**
     * Stops playback and asks for the channel password. Only an exact match with
     * lockChannelsPassword plays the current channel. A wrong entry shows a toast and opens a
     * fresh dialog, so the prompt repeats until the password is correct or the dialog is
     * dismissed.
     */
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
                    channelChanged = false;
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongpass), Toast.LENGTH_SHORT).show();
                    passwordInput.setText("");

                    gotoLockedChannel(instantShowInfoBar);
                }
            }
        });

        builder.show();
    }

    /**
     * Works like gotoLockedChannel, but prepares the given MediaSource instead of resolving the
     * current channel.
     */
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

    /**
     * Moves one channel forward and wraps from the last index back to 0.
     */
    public void gotoNext() {
        try {
            // Clears the pending info-bar hide and any delayed password prompt, so quick repeated
            // presses leave at most one prompt pending.
            channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
            handlerLock.removeCallbacks(lockedChannelRunnable);
            channelChanged = true;

            // Stores the channel being left as the recall target.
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
                // The prompt is delayed 500 ms, so zapping through a locked channel does not open
                // a dialog unless the user stops on it.
                handlerLock.postDelayed(lockedChannelRunnable, 500);
            }else {
                playMediaSource(channelsList.get(currentMediaSource));
            }

            resetTimeshift(channelsList.get(currentMediaSource).isChannelTimeshiftExtended());

        } catch (Exception e) {
            Log.d("LOG", "failed : "+e.toString());
        }
    }

    /**
     * Moves one channel back and wraps from index 0 to the last index.
     */
    public void gotoPrevious() {
        try {
            channelInfoHandler.removeCallbacks(hideInfoBarRunnable);
            handlerLock.removeCallbacks(lockedChannelRunnable);
            channelChanged = true;

            editor.putInt("recallchannel", channelsList.get(currentMediaSource).getChannelNumber());

            // Wrapping relies on totalMediaSources matching channelsList.size(), which
            // gotoChannelID sets.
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
}
