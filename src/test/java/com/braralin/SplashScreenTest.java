package com.braralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.braralin.localDB.AppDatabase;
import com.braralin.stubs.SplashApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

public class SplashScreenTest extends AppCase {
    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
    }

    /** Starts SplashScreen as the launcher does, with the language (when not null) and account already stored. */
    private SplashScreen launch(String language, String account) {
        SharedPreferences.Editor editor = prefs().edit();
        if (language != null) editor.putString("app_language", language);
        if (account != null) editor.putString("account_hash", account);
        editor.commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
    }

    private static EditText editText(Dialog dialog) {
        return (EditText) find(dialog.getWindow().getDecorView(), EditText.class);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a request starts so and holds the part. */
    private boolean requested(String start, String part) {
        for (String request : servers.api.requests()) {
            if (request.startsWith(start) && request.contains(part)) return true;
        }
        return false;
    }

    private boolean requested(String start) {
        return requested(start, "");
    }

    private void waitForRequest(final String start, final String part) throws Exception {
        idleUntil(start + "…" + part, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requested(start, part);
            }
        });
    }

    private void waitForRequest(String start) throws Exception {
        waitForRequest(start, "");
    }

    /** The account's refusal dialog: from a stored account, through the update, date and account checks. */
    private Dialog answerFor(String account, String text) throws Exception {
        launch("en", account);
        return dialogWith(text);
    }

    @Test
    public void firstRunStoresAndAppliesTheChosenLanguage() throws Exception {
        SplashScreen splash = launch(null, null);
        AlertDialog dialog = (AlertDialog) dialogWith("Select Language");
        shadowOf(dialog).clickOnItem(2);
        assertEquals("fr", prefs().getString("app_language", null));
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());

        int shown = ShadowDialog.getShownDialogs().size();
        SplashScreen again = launch(null, null);
        assertEquals(View.VISIBLE, again.findViewById(R.id.progressBar).getVisibility());
        // both go on to the account code, in French; their checks end here, not in the next test
        idleUntil("both account-code dialogs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int entries = 0;
                for (Dialog shown : ShadowDialog.getShownDialogs()) {
                    if (dialogText(shown).contains("Saisissez le code du compte")) entries++;
                }
                return entries == 2;
            }
        });
        for (Dialog later : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse("a second language dialog", dialogText(later).contains("Select Language"));
        }
    }

    private static Dialog shadowOfLatest() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutNetworkItWaitsAndCarriesOnOnceConnected() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        launch("en", null);
        Dialog dialog = dialogWith("Waiting for connection");
        String text = dialogText(dialog);
        assertTrue(text, text.contains("Retry") && text.contains("Wi-Fi settings") && text.contains("Cancel"));
        assertFalse(requested("/checkupdate.php"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForRequest("/checkupdate.php?ac=null&d=");
        assertNotNull(connected);
        assertFalse("the waiting dialog closes", dialog.isShowing());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        dialogWith("Enter account code");
        int checks = 0;
        for (String request : servers.api.requests()) if (request.startsWith("/checkupdate.php")) checks++;
        assertEquals("a later broadcast starts no second check", 1, checks);
    }

    @Test
    public void aForcedUpdateOpensTheStore() throws Exception {
        servers.api.object("update").addProperty("versionCode", 74);
        servers.api.object("update").addProperty("force", true);
        final SplashScreen splash = launch("en", null);
        idleUntil("the store", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(splash).peekNextStartedActivity();
                return next != null && "market://details?id=com.braralin".equals(String.valueOf(next.getData()));
            }
        });
    }

    @Test
    public void anOptionalUpdateCanWaitAndTheServerFlagsAreRead() throws Exception {
        servers.api.object("update").addProperty("versionCode", 74);
        servers.api.object("update").addProperty("versionName", "7.4");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        launch("en", null);
        Dialog update = dialogWith("Update available");
        assertTrue(dialogText(update).contains("Version 7.4 is available."));
        assertTrue(dialogText(update).contains("Update now"));
        click(update, DialogInterface.BUTTON_NEGATIVE);
        // the slave flag of the update answer lets a device with a camera connect as slave
        assertTrue(dialogText(dialogWith("Enter account code")).contains("Connect as slave"));
    }

    @Test
    public void aWrongDeviceClockShowsTheDateSettingsUntilItIsRight() throws Exception {
        servers.ntp.setOffsetMillis(2L * 24 * 3600 * 1000);
        SplashScreen splash = launch("en", null);
        Dialog dateDialog = dialogWith("Error Device Date & Time");
        click(dateDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());

        servers.ntp.setOffsetMillis(0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        dialogWith("Enter account code");
        // back from the settings after the recheck went on: no second check, no second dialog
        shadowOf(splash).receiveResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), Activity.RESULT_CANCELED, null);
        settle();
        int entries = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialogText(dialog).contains("Enter account code")) entries++;
        }
        assertEquals(1, entries);
    }

    @Test
    public void theEnteredAccountCodeIsCheckedWithTheDeviceAndRefused() throws Exception {
        launch("en", null);
        Dialog entry = dialogWith("Enter account code");
        editText(entry).setText("1001");
        click(entry, DialogInterface.BUTTON_POSITIVE);
        Dialog refusal = dialogWith("Your subscription expired on 2026-10-31.");
        String text = dialogText(refusal);
        assertTrue(text, text.contains("Failed to authenticate the account") && text.contains("Retry") && text.contains("Cancel"));
        assertFalse("no camera, no slave", text.contains("Connect as slave"));
        assertEquals("1001", prefs().getString("account_hash", null));
        String uid = prefs().getString("dev_uid", "");
        assertTrue(uid, uid.startsWith("BraraLin-") && uid.endsWith(";"));
        waitForRequest("/checkauth.php?ac=1001&u=" + uid + "&m=" + prefs().getString("dev_mac", "")
                + "&s=0&l=en&ms=&sr=0&re=0&vcode=73&vname=7.3&device=mobile&company=full&dname=");
    }

    @Test
    public void aDeviceOverTheLimitIsLoggedOutFromTheListAndTheCheckRepeats() throws Exception {
        AlertDialog devices = (AlertDialog) answerFor("1002", "Device limit reached");
        assertEquals(2, shadowOf(devices).getItems().length);
        assertEquals("Living room : stb:00:1a:79:00:00:21", shadowOf(devices).getItems()[0].toString());
        shadowOf(devices).clickOnItem(0);
        waitForRequest("/logoutdevice.php?id=21&ac=1002");
        idleUntil("the shorter device list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the check repeats 500 ms after the logout's answer
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Dialog latest = shadowOfLatest();
                return latest != devices && latest instanceof AlertDialog && latest.isShowing()
                        && shadowOf((AlertDialog) latest).getItems() != null
                        && shadowOf((AlertDialog) latest).getItems().length == 1;
            }
        });
    }

    @Test
    public void theDeviceNameAskedForIsSentWithTheNextCheck() throws Exception {
        Dialog name = answerFor("1003", "Name this device");
        editText(name).setText("Kitchen");
        click(name, DialogInterface.BUTTON_POSITIVE);
        idleUntil("a check with the name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String request : servers.api.requests()) {
                    if (request.startsWith("/checkauth.php?ac=1003") && request.endsWith("&dname=Kitchen")) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void eachRefusalOffersItsWayOn() throws Exception {
        String notAllowed = dialogText(answerFor("1004", "This device is not allowed"));
        assertTrue(notAllowed, notAllowed.contains("Retry") && notAllowed.contains("Cancel"));

        Dialog pending = answerFor("1005", "Confirm your e-mail");
        assertTrue(dialogText(pending).contains("Self registration"));
        click(pending, DialogInterface.BUTTON_NEUTRAL);
        waitForRequest("/checkauth.php?ac=1005", "&re=1&");

        Dialog failed = answerFor("1006", "The account check failed.");
        assertTrue(dialogText(failed).contains("Back"));
        Dialog carryOn = answerFor("1007", "Your registration is ready.");
        assertTrue(dialogText(carryOn).contains("OK"));
    }

    @Test
    public void anAnswerThatIsNotJsonLeavesTheDeviceNotAuthenticated() throws Exception {
        String text = dialogText(answerFor("1008", "Not authenticated"));
        assertTrue(text, text.contains("Retry") && text.contains("Wi-Fi settings") && text.contains("Account code"));
    }

    @Test
    public void aSlaveAsksForTheCameraThenScansTheMastersCode() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        SplashScreen splash = launch("en", null);
        Dialog entry = dialogWith("Connect as slave");
        click(entry, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // refused: as without a camera, back to the account code
        splash.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Slave mode is not available on this device", lastToast());
        Dialog again = dialogWith("Enter account code");
        assertTrue(again != entry && again.isShowing());

        click(again, DialogInterface.BUTTON_NEUTRAL);

        shadowOf(splash).grantPermissions(Manifest.permission.CAMERA);
        splash.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog scanner = dialogWith("Scan the master's QR code");
        assertNotNull(scanner.findViewById(R.id.qrdecoderview));
    }

    @Test
    public void theSplashAdIsShown() throws Exception {
        final SplashScreen splash = launch("en", null);
        idleUntil("the splash ad", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) splash.findViewById(R.id.adSplashScreen)).getDrawable() != null;
            }
        });
        assertEquals(servers.api.url() + "img/ad-blue.png", AppDatabase.getAppDatabase(splash).adsDao().findByID(14).getImage());
    }

    @Test
    public void backTwiceExits() throws Exception {
        SplashScreen splash = launch("en", null);
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Press Back again to exit", lastToast());
        assertFalse(splash.isFinishing());
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aGrantedAccountLaunchesThePlayer() throws Exception {
        SplashApi.grant("1234");
        servers.api.object("update").addProperty("purchase", true);
        final Activity splash = launch("en", "1234");
        Intent player = playerIntent(splash);
        assertEquals("", player.getStringExtra("s"));
        assertTrue(player.getBooleanExtra("allowSlave", false));
        assertTrue(player.getBooleanExtra("allowPurchase", false));
        assertEquals("2027-12-31", prefs().getString("account_expiry", null));
        assertTrue(splash.isFinishing());
    }
}
