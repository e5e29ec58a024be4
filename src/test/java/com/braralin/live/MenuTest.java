/*
 * Drives the live player's main menu: each test starts the player with given preferences, opens
 * the menu, clicks rows by position and then checks which activity was started next or whether the
 * player is finishing. Every clickRow index depends on the row order asserted in the first test,
 * so a reordered menu shifts the indices in all four tests.
 */
package com.braralin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.braralin.CatchUpActivity;
import com.braralin.MainActivity;
import com.braralin.MosaicActivity;
import com.braralin.R;
import com.braralin.SplashScreen;

import org.junit.Test;

/** The main menu. */
public class MenuTest extends LiveCase {
    @Test
    public void liveVodCatchUpAndMosaicEntriesCloseTheMenuAndStartTheirScreens() throws Exception {
        start("lastchannel", "1");
        waitPlaying(1);
        openMenu();
        assertTrue(shown(R.id.cnt_menu));
        // Each label is followed by a bar, so positions 0 to 7 run from Live TV to Quit, and those
        // are the indices clicked below.
        assertEquals("Live TV|VOD|Catch-up|Mosaic|Apps|Settings|Restart|Quit|", rows(R.id.mainmenu));
        clickRow(R.id.mainmenu, 1);
        // VOD both starts MainActivity and closes the menu, which is why the next steps must
        // reopen it before clicking another row.
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertFalse(shown(R.id.cnt_menu));
        // A tap on the video shows the controls, and the menu_selector button then reopens the
        // menu by touch rather than by key.
        tap();
        click(R.id.menu_selector);
        assertTrue(shown(R.id.cnt_menu));
        clickRow(R.id.mainmenu, 2);
        assertEquals(CatchUpActivity.class.getName(), nextStarted());
        // The MENU key reopens the menu between the Catch-up, Mosaic and Live TV entries.
        key(KeyEvent.KEYCODE_MENU);
        clickRow(R.id.mainmenu, 3);
        assertEquals(MosaicActivity.class.getName(), nextStarted());
        key(KeyEvent.KEYCODE_MENU);
        clickRow(R.id.mainmenu, 0);
        assertFalse(shown(R.id.cnt_menu));
        // Live TV only closes the menu, and a null from nextStarted shows that no activity was
        // launched for it.
        assertEquals(null, nextStarted());
    }

    @Test
    public void theAppsGridLaunchesTheChosenApp() throws Exception {
        start();
        openMenu();
        clickRow(R.id.mainmenu, 4);
        assertTrue(shown(R.id.apps_layout) && shown(R.id.cnt_menu));
        // The first tile of the apps grid is built straight from the adapter, and its label is
        // read from its tvName view.
        assertEquals("Braralin", text(((android.widget.GridView) view(R.id.apps_layout)).getAdapter().getView(0, null, null), R.id.tvName));
        clickRow(R.id.apps_layout, 0);
        assertEquals(SplashScreen.class.getName(), nextStarted());
    }

    @Test
    public void lockedSettingsAskThePasswordAndRestartAndQuitEndThePlayer() throws Exception {
        // start takes preference key and value pairs, so the menu lock is on here and its password
        // is 4321.
        start("lock_menu", true, "lock_menu_password", "4321");
        openMenu();
        clickRow(R.id.mainmenu, 5);
        // A wrong password only shows a toast and keeps the settings hidden, so the row has to be
        // clicked again to get a new password dialog.
        enter(dialogWith("Enter settings password"), "1111");
        assertEquals("Wrong password", lastToast());
        assertFalse(shown(R.id.settings_layout));
        clickRow(R.id.mainmenu, 5);
        enter(dialogWith("Enter settings password"), "4321");
        assertTrue(shown(R.id.settings_layout));

        // Restart both finishes the player and starts the splash screen, whereas Quit further down
        // finishes the player without starting anything.
        clickRow(R.id.mainmenu, 6);
        assertTrue(player.isFinishing());
        assertEquals(SplashScreen.class.getName(), nextStarted());
    }

    @Test
    public void quitEndsThePlayer() throws Exception {
        start();
        openMenu();
        clickRow(R.id.mainmenu, 7);
        assertTrue(player.isFinishing());
        assertEquals(null, nextStarted());
    }
}
