/*
 * Walks the settings panels that are reached from main menu row 5, with openSettings choosing a
 * panel by its row in settingsMenu. Changes made in dialogs and switches are checked directly in
 * the shared preferences, and changes that need a restart must leave a "Restart required" dialog
 * open. The locks test also checks that the stored lock lists take effect right away when zapping
 * by number.
 */
package com.braralin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.braralin.R;
import com.braralin.SplashScreen;
import com.braralin.localDB.AppDatabase;

import org.junit.Test;

/** The settings panels. */
public class SettingsTest extends LiveCase {
    /**
     * Opens the menu, then Settings, then the panel at the given row; the tests use 0 account, 1
     * player, 2 channels, 3 locks, 4 Android settings and 5 information.
     */
    private void openSettings(int panel) {
        openMenu();
        clickRow(R.id.mainmenu, 5);
        clickRow(R.id.settingsMenu, panel);
    }

    @Test
    public void theAccountPanelShowsTheDeviceAndSavesANewCodeBeforeARestart() throws Exception {
        start();
        openSettings(0);
        // The account panel takes the place of the settings list, which comes back only once Save
        // is clicked.
        assertTrue(shown(R.id.settings_accountmanagement) && !shown(R.id.settings_layout));
        assertEquals("1234", text(R.id.settings_account_text));
        assertEquals("Device MAC" + MAC, text(R.id.settings_account_mac_label));
        assertEquals("Expiry date : 2027-12-31", text(R.id.settings_account_expiry_label));
        assertEquals("the slave entry, as slaves are allowed", "Save|Cancel|Connect a slave device|", rows(R.id.accountSettingsMenu));
        ((EditText) view(R.id.settings_account_text)).setText("5678");
        clickRow(R.id.accountSettingsMenu, 0);
        // Save writes the typed code to account_hash at once, before the restart dialog is
        // answered.
        assertEquals("5678", prefs().getString("account_hash", null));
        assertTrue(shown(R.id.settings_layout));
        // Confirming the restart finishes the player only after a short delay, which is why the
        // clock is moved 10 ms before checking.
        click(dialogWith("Restart required"), DialogInterface.BUTTON_POSITIVE);
        later(10);
        assertTrue(player.isFinishing());
        assertEquals(SplashScreen.class.getName(), nextStarted());
    }

    @Test
    public void playerSettingsStoreQualityIdleTimeAspectRatioAndSorting() throws Exception {
        start();
        openSettings(1);
        assertEquals("Change default quality|Change idle time|Change default aspect ratio|", rows(R.id.playerSettingsMenu));
        clickRow(R.id.playerSettingsMenu, 0);
        // Quality item 3 stores 3000; the idle-time and aspect-ratio item 0 each store 0, and the
        // default of -1 in those reads tells a stored zero apart from a missing key.
        chooseItem(dialogWith("Choose quality"), 3);
        assertEquals(3000, prefs().getInt("userDefaultRes", 0));
        clickRow(R.id.playerSettingsMenu, 1);
        chooseItem(dialogWith("Choose time"), 0);
        assertEquals(0, prefs().getInt("user_idle_time", -1));
        clickRow(R.id.playerSettingsMenu, 2);
        chooseItem(dialogWith("Choose aspect ratio"), 0);
        assertEquals(0, prefs().getInt("user_aspect_ratio", -1));
        ((SwitchCompat) view(R.id.sort_az_switch)).setChecked(true);
        assertTrue(prefs().getBoolean("sort_channels", false));
        // The dialog is looked up here only so that the test requires sorting to ask for a
        // restart.
        dialogWith("Restart required");
    }

    @Test
    public void favouritesLocksAndPasswordsAreStoredAndALockedChannelAsksItsPassword() throws Exception {
        // A comma is put into the first channel's name to check that the channel lists, which are
        // stored comma-separated, still line up.
        servers.api.object("live").getAsJsonArray("channels").get(0).getAsJsonObject().addProperty("Name", "News, 24");
        start("lastchannel", "1");
        waitPlaying(1);
        openSettings(2);
        clickRow(R.id.channelsSettingsMenu, 0);
        Dialog favourites = dialogWith("Choose favourite channels");
        // Each row reads as the number, a tab, then the name; the fifth row shows number 10 yet
        // stores "5,", so the stored value is not the displayed number.
        assertEquals("a row a channel, a comma in its name too", "10\tArts Channel", shadowOf((android.app.AlertDialog) favourites).getItems()[4].toString());
        chooseItem(favourites, 4);
        assertEquals("5,", prefs().getString("favorite_channels_list", null));

        // BACK goes from the channels panel back to settingsMenu so that its row 3, Locks, can be
        // opened.
        key(android.view.KeyEvent.KEYCODE_BACK);
        clickRow(R.id.settingsMenu, 3);
        assertTrue(shown(R.id.settings_lockmanagement));
        ((SwitchCompat) view(R.id.lock_menu_switch)).setChecked(true);
        // Server locks start out on; turning them off means only the user's list applies in the
        // zaps at the end of this test.
        SwitchCompat serverLocks = view(R.id.lock_server_channels_switch);
        assertTrue(serverLocks.isChecked());
        serverLocks.setChecked(false);
        assertTrue(prefs().getBoolean("lock_menu", false) && !prefs().getBoolean("lock_server_channels", true));
        clickRow(R.id.lockSettingsMenu, 0);
        enter(dialogWith("Enter new settings password"), "2468");
        assertEquals("Settings password changed", lastToast());
        clickRow(R.id.lockSettingsMenu, 2);
        enter(dialogWith("Enter new channels password"), "1357");
        assertEquals("2468|1357", prefs().getString("lock_menu_password", null) + "|" + prefs().getString("lock_channels_password", null));
        clickRow(R.id.lockSettingsMenu, 1);
        Dialog locks = dialogWith("Choose channels");
        assertEquals("10\tArts Channel", shadowOf((android.app.AlertDialog) locks).getItems()[4].toString());
        chooseItem(locks, 1);
        // Item 1 stores "2,", which locks channel 2 for the number entry below.
        assertEquals("2,", prefs().getString("channels_list_lock", null));

        key(android.view.KeyEvent.KEYCODE_BACK);
        // The second BACK closes the menu as well, so the digits typed next go to channel entry.
        key(android.view.KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.cnt_menu));
        // After the two-second entry delay, channel 2 asks for the channels password set above,
        // while channel 3, which the next test shows as server-locked, plays without asking
        // because server locks are off.
        keys("2");
        later(2000);
        enter(dialogWith("Enter channel password"), "1357");
        waitPlaying(2);
        keys("3");
        later(2000);
        waitPlaying(3);
    }

    @Test
    public void aServerLockedChannelAsksItsPasswordUntilItIsRight() throws Exception {
        // Server locks keep their default here, so moving up from channel 2 to channel 3 asks for
        // lock_channels_password.
        start("lastchannel", "2", "lock_channels_password", "9999");
        waitPlaying(2);
        key(android.view.KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Late Movies", text(R.id.channel_name));
        // The password dialog appears only after a short delay, so the clock is advanced before
        // looking for it.
        later(500);
        enter(dialogWith("Enter channel password"), "0000");
        assertEquals("Wrong password", lastToast());
        // A wrong password brings the dialog back without a new zap; a single playlist request for
        // channel 3 shows that nothing was fetched before the right password.
        enter(dialogWith("Enter channel password"), "9999");
        waitPlaying(3);
        assertEquals(1, requests("/live/3/index.m3u8"));
    }

    @Test
    public void androidSettingsUpdatesLanguageAndResetAll() throws Exception {
        // The server offers version 7.4 against the installed 7.3, so the check below must
        // announce it.
        servers.api.object("update").addProperty("versionCode", 74);
        servers.api.object("update").addProperty("versionName", "7.4");
        start();
        openSettings(4);
        // Panel 4 does not open a panel in the app; it only fires the system settings action.
        assertEquals("android.settings.SETTINGS", nextStarted());
        clickRow(R.id.settingsMenu, 5);
        assertEquals("Version  7.3", text(R.id.settings_information_version));
        clickRow(R.id.informationSettingsMenu, 0);
        later(2000);
        dialogWith("Version 7.4 is available.");
        clickRow(R.id.informationSettingsMenu, 2);
        // Language item 2 stores "fr", and it also asks for a restart.
        chooseItem(dialogWith("Select Language"), 2);
        assertEquals("fr", prefs().getString("app_language", null));
        dialogWith("Restart required");

        clickRow(R.id.informationSettingsMenu, 3);
        // Reset all shows the current code in its dialog; confirming it removes account_hash and
        // empties the EPG table before the restart toast.
        click(dialogWith("Current account code1234"), DialogInterface.BUTTON_POSITIVE);
        later(10);
        assertEquals("The app is restarting", lastToast());
        assertFalse(prefs().contains("account_hash"));
        assertEquals(0, AppDatabase.getAppDatabase(app).epgDao().countEPGs());
    }
}
