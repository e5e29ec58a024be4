/*
 * Walks through the VOD screens against the test API server. It covers the home sections and
 * cards, a section's pager with its genre list and paged grid, the year picker, search, My list,
 * and server or network failures. Each test opens screens through the click paths a user would
 * take, then waits on the main looper until lists reach an expected item count. One test also
 * checks that every change to a list's items happens in a main-thread task that notified its
 * adapter.
 */
package com.braralin.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.MainActivity;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.VODSearchActivity;
import com.braralin.player.VodPlayerActivity;
import com.braralin.ui.ListObjectFragment;
import com.braralin.ui.ListPagerActivity;
import com.braralin.ui.MovieDetailActivity;
import com.daimajia.slider.library.SliderLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;

public class VodBrowseTest extends VodCase {
    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static ListPagerActivity section(MainActivity main, int section) throws Exception {
        // Clicks the More button of the section's home row, then opens the ListPagerActivity that
        // the click started.
        row((RecyclerView) main.findViewById(R.id.recycler_view), section).findViewById(R.id.btnMore).performClick();
        return open(ListPagerActivity.class).get();
    }

    /** Waits for the list's items; after each task of the main thread its adapter must hold what it last notified. */
    private static void waitNotified(final RecyclerView list, int count) throws Exception {
        // Starts from the current count, so if the list already holds count items the loop below
        // never runs.
        final int[] notified = {list.getAdapter().getItemCount()};
        // Only onChanged is overridden. A change reported through a range notify would leave
        // notified stale and fail the check below.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notified[0] = list.getAdapter().getItemCount();
            }
        });
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (notified[0] != count) {
            // Sleeps 1 ms when idle so loads on other threads can post their results to the main
            // looper.
            if (looper.isIdle()) Thread.sleep(1);
            else looper.runOneTask();
            // Runs after every single task, so items added in one task without an onChanged in
            // that same task are caught.
            assertEquals("items changed without a notify", notified[0], list.getAdapter().getItemCount());
            assertTrue("timed out waiting for " + count + " items", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void homeShowsSectionsTheirCardsAndTheMenuAd() throws Exception {
        final MainActivity main = home();
        RecyclerView sections = main.findViewById(R.id.recycler_view);
        assertEquals("Series", ((TextView) row(sections, SERIES).findViewById(R.id.itemTitle)).getText());
        // The Movies row holds 10 cards, and "Red Planet" is the first.
        assertEquals(10, cards(main, MOVIES).getAdapter().getItemCount());
        assertEquals("Red Planet", title(row(cards(main, MOVIES), 0)));
        assertEquals("The Blue Notes", title(row(cards(main, MUSIC), 0)));
        idleUntil("the VOD-menu ad", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A width above zero means the ad has been laid out with its content.
                return main.findViewById(R.id.adVodMenu).getLayoutParams().width > 0;
            }
        });
    }

    @Test
    public void sectionGenresHomeAllPagingYearAndGenre() throws Exception {
        final ListPagerActivity pager = section(home(), MOVIES);
        RecyclerView genres = pager.findViewById(R.id.recycler_view);
        RecyclerView grid = pager.findViewById(R.id.recycler_view_detail);
        // Six rows: the three fixed ones (Home at 0, All at 1, Year at 2) plus three genres from
        // the server.
        waitItems(genres, 6);
        // Home, the first genre, shows the slider of the section's home images
        idleUntil("home images", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((SliderLayout) pager.findViewById(R.id.image_slider)).getCurrentSlider() != null;
            }
        });
        // Home shows the slider instead of the grid.
        assertEquals(View.GONE, grid.getVisibility());

        // All: pages of 20, the next one when the grid is scrolled to its end; none past the last
        row(genres, 1).performClick();
        waitItems(grid, 20);
        // The first scroll loads page 2, bringing the grid from 20 to 25 items. The second scroll
        // asks past the last page and must add nothing, so the count stays 25 both times.
        for (int page = 0; page < 2; page++) {
            grid.smoothScrollBy(0, 10000);
            idleFor(2000);
            // Year, picked while the page past the last still loads
            if (page == 1) genres.findViewHolderForAdapterPosition(2).itemView.performClick();
            idleUntil("the page", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return pager.findViewById(R.id.loadingPager).getVisibility() == View.GONE;
                }
            });
            assertEquals(25, grid.getAdapter().getItemCount());
        }
        // Three requests in total: the first page, the second page, and the empty one past the
        // end.
        assertEquals(3, Collections.frequency(servers.api.requests(), "/getitems.php"));

        // the year picker lists this year down to 1950
        AlertDialog years = (AlertDialog) dialogWith("Choose year");
        // The picker lists the current year at position 0 and counts down. In 2025, for example,
        // "2019" sits at position 6.
        int position = Calendar.getInstance().get(Calendar.YEAR) - 2019;
        assertEquals("2019", years.getListView().getAdapter().getItem(position).toString());
        years.getListView().performItemClick(null, position, position);
        // Year 2019 holds 5 items, the first of them "Night Train".
        waitItems(grid, 5);
        assertEquals("Night Train", title(row(grid, 0)));

        // Row 5 is the third server genre, with 8 items.
        row(genres, 5).performClick();
        waitItems(grid, 8);
        assertEquals("Paper Moon Street", title(row(grid, 0)));
        // details get the section's logo
        row(grid, 0).performClick();
        assertTrue(started(MovieDetailActivity.class).getStringExtra("Logo").endsWith("/img/logo-vod.png"));
    }

    @Test
    public void listsChangeOnTheMainThreadWithTheirNotify() throws Exception {
        // Only created, not started, so waitNotified can follow the section list as it fills from
        // onCreate up to its four sections.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).create();
        waitNotified((RecyclerView) home.get().findViewById(R.id.recycler_view), 4);
        // The remaining lifecycle steps run only after the check, which keeps the rest of the test
        // on a resumed activity.
        MainActivity main = home.start().postCreate(null).resume().visible().get();
        ListPagerActivity pager = section(main, MOVIES);
        RecyclerView genres = pager.findViewById(R.id.recycler_view);
        RecyclerView grid = pager.findViewById(R.id.recycler_view_detail);
        waitItems(genres, 6);
        row(genres, 1).performClick();
        waitNotified(grid, 20);
        grid.smoothScrollBy(0, 10000);
        waitNotified(grid, 25);
    }

    @Test
    public void aFlingAtTheEndAsksForOnePageThatKeepsToItsGenre() throws Exception {
        ListPagerActivity pager = section(home(), MOVIES);
        RecyclerView genres = pager.findViewById(R.id.recycler_view);
        RecyclerView grid = pager.findViewById(R.id.recycler_view_detail);
        waitItems(genres, 6);
        row(genres, 1).performClick();
        waitItems(grid, 20);
        row(grid, 19);
        // Jumps to the end of the first page without a fling.
        grid.scrollBy(0, 10000);
        // a fling at the end: its start and its stop both find the end
        grid.smoothScrollBy(0, 100);
        grid.stopScroll();
        // Home, chosen while that page loads
        genres.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        assertEquals(2, Collections.frequency(servers.api.requests(), "/getitems.php"));
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.image_slider).getVisibility());
    }

    @Test
    public void serverErrorsAndNoNetworkLeaveTheScreensStanding() throws Exception {
        String[] failing = {"gethomeimages.php", "getgenres.php", "getitems.php"};
        for (String route : failing) servers.api.fail(route, 500);
        JsonObject vod = servers.api.object("vod");
        // Music: neither genres nor All
        JsonObject music = vod.getAsJsonArray("sections").get(MUSIC).getAsJsonObject();
        music.addProperty("hasAll", 0);
        // With hasAll 0 and an empty genre list, the Music pager has no rows at all (checked at
        // the end).
        music.add("genres", new JsonArray());
        MainActivity main = home();

        // without its slides and genres, Movies keeps Home, All and Year
        ListPagerActivity movies = section(main, MOVIES);
        // The three fixed rows stay even though genres and slides fail.
        waitItems((RecyclerView) movies.findViewById(R.id.recycler_view), 3);
        settle();

        // a genre's grid on its own
        Bundle arguments = new Bundle();
        arguments.putString("genre", "{\"id\": 1, \"title\": \"Action\"}");
        arguments.putString("Type", "Movies");
        arguments.putString("section", "movies");
        ListObjectFragment fragment = new ListObjectFragment();
        fragment.setArguments(arguments);
        // A bare FragmentActivity hosts the fragment with only its arguments. commitNow creates
        // its view before settle runs.
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        // getitems failed with 500, so the grid stays empty and the fragment still stands.
        assertEquals(0, ((RecyclerView) fragment.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // the search, with the server out of reach
        movies.findViewById(R.id.fabSearch).performClick();
        Intent search = started(VODSearchActivity.class);
        String api = PlayerActivity.clientapiURL;
        // Port 9 on loopback, used as an unreachable server. The static URL is restored in finally
        // because later tests read the same field.
        PlayerActivity.clientapiURL = "http://127.0.0.1:9/";
        try {
            final VODSearchActivity screen = Robolectric.buildActivity(VODSearchActivity.class, search).setup().get();
            idleUntil("the search's failure", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return screen.findViewById(R.id.loadingPager).getVisibility() == View.GONE;
                }
            });
            assertEquals("Failed to connect to the server", lastToast());
        } finally {
            PlayerActivity.clientapiURL = api;
        }

        // The routes are restored so that Music's empty list comes from its own data, not from
        // errors.
        for (String route : failing) servers.api.fail(route, null);
        ListPagerActivity artists = section(main, MUSIC);
        settle();
        assertEquals(0, ((RecyclerView) artists.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersTheSectionByTitle() throws Exception {
        section(home(), MOVIES).findViewById(R.id.fabSearch).performClick();
        VODSearchActivity search = open(VODSearchActivity.class).get();
        RecyclerView grid = search.findViewById(R.id.recycler_view_detail);
        // Before any query the search lists all 25 items of the section.
        waitItems(grid, 25);
        ((EditText) search.findViewById(R.id.action_search)).setText("MOON");
        idleFor(1000);
        waitItems(grid, 1);
        assertEquals("Paper Moon Street", title(row(grid, 0)));
        ((EditText) search.findViewById(R.id.action_search)).setText("");
        idleFor(1000);
        waitItems(grid, 25);
    }

    @Test
    public void myListAddShowAndRemove() throws Exception {
        MainActivity main = home();
        // Adds the first two Movies cards. Only the first is also played, then paused and stopped,
        // which marks it watched.
        for (int card = 0; card < 2; card++) {
            row(cards(main, MOVIES), card).performClick();
            MovieDetailActivity detail = open(MovieDetailActivity.class).get();
            detail.findViewById(R.id.fabList).performClick();
            assertEquals("Added to My list", lastToast());
            assertEquals("Remove from My list", ((Button) detail.findViewById(R.id.fabList)).getText());
            // the first one is watched
            if (card == 0) {
                detail.findViewById(R.id.play).performClick();
                play(VodPlayerActivity.class).pause().stop();
            }
        }

        main.findViewById(R.id.fabList).performClick();
        ListPagerActivity myList = open(ListPagerActivity.class).get();
        RecyclerView grid = myList.findViewById(R.id.recycler_view_detail);
        waitItems(grid, 2);
        // Row 0 is the watched movie, so its eye icon is visible.
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.eyewatched).getVisibility());

        row(grid, 0).performLongClick();
        // button1 is the dialog's positive button, which confirms the removal.
        dialogWith("Remove from My list").findViewById(android.R.id.button1).performClick();
        waitItems(grid, 1);
        assertEquals("Removed from My list", lastToast());
        // the row that showed the watched one now shows the other
        assertEquals("Night Train", title(row(grid, 0)));
        assertEquals(View.INVISIBLE, row(grid, 0).findViewById(R.id.eyewatched).getVisibility());
        // the removed one keeps its section, so the home still shows it watched
        assertEquals(View.VISIBLE, row(cards(home(), MOVIES), 0).findViewById(R.id.eyewatched).getVisibility());
    }
}
