package com.braralin.vod;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.AppCase;
import com.braralin.MainActivity;
import com.braralin.R;
import com.braralin.Series.EpisodesListActivity;
import com.braralin.Series.SeriesDetailActivity;
import com.braralin.player.VodPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The VOD screens as the app joins them, from the home that PlayerActivity's menu starts. */
abstract class VodCase extends AppCase {
    /**
     * Row positions of the home's sections; VodPlayTest also uses them to index the served vod
     * sections array.
     */
    static final int MOVIES = 0, SERIES = 1, STARZ = 2, MUSIC = 3;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The VOD home (started with PlayerActivity.startVOD's Intent), once its sections show. */
    static MainActivity home() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        // Four rows, MOVIES to MUSIC.
        waitItems((RecyclerView) main.findViewById(R.id.recycler_view), 4);
        return main;
    }

    /**
     * Waits for exactly count items, not at least count.
     */
    static void waitItems(final RecyclerView list, final int count) throws Exception {
        idleUntil(count + " items", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
    }

    /** The row of a list at a position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Lays the scrolled-to row out; without it the view holder lookup below can return null.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The cards of a home section. */
    static RecyclerView cards(MainActivity main, int section) {
        return row((RecyclerView) main.findViewById(R.id.recycler_view), section).findViewById(R.id.recycler_view_list);
    }

    /** The Intent of the screen that the app started next, which must be of that class. */
    static Intent started(Class<? extends Activity> screen) throws Exception {
        idleUntil(screen.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeks so the wait consumes nothing; the get below takes the Intent off the
                // queue, so the next call sees the start after it.
                return shadowOf(app()).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Fails when some other screen was started first.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The screen that the app started next, started with the app's Intent. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        return Robolectric.buildActivity(screen, started(screen)).setup();
    }

    /** A season's episodes: the home section's first series, its first season. */
    static EpisodesListActivity episodes(int section) throws Exception {
        // Each step opens the screen from the Intent the previous click started, in the app's
        // order.
        row(cards(home(), section), 0).performClick();
        SeriesDetailActivity serie = open(SeriesDetailActivity.class).get();
        RecyclerView seasons = serie.findViewById(R.id.recycler_view);
        idleUntil("seasons", hasItems(seasons));
        row(seasons, 0).findViewById(R.id.title).performClick();
        EpisodesListActivity list = open(EpisodesListActivity.class).get();
        idleUntil("episodes", hasItems((RecyclerView) list.findViewById(R.id.recycler_view)));
        return list;
    }

    static Callable<Boolean> hasItems(final RecyclerView list) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        };
    }

    /** The player that the app started next, once its stream plays. */
    static <T extends VodPlayerActivity> ActivityController<T> play(Class<T> screen) throws Exception {
        final ActivityController<T> player = open(screen);
        idleUntil("playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A hidden loading bar is taken as the stream playing.
                return player.get().findViewById(R.id.loading_bar).getVisibility() == View.GONE;
            }
        });
        return player;
    }
}
