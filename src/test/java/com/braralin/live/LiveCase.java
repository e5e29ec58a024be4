/*
 * Base for the live-player tests. It writes the account and device preferences that the splash
 * would, starts PlayerActivity through a Robolectric ActivityController, and waits until both list
 * adapters exist. The helpers then act on the running activity through keys, touches, clicks, list
 * rows and dialogs. Each idles the main looper so its effects land before the next assertion, and
 * later moves the looper's clock for timers. requests, waitRequest and waitPlaying read the paths
 * that servers.api recorded. A test must call start first, because player is null until then.
 */
package com.braralin.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.braralin.AppCase;
import com.braralin.PlayerActivity;
import com.braralin.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The player as SplashScreen.launchPlayer starts it, after the splash stored its preferences. */
public abstract class LiveCase extends AppCase {
    /**
     * Stored as dev_uid and sent as the uid parameter of each live URL that waitPlaying expects.
     */
    protected static final String UID = "BraraLin-live-test-1;";
    protected static final String MAC = "mobile:5a3c2b1d00000001";
    protected final Context app = RuntimeEnvironment.getApplication();
    /** The slaves role that the splash hands on as the extra "s": account 1234's has none. */
    protected String role = "";
    /**
     * Set by start; every view helper goes through player.
     */
    protected ActivityController<PlayerActivity> controller;
    protected PlayerActivity player;

    /**
     * The same preferences file the activity reads, opened by its public name.
     */
    protected SharedPreferences prefs() {
        return app.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
    }

    /** Starts the player with these preferences (name, value pairs) added, and waits for its channels. */
    protected PlayerActivity start(Object... stored) throws Exception {
        // The defaults are put first, so a pair in stored with the same key replaces them.
        SharedPreferences.Editor editor = prefs().edit().putString("account_hash", "1234").putString("dev_uid", UID)
                .putString("dev_mac", MAC).putString("app_language", "en").putString("account_expiry", "2027-12-31").putInt("rid", 9);
        // Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException, and a
        // value that is not a Boolean, Integer or String fails the String cast.
        for (int i = 0; i < stored.length; i += 2) {
            String key = (String) stored[i];
            Object value = stored[i + 1];
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.putString(key, (String) value);
        }
        // commit writes synchronously, so the activity built next reads these values.
        editor.commit();
        // The extras are read when the activity is built, so role must be set before start is
        // called.
        return start(new Intent(app, PlayerActivity.class).putExtra("s", role).putExtra("allowSlave", true).putExtra("allowPurchase", false));
    }

    /** Starts the player with the intent (the splash's, or one like it) and waits for its channels. */
    protected PlayerActivity start(Intent intent) throws Exception {
        // setup runs create, start, post-create, resume and visible, so the layout exists when it
        // returns.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        until("the channels", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both adapters appear even when the list requests fail, as ChannelListTest shows.
                return player.chlistAdapter != null && player.bqtlistAdapter != null;
            }
        });
        return player;
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // The cast to T is unchecked, so a wrong type fails at the caller. An id missing from the
        // layout gives null.
        return (T) player.findViewById(id);
    }

    boolean shown(int id) {
        // INVISIBLE and GONE both count as hidden.
        return view(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void until(String what, Callable<Boolean> condition) throws Exception {
        idleUntil(what, condition);
    }

    /**
     * Counts every recorded path that starts with the prefix, repeats included, so "/live/" counts
     * every stream request.
     */
    protected int requests(String start) {
        int count = 0;
        for (String request : servers.api.requests()) {
            if (request.startsWith(start)) count++;
        }
        return count;
    }

    protected void waitRequest(final String start) throws Exception {
        until(start, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests(start) > 0;
            }
        });
    }

    /** The channel's live stream was asked for with the URL the player builds, and the player is ready. */
    void waitPlaying(int channelId) throws Exception {
        // For example, channel 2 expects
        // /live/2/index.m3u8?token=1234&chid=2&uid=BraraLin-live-test-1; with the UID's own
        // trailing semicolon.
        final String start = "/live/" + channelId + "/index.m3u8?token=1234&chid=" + channelId + "&uid=" + UID;
        until("channel " + channelId + " playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The request alone is not enough: the loading bar must also have gone.
                return requests(start) > 0 && !shown(R.id.loading_bar);
            }
        });
    }

    protected void later(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void key(int code) {
        // Sends down and then up as one whole press. The idle then runs whatever the handlers
        // posted.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main menu, by the menu key once Back hid the info bar. */
    protected void openMenu() {
        // Back is sent only when the bar is shown, so the menu key always arrives with the bar
        // hidden.
        if (shown(R.id.channelInfo)) key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_MENU);
    }

    void keys(String digits) {
        // KEYCODE_0 to KEYCODE_9 are consecutive, so '4' gives KEYCODE_0 + 4. A non-digit gives a
        // code outside that range.
        for (char digit : digits.toCharArray()) key(KeyEvent.KEYCODE_0 + digit - '0');
    }

    /** A touch on the video from (x, y) to (x + dx, y). */
    void swipe(float x, float y, float dx) {
        View video = view(R.id.video_view);
        // Both events share the down time, and the up is stamped 100 ms later.
        long now = SystemClock.uptimeMillis();
        // Only down and up are sent, with no move events, so the gesture is judged from these two
        // points.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap() {
        // A zero-length swipe at (100, 100) counts as a tap.
        swipe(100, 100, 0);
    }

    void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A click on a list's row, as a touch gives it. */
    protected void clickRow(int listId, int position) {
        AdapterView<?> list = view(listId);
        // performItemClick calls the list's item listener with a freshly built row view and the
        // position as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of a list's rows (row views that are TextViews, or the items' text). */
    protected String rows(int listId) {
        AdapterView<?> list = view(listId);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no convertView, so the text reflects the adapter's
            // data. A row that is neither a TextView nor contains chlist_name throws
            // NullPointerException.
            View row = list.getAdapter().getView(i, null, list);
            rows.append(row instanceof TextView ? ((TextView) row).getText() : text(row, R.id.chlist_name)).append('|');
        }
        return rows.toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Types into the dialog's text field and presses its OK button. */
    protected void enter(Dialog dialog, String text) {
        // Takes the first EditText found depth-first in the dialog's window. If there is none, the
        // result is null and setText throws.
        EditText field = find(dialog.getWindow().getDecorView());
        field.setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Idles again so that work the OK handler posted has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first through children in index order and returns the first EditText it
     * meets, or null.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    protected void chooseItem(Dialog dialog, int index) {
        // clickOnItem runs the dialog's item listener as if row index were tapped.
        shadowOf((android.app.AlertDialog) dialog).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String nextStarted() {
        Intent intent = shadowOf(player).getNextStartedActivity();
        // Each call takes the next started intent from the queue. An explicit intent gives its
        // class name, any other gives its action, and null means nothing was started.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }
}
