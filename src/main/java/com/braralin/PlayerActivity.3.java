package com.braralin;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Bouquet;
import com.braralin.objects.Channel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A fullscreen activity to play audio or video streams.
 */
@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions", "ResultOfMethodCallIgnored"})
public class PlayerActivity extends AppCompatActivity {

    public static String clientapiURL = "https://tvservice.example:9080/";
    public static String purchaseWebPageUri = "https://store.example?shop";

    private SharedPreferences.Editor editor;
    private SimpleExoPlayerView playerView;
    private ProgressBar loadingView;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private TrackSelectionHelper trackSelectionHelper;
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private OkHttpDataSourceFactory okHttpDataSourceFactory;
    private long playbackPosition = 0;
    private int currentWindow = 0;
    private String accountStored;
    private int currentMediaSource = -1; //position
    private int totalMediaSources = 0; //size
    Handler handler = new Handler();
    private SharedPreferences prefs;
    private ArrayList<Channel> allChannelsList;
    private ArrayList<Bouquet> bouquetsList;
    private ArrayList<Channel> channelsList;
    private int userDefaultMaxResolution;
    private String uid;
    private String mac;
    private StringBuilder sb;
    private boolean timeshiftActive = false;
    private int userIdleTime = 60;
    private int userIdleTimeFactor = 2;
    private TextView chlistLabel;
    private String hours;
    private String minutes;
    private EditText chlistSearch;
    private ListView chlist;
    private ListView bqtlist;
    public chlistAdapter chlistAdapter;
    public bqtlistAdapter bqtlistAdapter;
    private boolean channelChange;
    private int selectedTrack;

    /**
     * Get bouquets and construct channels list.
     */
    private void initBouquetsList() {
        /* Construct Channels list */
        ApiInterface apiInterface;
        apiInterface = ApiService.getClient(accountStored, clientapiURL).create(ApiInterface.class);
        bouquetsList = new ArrayList<>();
        Call<List<Bouquet>> call3 = apiInterface.GetBouquets();
        call3.enqueue(new Callback<List<Bouquet>>() {
            @Override
            public void onResponse(Call<List<Bouquet>> call, final Response<List<Bouquet>> response) {
                // 0) All, -2) Search, -1) Favorites
                bouquetsList.add(new Bouquet(0, getResources().getString(R.string.allchannels), -100));
                bouquetsList.add(new Bouquet(-2, getResources().getString(R.string.search), -101));
                bouquetsList.add(new Bouquet(-1, getResources().getString(R.string.favoritechannels), -99));
                // bouquetsList is refilled on every successful response without being cleared, so
                // a second call would repeat these rows.
                bouquetsList.addAll(response.body());

                bqtlistAdapter = new bqtlistAdapter(getApplicationContext(), bouquetsList);
                bqtlist.setAdapter(bqtlistAdapter);
                bqtlist.setSelection(0);
                bqtlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    boolean showChannels = true;
                    @Override
                    public void onItemClick(AdapterView<?> av, View arg1, final int position, long id3) {
                        int listPositionSelection = position;
                        showChannels = true;
                        // Row 1 is the Search entry, because onResponse adds All, Search and
                        // Favorites in that order; any other row hides the search box and clears
                        // its text.
                        if (listPositionSelection != 1) {
                            chlistSearch.setVisibility(View.GONE);
                            chlistSearch.setText("");
                        }
                        channelsList.clear();
                        // Row 0 lists every channel, renumbering them 0..n-1 so channel numbers
                        // match their position in channelsList.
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
                            // Search shows no list and starts no channel here; channelsList stays
                            // empty until a search fills it.
                            showChannels = false;
                        } else if (listPositionSelection == 2) {
                            int number = 0;
                            for (Channel ch : allChannelsList) {
                                // favorite_channels_list holds channel ids as strings, so each id
                                // is compared as String.valueOf(getChannelId()). It is only set by
                                // initFavoriteChannelsListDialog, so this row expects that method
                                // to have run first.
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
                                    // Bouquet rows start at index 3 in bouquetsList, and a channel
                                    // is matched by comparing its bouquet name with the bouquet's
                                    // name. An exception such as a null bouquet name is printed
                                    // and leaves the channels gathered so far in the list.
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
                        // currentMediaSource is reset to -1 so gotoChannelNumber(0, false) treats
                        // the first channel as a new selection, not the one already playing.
                        currentMediaSource = -1;
                        if (showChannels) {
                            chlistAdapter.notifyDataSetChanged();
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

    private void initMasterSlaveAuthTask() {
    }

    /**
     * Initialize Default Quality Dialog.
     */
    AlertDialog defaultQualityDialog;
    private void initDefaultQualityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(getResources().getString(R.string.choosequality));
        int item = 0;
        String[] values = new String[]{getResources().getString(R.string.mobile) + " (~480p)",
                getResources().getString(R.string.SD) + " (~576p)",
                getResources().getString(R.string.HD) + " (~720p)",
                getResources().getString(R.string.FULLHD) + " (~1080p)"};
        // The stored userDefaultMaxResolution is a height cap in pixels: 500, 600, 900 or 3000.
        // Any other value leaves item at 0, so the first (Mobile) entry is shown as checked.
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
                // Each entry maps to a cap slightly above its nominal height, so a strict
                // height-below-cap test still accepts that height; for example, 576p passes a cap
                // of 600. The value is persisted under "userDefaultRes".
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
                // The dialog is closed after one second, so the new choice stays visible briefly
                // before it disappears.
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
        // The logout call sends uid and mac in addition to the account, unlike the bouquet
        // request. Its response is ignored.
        ApiInterface apiInterface = ApiService.getClient(accountStored, clientapiURL, uid, mac).create(ApiInterface.class);
        Call<Integer> call3 = apiInterface.logout();
        call3.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, final Response<Integer> response) {
            }
            @Override
            public void onFailure(Call<Integer> call, Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    private void openAndroidSettings() {
        startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
    }

    private void openPurchaseWebPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(purchaseWebPageUri)));
    }

    private AlertDialog LockChannelsListDialog;
    private String[] channels_list_lock;

    /**
     * Initialize Idle Time Dialog.
     */
    AlertDialog idleListDialog;
    private void initIdleListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(getResources().getString(R.string.choosetime));
        String[] values = new String[]{"15 " + getResources().getString(R.string.minutes),
                "30 " + getResources().getString(R.string.minutes),
                "1 " + getResources().getString(R.string.hour),
                "2 " + getResources().getString(R.string.hours),
                "3 " + getResources().getString(R.string.hours)};
        // userIdleTimeFactor is the index of the checked entry and is persisted under
        // "user_idle_time"; the default of 2 is the one-hour entry.
        builder.setSingleChoiceItems(values, userIdleTimeFactor, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int item) {
                userIdleTimeFactor = item;
                editor.putInt("user_idle_time", userIdleTimeFactor);
                editor.apply();
                // The idle time is in seconds. Entry 2 (one hour) falls through to the default,
                // giving 3600; entry 3 gives 7200 and entry 4 gives 10800.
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
    private void initLockChannelsListDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setTitle(getResources().getString(R.string.choosechannels));
            // Locked channels are stored as comma-separated channel ids. An empty preference
            // splits into a single empty string, which matches no id.
            channels_list_lock = prefs.getString("channels_list_lock", "").split(",");
            StringBuilder labels = new StringBuilder();
            for (Channel s : allChannelsList) {
                labels.append(s.getChannelLcn() + "\t" + s.getChannelName()).append(",");
            }
            // Labels are joined with commas and split again. A comma inside a channel name would
            // therefore split one label into two, and the labels would no longer line up with
            // checked[] and allChannelsList.
            String[] list = labels.toString().split(",");
            boolean[] checked = new boolean[allChannelsList.size()];
            for (int i = 0; i < allChannelsList.size(); i++) {
                checked[i] = Arrays.asList(channels_list_lock).contains(String.valueOf(allChannelsList.get(i).getChannelId()));
            }
            builder.setMultiChoiceItems(list, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    sb = new StringBuilder();
                    // setMultiChoiceItems updates the checked array in place when the user taps an
                    // entry, so rebuilding from it after every click writes the full current
                    // selection, not just the tapped entry.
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
            builder.setNegativeButton(getResources().getString(R.string.back), null);
            LockChannelsListDialog = builder.create();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AlertDialog FavoriteChannelsListDialog;
    private String[] favorite_channels_list;
    private void initFavoriteChannelsListDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setTitle(getResources().getString(R.string.choosefavoritechannels));
            // Favourites use the same comma-separated id format as the locked-channels list.
            // Building this dialog also loads favorite_channels_list, which the Favorites bouquet
            // row reads.
            favorite_channels_list = prefs.getString("favorite_channels_list", "").split(",");
            StringBuilder labels = new StringBuilder();
            for (Channel s : allChannelsList) {
                labels.append(s.getChannelLcn() + "\t" + s.getChannelName()).append(",");
            }
            String[] list = labels.toString().split(",");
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
                    // The channel list adapter is refreshed so favourite markers update
                    // immediately after each click.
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

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(PlayerActivity.this, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        // The user agent carries the account and uid in the form "itv/<account>/<uid>", so both
        // should be set before the player is built.
        okHttpDataSourceFactory = new OkHttpDataSourceFactory(new OkHttpClient(), "itv/" + accountStored + "/" + uid, BANDWIDTH_METER);
        trackSelector = new DefaultTrackSelector();
        trackSelectionHelper = new TrackSelectionHelper(trackSelector, null);

        final int minBuffer = 10000;
        final int maxBuffer = 60000;
        // The buffer aims for 10000 to 60000 ms of media, and 5000 ms must be buffered before
        // playback starts or resumes after a rebuffer. The allocator uses 64 * 2048 = 131072-byte
        // segments.
        final DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(true, 64 * 2048), minBuffer, maxBuffer, 5000, 5000);
        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);

        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
        // Playback resumes at the saved window and position, which are 0 and 0 on first start.
        player.seekTo(currentWindow, playbackPosition);
        player.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object o) {
            }
            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
                // Overrides are applied only while a channel change is pending; STATE_READY clears
                // channelChange, so later track changes on the same channel keep whatever the user
                // picked. No override is applied while timeshift is active.
                if(channelChange && !timeshiftActive) {
                    try {
                        // Renderer 0: video
                        TrackGroupArray groups1 = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0);
                        selectedTrack = 0;
                        if (groups1.length != 0) {

                            for (int i = 0; i < groups1.length; i++) {
                                TrackGroup group1 = groups1.get(i);
                                for (int k = 0; k < group1.length; k++) {
                                    // The loop keeps the last track k whose height is below
                                    // userDefaultMaxResolution. If tracks are ordered by ascending
                                    // height, that is the highest one under the cap; for example,
                                    // with heights 360, 576 and 720 and a cap of 600, track 1
                                    // (576) is chosen. If no track is below the cap, selectedTrack
                                    // stays 0. The inner index k is kept across groups, but the
                                    // override below always uses group 0.
                                    if(group1.getFormat(k).height < userDefaultMaxResolution){
                                        selectedTrack = k;
                                    }
                                }
                            }
                            trackSelector.setSelectionOverride(0, groups1,
                                    new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), 0, selectedTrack));
                        }

                        // Renderer 1: audio
                        TrackGroupArray groups2 = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(1);
                        if (groups2.length != 0) {
                            int initialTrackIndex = 0;
                            // The audio override always fixes group 0, track 0.
                            MappingTrackSelector.SelectionOverride selection = new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), initialTrackIndex, 0);
                            trackSelector.setSelectionOverride(1, groups2, selection);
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
                switch(playbackState){
                    case ExoPlayer.STATE_BUFFERING:
                        loadingView.setVisibility(View.VISIBLE);
                        break;
                    case ExoPlayer.STATE_ENDED:
                        handler.removeCallbacks(reloadChannelRunnable);
                        // A stream that ends is reloaded after 2000 ms. Removing pending callbacks
                        // first stops repeated ENDED or error events from stacking several
                        // reloads.
                        handler.postDelayed(reloadChannelRunnable, 2000);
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
                loadingView.setVisibility(View.VISIBLE);
                handler.removeCallbacks(reloadChannelRunnable);
                // Errors use the same 2000 ms reload as STATE_ENDED and leave the loading spinner
                // visible until playback is READY again.
                handler.postDelayed(reloadChannelRunnable, 2000);
            }
            @Override
            public void onPositionDiscontinuity() {
            }
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
        });
    }

}
