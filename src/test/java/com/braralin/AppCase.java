package com.braralin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.braralin.localDB.AppDatabase;
import com.braralin.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** What every test shares: the stand-in servers on 127.0.0.1, a fresh database, and waiting for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected StubServers servers;

    @Before
    public void startServers() throws Exception {
        servers = StubServers.start();
        servers.reset();
    }

    @After
    public void closeDatabase() {
        AppDatabase.destroyInstance();
    }

    /** Runs the main looper (network answers wait on it) until the condition holds, for up to 15 s. */
    protected static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The dialog shown last, once it shows and its title or message contains the text. */
    protected static Dialog dialogWith(final String text) throws Exception {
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

    /** The text of every TextView in the dialog (title, message, items, buttons). */
    protected static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(android.view.View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), text);
        }
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
