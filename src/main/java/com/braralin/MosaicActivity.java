/*
 * Lets the user pick one channel for each of eight mosaic tiles and then starts
 * MosaicPlayerActivity with their streams. onCreate reads the account hash and device id from
 * shared preferences and starts a background fetch of the channel list. When the JSON array
 * arrives, initCatchUpChannelsList builds per-channel tables on the main thread, creates the
 * single-choice dialog and restores the last saved selection. Each tile button records its tile
 * index and opens that dialog, whose click calls setChannel. The floating button turns
 * selectedChannels into stream strings, saves the selection as JSON and launches the player.
 */
package com.braralin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.gson.Gson;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.player.MosaicPlayerActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES;

public class MosaicActivity extends AppCompatActivity {

    /**
     * Raw channel list from the server, written on the fetch thread and read by
     * initCatchUpChannelsList, which is posted only after the write.
     */
    JSONArray channelsArray;
    private JSONObject json;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Title views of the tiles, indexed 0 to 7 like selectedTile and selectedChannels; onCreate
     * fills them before any setChannel call can run.
     */
    private TextView[] channelText = {null, null, null, null, null, null, null, null};
    /**
     * Stream strings sent to the player, one per tile, where "-1" marks a tile with no channel.
     */
    private String stream1 = "-1", stream2 = "-1", stream3 = "-1", stream4 = "-1", stream5 = "-1", stream6 = "-1", stream7 = "-1", stream8 = "-1";
    private AlertDialog channelsListDialog;
    private Button channel1Button,channel2Button,channel3Button,channel4Button,channel5Button,channel6Button,channel7Button,channel8Button;

    /**
     * List position shown in each tile, 1-based as in ChannelsList, with -1 for an empty tile; a
     * restored selection replaces the whole array.
     */
    private int selectedChannels[] = {-1,-1, -1, -1, -1, -1, -1, -1};

    String accountStored;
    private String uid;

    String logTag = "MOSAIC";


    /**
     * Tile whose button opened the dialog most recently; the dialog's click handler writes the
     * chosen channel into this tile.
     */
    private int selectedTile=0;

    /**
     * Dialog labels, where index 0 is the none entry and index i holds the label for array element
     * i-1.
     */
    private String ChannelsList[];

    /**
     * List position to channel ID; ChannelsNumbersFromIDs holds the reverse mapping from ID to
     * position.
     */
    private int ChannelsIDsFromNumbers[];
    private SparseIntArray ChannelsNumbersFromIDs;


    /**
     * Indexed by list position and sized 5000, so positions 1 to 4999 fit; a longer list throws
     * ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
     */
    private MediaSource mediaSources[];
    private String channelsStreams[];

    private Button fab;


    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
    }

    private View mContentView;

    /**
     * Builds the dialog without showing it; item 0 starts checked, and picking item i stores list
     * position i in the tile named by selectedTile and closes the dialog.
     */
    private void initCatchUpChannelsDialog(String simpleChoiceItems[]) {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.splashScreenDialogTheme);
        mBuilder.setTitle(getResources().getString(R.string.selectchannel));
        mBuilder.setSingleChoiceItems(simpleChoiceItems, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setChannel(selectedTile, i);
                channelsListDialog.dismiss();
                hideSystemUi();
            }
        });

        // A null listener makes cancel just close the dialog and leave the tile as it was.
        mBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);
        channelsListDialog = mBuilder.create();
    }

    /**
     * Must run on the main thread after channelsArray is set, because setChannel touches views.
     * Position 0 is reserved for the none entry, so a list of 3 channels gives ChannelsList a
     * length of 4 and fills positions 1 to 3.
     */
    final void initCatchUpChannelsList() {
        mediaSources = new MediaSource[5000];
        channelsStreams = new String[5000];

        ChannelsList = new String[channelsArray.length() + 1];

        ChannelsIDsFromNumbers = new int[5000];
        ChannelsNumbersFromIDs = new SparseIntArray();
        int i;
        ChannelsList[0] = "-- None --";

        // When a field is missing or has the wrong type, the rest of that element is skipped:
        // values written before the failing read remain, and later ones stay null or 0.
        for (i = 1; i <= channelsArray.length(); i++) {
            try {
                json = channelsArray.getJSONObject(i - 1);
                ChannelsIDsFromNumbers[i] = json.getInt("ID");
                ChannelsNumbersFromIDs.put(json.getInt("ID"), i);
                // For example, LCN 101 and name News give the label "101     News", with five
                // spaces between them.
                ChannelsList[i] = json.getInt("LCN") + "     " + json.getString("Name");

                // Type "HLS" selects an HLS source; any other value is read as a plain extractor
                // stream with TS non-IDR keyframes allowed. Both URLs get token, chid and uid
                // query parameters appended, and uid also serves as the HTTP user agent.
                if (json.get("Type").equals("HLS")) {
                    mediaSources[i] = new HlsMediaSource(Uri.parse(json.get("Stream").toString() + "?token=" + accountStored + "&chid=" + json.get("ID") + "&uid=" + uid), new DefaultHttpDataSourceFactory(uid), null, null);

                } else {
                    mediaSources[i] = new ExtractorMediaSource(Uri.parse(json.get("Stream").toString() + "?token=" + accountStored + "&chid=" + json.get("ID") + "&uid=" + uid), new DefaultHttpDataSourceFactory(uid), new DefaultExtractorsFactory().setTsExtractorFlags(FLAG_ALLOW_NON_IDR_KEYFRAMES), null, null);
                }

                // Keeps the Stream value minus its last 10 characters, so a 40-character value
                // keeps its first 30; a value shorter than 10 throws
                // StringIndexOutOfBoundsException, which the catch does not handle.
                channelsStreams[i] = json.get("Stream").toString().substring(0, (json.get("Stream").toString().length() - 10));
            } catch (JSONException e) {
                e.printStackTrace();
                System.err.println("JSON Error");
            }
        }


        // Building the dialog after the loop ensures it lists every label gathered above.
        initCatchUpChannelsDialog(ChannelsList);
        // Restoring goes through setChannel, so tile titles and selectedChannels stay in step; for
        // example, a saved [2,-1,-1,-1,-1,-1,-1,-1] shows label 2 in tile 0 and leaves the rest
        // empty.
        String saved = prefs.getString("mosaic_last_selected_channels", null);
        if (saved != null)
        {
            // A saved array of fewer than 8 entries throws in the loop below. A saved number past
            // a list that has become shorter clears its tile.
            selectedChannels = new Gson().fromJson(saved, int[].class);
            for (int j=0; j<8;j++) {
                int num = selectedChannels[j];
                if (num != -1)
                    setChannel(j, num < ChannelsList.length ? num : 0);
            }
        }
    }

    /**
     * Shows the label for list position num in the tile and records the choice. Position 0, the
     * none entry, is stored as -1 so the floating button skips that tile. num must be below
     * ChannelsList.length.
     */
    private void setChannel(int tile, int num)
    {
        channelText[tile].setText(ChannelsList[num]);
        if (num == 0)
            num = -1;
        selectedChannels[tile]=num;

    }

    /**
     * Must be called on a thread with a Looper, because new Handler() binds to the calling thread;
     * onCreate and the retry button both call it on the main thread. Success posts
     * initCatchUpChannelsList, and any exception, including timeouts and JSON errors, posts a
     * retry-or-back dialog.
     */
    public void getCatchUpChannelsArray(final String baseUrl) {

        AlertDialog.Builder catchupAlertDialog = new AlertDialog.Builder(this, R.style.catchupDialogTheme);

        final Handler handler = new Handler();

        // The request runs on its own thread; the list and the dialogs are built through the
        // handler, on the main thread that built it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The account hash is sent as the ac parameter and is "0" when none was
                    // stored.
                    URL url = new URL(baseUrl + "?ac=" + accountStored);
                    HttpURLConnection client = (HttpURLConnection) url.openConnection();
                    client.setRequestMethod("GET");

                    // Waits up to 15 seconds to connect and 10 seconds for each read before
                    // throwing, which leads to the failure dialog.
                    client.setReadTimeout(10000);
                    client.setConnectTimeout(15000);
                    client.setDoOutput(true);
                    client.connect();

                    String line;
                    StringBuilder builder = new StringBuilder();

                    // The reader and the connection are closed whether or not reading fails; an
                    // HTTP error status makes getInputStream throw, which also leads to the
                    // failure dialog.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()))) {
                        while ((line = reader.readLine()) != null) {
                            builder.append(line + "\n");
                        }
                    } finally {
                        client.disconnect();
                    }

                    // The body must be a top-level JSON array; an object or an empty body throws
                    // JSONException and takes the failure path.
                    channelsArray = new JSONArray(builder.toString());

                    // The dialog and the restored selection are built only after the list arrives.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initCatchUpChannelsList();
                        }
                    });
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("JSON TIMEOUT");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Back may have closed the screen while the request was under way.
                            if (isFinishing()) return;
                            // Being not cancellable, the dialog cannot be closed by back or by a
                            // tap outside it, so the user has to choose retry or back.
                            catchupAlertDialog.setCancelable(false);
                            catchupAlertDialog.setTitle(getResources().getString(R.string.notconnected));
                            catchupAlertDialog.setMessage(getResources().getString(R.string.failedtoconnectserver) + "\n" + getResources().getString(R.string.contactsupport));
                            catchupAlertDialog.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Retry starts a fresh request to the same URL, with a new
                                    // handler on the main thread and a new background thread.
                                    getCatchUpChannelsArray(baseUrl);
                                }
                            });
                            catchupAlertDialog.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            final AlertDialog alert = catchupAlertDialog.create();
                            alert.show();
                        }
                    });
                }
            }
        }).start();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mosaic);

        AppDatabase db = AppDatabase.getAppDatabase(this);
        DatabaseInitializer.updateCatchUpMenuADs(db, this);

        // The preferences file is the one named by PlayerActivity.prefsName. A missing dev_uid
        // leaves uid null, which string concatenation writes as "null" in the stream URLs.
        prefs = getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE);
        editor = prefs.edit();
        accountStored = prefs.getString("account_hash", "0");
        uid = prefs.getString("dev_uid", null);

        // Indices 0 to 7 here match the selectedTile values that the eight buttons below set.
        channelText[0] = findViewById(R.id.channel1Title);
        channelText[1] = findViewById(R.id.channel2Title);
        channelText[2] = findViewById(R.id.channel3Title);
        channelText[3] = findViewById(R.id.channel4Title);
        channelText[4] = findViewById(R.id.channel5Title);
        channelText[5] = findViewById(R.id.channel6Title);
        channelText[6] = findViewById(R.id.channel7Title);
        channelText[7] = findViewById(R.id.channel8Title);

        // The fetch is started before the buttons are wired. Its list is applied only after
        // onCreate returns, because that work is posted to the handler.
        getCatchUpChannelsArray(PlayerActivity.clientapiURL + "getmosaicchannels.php");

        // Each tile button sets selectedTile before showing the dialog, so that the dialog's click
        // handler knows which tile to change; a tap before the list arrives does nothing.
        channel1Button = findViewById(R.id.channel1Button);
        channel1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTile=0;
                // The dialog is built once the channel list has arrived.
                if (channelsListDialog != null) channelsListDialog.show();
                hideSystemUi();
            }
        });

        channel2Button = findViewById(R.id.channel2Button);
        channel2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTile=1;
                if (channelsListDialog != null) channelsListDialog.show();
                hideSystemUi();
            }
        });
        channel3Button = findViewById(R.id.channel3Button);
        channel3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTile=2;
                if (channelsListDialog != null) channelsListDialog.show();
                hideSystemUi();
            }
        });

        channel4Button = findViewById(R.id.channel4Button);
        channel4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTile=3;
                if (channelsListDialog != null) channelsListDialog.show();
                hideSystemUi();
            }
        });
        channel5Button = findViewById(R.id.channel5Button);
        channel5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTile=4;
                if (channelsListDialog != null) channelsListDialog.show();
                hideSystemUi();
            }
        });

        channel6Button = findViewById(R.id.channel6Button);
        channel6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTile=5;
                if (channelsListDialog != null) channelsListDialog.show();
                hideSystemUi();
            }
        });
        channel7Button = findViewById(R.id.channel7Button);
        channel7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTile=6;
                if (channelsListDialog != null) channelsListDialog.show();
                hideSystemUi();
            }
        });

        channel8Button = findViewById(R.id.channel8Button);
        channel8Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTile=7;
                if (channelsListDialog != null) channelsListDialog.show();
                hideSystemUi();
            }
        });


        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the channel list has arrived there is no selection to start or save.
                if (channelsStreams == null) return;
                // An empty tile sends "-1", also one cleared after an earlier launch.
                stream1 = stream2 = stream3 = stream4 = stream5 = stream6 = stream7 = stream8 = "-1";
                // A tile's position indexes channelsStreams directly. For example,
                // selectedChannels [2,-1,-1,-1,-1,-1,-1,-1] sends channelsStreams[2] as stream1
                // and "-1" for the other seven; an element that failed to parse before its stream
                // was read sends null.
                if (selectedChannels[0] != -1)
                    stream1 = channelsStreams[selectedChannels[0]];
                if (selectedChannels[1] != -1)
                    stream2 = channelsStreams[selectedChannels[1]];
                if (selectedChannels[2] != -1)
                    stream3 = channelsStreams[selectedChannels[2]];
                if (selectedChannels[3] != -1)
                    stream4 = channelsStreams[selectedChannels[3]];
                if (selectedChannels[4] != -1)
                    stream5 = channelsStreams[selectedChannels[4]];
                if (selectedChannels[5] != -1)
                    stream6 = channelsStreams[selectedChannels[5]];
                if (selectedChannels[6] != -1)
                    stream7 = channelsStreams[selectedChannels[6]];
                if (selectedChannels[7] != -1)
                    stream8 = channelsStreams[selectedChannels[7]];

                // The whole array, -1 entries included, is saved as JSON such as
                // [2,-1,-1,-1,-1,-1,-1,-1], which initCatchUpChannelsList reads back the next time
                // the screen opens.
                String selectedJson = new Gson().toJson(selectedChannels);
                Log.e("MA", selectedJson);

                editor.putString("mosaic_last_selected_channels", selectedJson);
                editor.apply();

                // Extras stream1 to stream8 carry tiles 0 to 7 in order, and the player is started
                // with request code 1.
                startActivityForResult(new Intent(MosaicActivity.this, MosaicPlayerActivity.class)
                        .putExtra("stream1", stream1).putExtra("stream2", stream2).putExtra("stream3", stream3)
                        .putExtra("stream4", stream4).putExtra("stream5", stream5).putExtra("stream6", stream6)
                        .putExtra("stream7", stream7).putExtra("stream8", stream8)
                        , 1);
            }
        });


        // Focused views get a white fill with a black outline, and unfocused views a dark grey
        // fill with a matching outline. The listener only swaps these on a focus change, so each
        // view keeps its layout background until its focus first changes.
        GradientDrawable focusDrawable = new GradientDrawable();
        focusDrawable.setColor(Color.WHITE);
        focusDrawable.setCornerRadius(5);
        focusDrawable.setStroke(1, Color.BLACK);

        GradientDrawable unfocusDrawable = new GradientDrawable();
        unfocusDrawable.setColor(0xFF191919);
        unfocusDrawable.setCornerRadius(5);
        unfocusDrawable.setStroke(1, 0xFF191919);


        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // The back button, the floating button and all eight tile buttons share this one listener,
        // so they all get the same pair of drawables.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused)
                    view.setBackground(focusDrawable);
                else {
                    view.setBackground(unfocusDrawable);
                }
            }
        };

        backButton.setOnFocusChangeListener(focusChangeListener);
        fab.setOnFocusChangeListener(focusChangeListener);

        channel1Button.setOnFocusChangeListener(focusChangeListener);
        channel2Button.setOnFocusChangeListener(focusChangeListener);
        channel3Button.setOnFocusChangeListener(focusChangeListener);
        channel4Button.setOnFocusChangeListener(focusChangeListener);
        channel5Button.setOnFocusChangeListener(focusChangeListener);
        channel6Button.setOnFocusChangeListener(focusChangeListener);
        channel7Button.setOnFocusChangeListener(focusChangeListener);
        channel8Button.setOnFocusChangeListener(focusChangeListener);
    }



    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
    }




}
