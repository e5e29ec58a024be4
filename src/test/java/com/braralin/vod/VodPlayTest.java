/*
 * Runs the VOD screens end to end under Robolectric through VodCase's helpers: movie details and
 * playback with the title and corner ads, My list, a series' seasons and episodes, Starz episodes
 * behind a login, an artist's songs, and what playback leaves in the local database. Each test
 * clicks a row, opens the Activity that the app started with the app's own Intent, and idles the
 * main looper until the awaited state shows. The titles, ids and counts asserted must match the
 * catalogue served through servers.api, which two tests change before the screens read it. The
 * Room rows and shared preferences that one step writes are read back by later steps of the same
 * test.
 */
package com.braralin.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.Clips.SongsListActivity;
import com.braralin.MainActivity;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.Series.EpisodesListActivity;
import com.braralin.StarzPlayerActivity;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.player.VodPlayerActivity;
import com.braralin.ui.ListPagerActivity;
import com.braralin.ui.MovieDetailActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

public class VodPlayTest extends VodCase {
    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and gives the text
     * as a String so that assertEquals can compare it.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the window's decor view, so an id anywhere in the screen's layout is found.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Reads back the row that playback saves, keyed by id, type and section, as in stored(101,
     * "movie", "movies"). The last test expects null when nothing was saved.
     */
    private static VOD stored(long id, String type, String section) {
        return AppDatabase.getAppDatabase(app()).vodDao().select(id, type, section);
    }

    /** Plays the home's first movie for some seconds, then leaves the player. */
    private static void playFirstMovie(long seconds) throws Exception {
        row(cards(home(), MOVIES), 0).performClick();
        open(MovieDetailActivity.class).get().findViewById(R.id.play).performClick();
        ActivityController<VodPlayerActivity> player = play(VodPlayerActivity.class);
        // Moves on the main looper's clock, and SystemClock with it. The player's position follows
        // that clock while it plays, so 90 seconds here give a resume time of 90000 ms.
        idleFor(seconds * 1000);
        // Takes the player through the rest of its lifecycle. The resume-time asserts read the
        // database only after this returns.
        player.pause().stop().destroy();
    }

    @Test
    public void movieDetailsAndPlayWithTitleAndAds() throws Exception {
        row(cards(home(), MOVIES), 0).performClick();
        MovieDetailActivity detail = open(MovieDetailActivity.class).get();
        assertEquals("Red Planet", text(detail, R.id.title));
        assertEquals("Ann Lee", text(detail, R.id.director));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.logo2).getVisibility());

        detail.findViewById(R.id.play).performClick();
        final VodPlayerActivity player = play(VodPlayerActivity.class).get();
        // 101 is the first movie's id, the same id that the database asserts use.
        assertTrue(player.getIntent().getStringExtra("stream").endsWith("/vod/101/index.m3u8"));
        assertEquals("Red Planet", text(player, R.id.title));
        // Polls until all four corner ad views are visible. The loop gives false at the first view
        // that is not.
        idleUntil("the ads of slots 10-13", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int id : new int[]{R.id.adTopRightVod, R.id.adTopLeftVod, R.id.adBottomRightVod, R.id.adBottomLeftVod})
                    if (player.findViewById(id).getVisibility() != View.VISIBLE) return false;
                return true;
            }
        });
    }

    @Test
    public void aMovieFromMyListGetsItsDetailsAndPlays() throws Exception {
        MainActivity main = home();
        row(cards(main, MOVIES), 0).performClick();
        // Adds the first movie to My list from its details; the home's own fabList then opens that
        // list.
        open(MovieDetailActivity.class).get().findViewById(R.id.fabList).performClick();
        main.findViewById(R.id.fabList).performClick();
        RecyclerView grid = open(ListPagerActivity.class).get().findViewById(R.id.recycler_view_detail);
        idleUntil("My list", hasItems(grid));
        row(grid, 0).performClick();
        final MovieDetailActivity detail = open(MovieDetailActivity.class).get();
        // Opened from My list, the details are awaited by polling the director text, where the
        // first test asserts them at once.
        idleUntil("the details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(detail, R.id.director).equals("Ann Lee");
            }
        });
        detail.findViewById(R.id.play).performClick();
        assertTrue(play(VodPlayerActivity.class).get().getIntent().getStringExtra("stream").endsWith("/vod/101/index.m3u8"));
    }

    @Test
    public void seriesSeasonsEpisodesAndPlay() throws Exception {
        EpisodesListActivity list = episodes(SERIES);
        RecyclerView episodes = list.findViewById(R.id.recycler_view);
        assertEquals("The Bridge , Season 1", text(list, R.id.title));
        // The list has three rows and row 0 is the season trailer, so row 1 is the first real
        // episode, Pilot, which plays with id 20101.
        assertEquals(3, episodes.getAdapter().getItemCount());
        assertEquals("Season trailer", text(row(episodes, 0), R.id.title));
        row(episodes, 1).findViewById(R.id.title).performClick();
        Intent intent = play(VodPlayerActivity.class).getIntent();
        // The title joins series, season and episode with " , ".
        assertEquals("The Bridge , Season 1 , Pilot", intent.getStringExtra("title"));
        assertEquals(20101, intent.getLongExtra("id", 0));
    }

    /** Fills the login dialog that shows the message, and presses OK. */
    private static void login(String message, String user, String password, boolean remember) throws Exception {
        Dialog dialog = dialogWith(message);
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.remembercheck)).setChecked(remember);
        dialog.findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void loginProtectedEpisodesWrongRightAndRemembered() throws Exception {
        View first = row((RecyclerView) episodes(STARZ).findViewById(R.id.recycler_view), 0);
        first.findViewById(R.id.title).performClick();
        // The first try, with "day", must be refused, so the next dialog shows the error message.
        // The second try, "nights" with remember checked, is accepted and the player starts.
        login("Log in with your Starz account", "starz", "day", false);
        login("Wrong user name or password", "starz", "nights", true);
        // the clicked episode's title, not the last row's
        assertEquals("Starz Nights , S1 EP1 : Dusk", play(StarzPlayerActivity.class).getIntent().getStringExtra("title"));
        SharedPreferences prefs = app().getSharedPreferences(PlayerActivity.prefsName, 0);
        assertEquals("starz", prefs.getString("vod_user_starz", null));
        // Checks only that the stored value is not the typed password as it was typed; the asserts
        // say nothing more of its form.
        assertNotEquals("nights", prefs.getString("vod_pass_starz", null));

        // remembered: a new list plays without asking
        Dialog asked = ShadowDialog.getLatestDialog();
        row((RecyclerView) episodes(STARZ).findViewById(R.id.recycler_view), 1).findViewById(R.id.title).performClick();
        assertEquals("Starz Nights , S1 EP2 : Midnight", started(StarzPlayerActivity.class).getStringExtra("title"));
        assertEquals(asked, ShadowDialog.getLatestDialog());

        // a remembered password that the server no longer takes asks again
        servers.api.object("vod").getAsJsonArray("sections").get(STARZ).getAsJsonObject().getAsJsonObject("auth").addProperty("password", "dawn");
        row((RecyclerView) episodes(STARZ).findViewById(R.id.recycler_view), 1).findViewById(R.id.title).performClick();
        // The retry dialog comes with the remembered user name already filled in.
        assertEquals("starz", ((EditText) dialogWith("Wrong user name or password").findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void artistSongsPlay() throws Exception {
        row(cards(home(), MUSIC), 0).performClick();
        final ListView songs = open(SongsListActivity.class).get().findViewById(R.id.songsList);
        idleUntil("songs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The artist has two songs.
                return songs.getCount() == 2;
            }
        });
        // Clicks position 1 with id 1, the second song, Late Rain, whose stream id is 30102.
        songs.performItemClick(null, 1, 1);
        Intent intent = play(VodPlayerActivity.class).getIntent();
        assertEquals("The Blue Notes , Late Rain", intent.getStringExtra("title"));
        assertTrue(intent.getStringExtra("stream").endsWith("/vod/30102/index.m3u8"));
    }

    @Test
    public void playingStoresResumeAndWatchedAndTheCardsShowIt() throws Exception {
        playFirstMovie(90);
        // The resume time is in milliseconds: 90 seconds played give 90000, and dividing by 1000
        // gives 90.
        assertEquals(90, stored(101, "movie", "movies").getResumeTime() / 1000);
        RecyclerView movies = cards(home(), MOVIES);
        assertEquals(View.VISIBLE, row(movies, 0).findViewById(R.id.eyewatched).getVisibility());
        assertEquals(View.INVISIBLE, row(movies, 1).findViewById(R.id.eyewatched).getVisibility());
        // played again, it goes on from there
        playFirstMovie(10);
        // The second play starts from the stored 90 s and runs 10 s more, so the result is 100.
        assertEquals(100, stored(101, "movie", "movies").getResumeTime() / 1000);

        // Plays the third episode of the series' first season and leaves its player at once. A
        // fresh list then shows only that row as watched.
        row((RecyclerView) episodes(SERIES).findViewById(R.id.recycler_view), 2).findViewById(R.id.title).performClick();
        play(VodPlayerActivity.class).pause().stop().destroy();
        RecyclerView episodes = episodes(SERIES).findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, row(episodes, 2).findViewById(R.id.eyewatched).getVisibility());
        assertEquals(View.INVISIBLE, row(episodes, 1).findViewById(R.id.eyewatched).getVisibility());
    }

    @Test
    public void aStreamThatFailsIsNotStored() throws Exception {
        // Before home() loads the catalogue, this points the first movie's stream at vod/999, a
        // path that the test needs to fail to load.
        servers.api.object("vod").getAsJsonArray("sections").get(MOVIES).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject().addProperty("stream", servers.api.url() + "vod/999/index.m3u8");
        row(cards(home(), MOVIES), 0).performClick();
        open(MovieDetailActivity.class).get().findViewById(R.id.play).performClick();
        // play() still returns, because it waits only for the loading bar to be gone, not for
        // success.
        play(VodPlayerActivity.class).pause().stop().destroy();
        // Nothing may be saved for movie 101 after a failed stream.
        assertNull(stored(101, "movie", "movies"));
    }
}
