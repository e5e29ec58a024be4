package com.braralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.braralin.localDB.AppDatabase;
import com.braralin.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What every test shares: the stand-in servers on 127.0.0.1, a fresh database, and waiting for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static {
        // as on a device: Retrofit then hands its callbacks to the main thread
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected StubServers servers;

    @Before
    public void startServers() throws Exception {
        // Started for every test and reset, so nothing queued by an earlier test carries over.
        servers = StubServers.start();
        servers.reset();
    }

    @After
    public void closeDatabase() {
        // The next test's getAppDatabase then builds a new database.
        AppDatabase.destroyInstance();
    }

    /** Runs the main looper (network answers wait on it) until the condition holds, for up to 15 s. */
    protected static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        // The wait is wall-clock time, because answers come over real sockets on other threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before the check lets posted callbacks run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            // fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // The sleep gives the network threads time to deliver.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a second, while answers that may come arrive. */
    protected static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 1000;
        idleUntil("a second", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only time ends this wait, and it always does so well within the 15 s limit.
                return System.currentTimeMillis() > end;
            }
        });
    }

    /** The Intent of the player that the splash starts once the account is in (after its time out). */
    protected static Intent playerIntent(final Activity splash) throws Exception {
        idleUntil("the player", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Advancing the looper's clock 100 ms each round lets the splash's delayed start
                // fire.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // peek leaves the Intent in place; getNextStartedActivity below takes it.
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        Intent player = shadowOf(splash).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        return player;
    }

    /** The dialog shown last, once it shows and its title or message contains the text. */
    protected static Dialog dialogWith(final String text) throws Exception {
        // An array lets the anonymous Callable hand back the dialog.
        final Dialog[] found = new Dialog[1];
        idleUntil("a dialog with \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && dialogText(dialog).contains(text)) {
                    found[0] = dialog;
                    return true;
                }
                return false;
            }
        });
        return found[0];
    }

    /** The text of the dialog: title, message, items, and every TextView in it (buttons too). */
    protected static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        if (dialog instanceof android.app.AlertDialog) {
            ShadowAlertDialog alert = shadowOf((android.app.AlertDialog) dialog);
            // A missing title or message appends as "null".
            text.append(alert.getTitle()).append('\n').append(alert.getMessage()).append('\n');
            // Items are read only for a list dialog.
            if (((android.app.AlertDialog) dialog).getListView() != null) {
                for (CharSequence item : alert.getItems()) text.append(item).append('\n');
            }
        }
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** Clicks a dialog's button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL) and runs what it posts. */
    protected static void click(Dialog dialog, int which) {
        // Only platform and AppCompat dialogs are handled; any other Dialog fails the cast.
        android.widget.Button button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Idling runs what the click posted, such as a dismiss or a listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectText(android.view.View view, StringBuilder text) {
        // Buttons are TextViews, so their labels are collected too.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), text);
        }
    }

    protected static String lastToast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
