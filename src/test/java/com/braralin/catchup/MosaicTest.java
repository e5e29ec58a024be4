package com.braralin.catchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braralin.AppCase;
import com.braralin.MosaicActivity;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.player.MosaicPlayerActivity;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

public class MosaicTest extends AppCase {
    private int seen;
    private ActivityController<MosaicPlayerActivity> controller;

    @Before
    public void leaveTheAccount() {
        RuntimeEnvironment.getApplication().getSharedPreferences(PlayerActivity.prefsName, 0).edit()
                .putString("account_hash", "1001").putString("dev_uid", "uid-7").commit();
    }

    /** The mosaic menu as the main menu starts it, once its channel list (fetched on a thread of its own) is in. */
    private static MosaicActivity openMenu() throws Exception {
        final MosaicActivity menu = startMenu();
        idleUntil("the channel list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(menu, "channelsListDialog") != null;
            }
        });
        return menu;
    }

    private static MosaicActivity startMenu() {
        MosaicActivity menu = Robolectric.buildActivity(MosaicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MosaicActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PlayerActivity.prefsName, 0);
    }

    private static View view(android.app.Activity screen, String name) {
        return screen.findViewById(screen.getResources().getIdentifier(name, "id", "com.braralin"));
    }

    private static void assign(MosaicActivity menu, int tile, int row) throws Exception {
        view(menu, "channel" + tile + "Button").performClick();
        shadowOf((AlertDialog) dialogWith("Select channel")).clickOnItem(row);
    }

    private static String title(MosaicActivity menu, int tile) {
        return ((TextView) view(menu, "channel" + tile + "Title")).getText().toString();
    }

    /** The mosaic player with the Intent the menu builds: channel ids for the tiles, 0 for an empty one. */
    private MosaicPlayerActivity openPlayer(int... channels) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MosaicPlayerActivity.class);
        for (int n = 0; n < 8; n++) {
            int id = n < channels.length ? channels[n] : 0;
            intent.putExtra("stream" + (n + 1), id == 0 ? "-1" : servers.api.url() + "live/" + id + "/");
        }
        controller = Robolectric.buildActivity(MosaicPlayerActivity.class, intent).setup();
        MosaicPlayerActivity player = controller.get();
        loaded(player);
        return player;
    }

    /** Waits until no tile shows its loading spinner. */
    private static void loaded(final MosaicPlayerActivity player) throws Exception {
        idleUntil("the tiles to load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int n = 1; n <= 4; n++) {
                    if (view(player, "loading_player" + n).getVisibility() == View.VISIBLE) return false;
                }
                return true;
            }
        });
    }

    /** The requests since the last call. */
    private List<String> requests() {
        List<String> all = servers.api.requests();
        List<String> since = all.subList(seen, all.size());
        seen = all.size();
        return since;
    }

    private static SimpleExoPlayer player(MosaicPlayerActivity screen, int tile) {
        return ReflectionHelpers.getField(screen, "player" + tile);
    }

    private static void key(View view, int code) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void assignsTilesStartsAndRestoresTheSelection() throws Exception {
        final MosaicActivity menu = openMenu();
        idleUntil("the menu's ad", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menu.findViewById(R.id.adCatchUpMenu).getVisibility() == View.VISIBLE;
            }
        });
        assign(menu, 1, 1);
        assign(menu, 2, 3);
        assign(menu, 5, 6);
        assertEquals("3     Movies", title(menu, 2));
        menu.findViewById(R.id.fab).performClick();

        Intent start = shadowOf(menu).getNextStartedActivity();
        assertEquals(MosaicPlayerActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(servers.api.url() + "live/101/", start.getStringExtra("stream1"));
        assertEquals(servers.api.url() + "live/103/", start.getStringExtra("stream2"));
        assertEquals("-1", start.getStringExtra("stream3"));
        assertEquals(servers.api.url() + "live/106/", start.getStringExtra("stream5"));

        MosaicActivity again = openMenu();
        assertEquals("1     News 24", title(again, 1));
        assertEquals("6     Documentary", title(again, 5));
        assertEquals("", title(again, 3));
    }

    @Test
    public void restoresAChannelWithAnIdOf5000AndClearsOnePastTheList() throws Exception {
        CatchUpTest.addChannel5001(servers.api);
        prefs().edit().putString("mosaic_last_selected_channels", "[7,9,-1,-1,-1,-1,-1,-1]").commit();
        MosaicActivity menu = openMenu();
        assertEquals("7     Weather", title(menu, 1));
        assertEquals("-- None --", title(menu, 2));
        menu.findViewById(R.id.fab).performClick();
        Intent start = shadowOf(menu).getNextStartedActivity();
        assertEquals(servers.api.url() + "live/5001/", start.getStringExtra("stream1"));
        assertEquals("-1", start.getStringExtra("stream2"));
    }

    @Test
    public void withoutTheListTheButtonsDoNothing() throws Exception {
        String saved = "[1,2,-1,-1,-1,-1,-1,-1]";
        prefs().edit().putString("mosaic_last_selected_channels", saved).commit();
        servers.api.object("catchup").remove("channels");
        MosaicActivity menu = startMenu();
        dialogWith("Not connected");
        view(menu, "channel1Button").performClick();
        menu.findViewById(R.id.fab).performClick();
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        assertEquals(saved, prefs().getString("mosaic_last_selected_channels", null));
    }

    @Test
    public void aTileClearedToNoneSendsNoStream() throws Exception {
        MosaicActivity menu = openMenu();
        assign(menu, 2, 2);
        menu.findViewById(R.id.fab).performClick();
        assertEquals(servers.api.url() + "live/102/", shadowOf(menu).getNextStartedActivity().getStringExtra("stream2"));
        assign(menu, 2, 0);
        assertEquals("-- None --", title(menu, 2));
        menu.findViewById(R.id.fab).performClick();
        assertEquals("-1", shadowOf(menu).getNextStartedActivity().getStringExtra("stream2"));
    }

    @Test
    public void switchesPages() throws Exception {
        MosaicPlayerActivity screen = openPlayer(101, 102, 103, 104, 105, 106);
        requests();
        view(screen, "next4Btn").performClick();
        loaded(screen);
        List<String> page2 = requests();
        assertTrue(page2.toString(), page2.contains("/live/105/index.m3u8") && page2.contains("/live/106/index.m3u8"));
        assertEquals(View.INVISIBLE, view(screen, "player3Buttons").getVisibility());
        assertEquals(View.VISIBLE, view(screen, "prev4Btn").getVisibility());
        assertEquals(View.INVISIBLE, view(screen, "next4Btn").getVisibility());

        view(screen, "prev4Btn").performClick();
        loaded(screen);
        assertTrue(requests().contains("/live/103/index.m3u8"));
        assertEquals(View.VISIBLE, view(screen, "player3Buttons").getVisibility());
        assertTrue("the tile empty on the other page plays again", player(screen, 3).getPlayWhenReady());
        assertEquals(View.VISIBLE, view(screen, "next4Btn").getVisibility());
    }

    @Test
    public void stopsPlaysAndHearsEachTile() throws Exception {
        MosaicPlayerActivity screen = openPlayer(101, 102, 103, 104);
        Button stop = (Button) view(screen, "player2BtnStop");
        stop.performClick();
        assertFalse(player(screen, 2).getPlayWhenReady());
        assertEquals("Play", stop.getText().toString());
        stop.performClick();
        assertTrue(player(screen, 2).getPlayWhenReady());
        assertEquals("Stop", stop.getText().toString());

        assertTrue(player(screen, 1).getVolume() > 0);
        Button audio = (Button) view(screen, "player3BtnAudio");
        audio.performClick();
        assertTrue(player(screen, 3).getVolume() > 0);
        assertEquals(0, player(screen, 1).getVolume(), 0);
        assertEquals(Color.GREEN, audio.getCurrentTextColor());
        audio.performClick();
        assertEquals(0, player(screen, 3).getVolume(), 0);
    }

    @Test
    public void theSliderGoesBackAnHourAndThenLive() throws Exception {
        MosaicPlayerActivity screen = openPlayer(101, 102, 103, 104);
        TextView label = (TextView) view(screen, "seek_text");
        View slider = view(screen, "seekBar");
        requests();
        key(slider, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(slider.requestFocus());
        key(slider, KeyEvent.KEYCODE_DPAD_CENTER);
        loaded(screen);
        assertTrue(label.getText().toString(), label.getText().toString().matches("Catch-up \\d\\d:\\d\\d"));
        List<String> hourAgo = requests();
        for (int id = 101; id <= 104; id++) assertTrue(hourAgo.toString(), hourAgo.contains("/live/" + id + "/timeshift_rel-3600.m3u8"));

        key(slider, KeyEvent.KEYCODE_MEDIA_NEXT);
        key(slider, KeyEvent.KEYCODE_DPAD_CENTER);
        loaded(screen);
        assertEquals("Catch-up || Live", label.getText().toString());
        List<String> live = requests();
        for (int id = 101; id <= 104; id++) assertTrue(live.toString(), live.contains("/live/" + id + "/index.m3u8"));
    }

    @Test
    public void backTogglesTheControlsAndTwiceExits() throws Exception {
        MosaicPlayerActivity screen = openPlayer(101);
        View back = view(screen, "backBtn");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, back.getVisibility());
        screen.onBackPressed();
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("Press Back again to exit", lastToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        MosaicPlayerActivity other = openPlayer(101);
        view(other, "backBtn").performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void emptyTilesStayEmptyAcrossPagesAndCatchUp() throws Exception {
        // Tile 4 is empty on the first page only, tile 1 on the second only, tile 3 on both (it has no player).
        MosaicPlayerActivity screen = openPlayer(101, 102, 0, 0, 0, 105, 0, 106);
        View slider = view(screen, "seekBar");
        key(slider, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        slider.requestFocus();
        key(slider, KeyEvent.KEYCODE_DPAD_CENTER);
        loaded(screen);
        view(screen, "next4Btn").performClick();
        loaded(screen);
        requests();
        key(slider, KeyEvent.KEYCODE_MEDIA_NEXT);
        key(slider, KeyEvent.KEYCODE_DPAD_CENTER);
        loaded(screen);
        List<String> live = requests();
        assertTrue(live.toString(), live.contains("/live/105/index.m3u8") && live.contains("/live/106/index.m3u8"));
        assertEquals(live.toString(), 2, live.size());
        view(screen, "prev4Btn").performClick();
        loaded(screen);
        assertEquals(View.INVISIBLE, view(screen, "player3Buttons").getVisibility());
    }

    @Test
    public void closingWithoutBackReleasesThePlayersAndStopsTheClock() throws Exception {
        MosaicPlayerActivity screen = openPlayer(101, 102);
        SimpleExoPlayer first = player(screen, 1);
        controller.pause().stop().destroy();
        assertEquals(ExoPlayer.STATE_IDLE, (int) ReflectionHelpers.getField(first, "playbackState"));
        Handler clock = ReflectionHelpers.getField(screen, "handlerClock");
        assertFalse(clock.hasCallbacks((Runnable) ReflectionHelpers.getField(screen, "clockRunnable")));
    }
}
