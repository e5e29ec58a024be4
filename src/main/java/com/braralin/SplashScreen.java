/*
 * Gates entry to PlayerActivity behind steps chained from the main thread: init sets the locale,
 * asking once; checkConnection waits for a network; checkUpdate and tryUpdate fetch version info
 * and feature flags; checkDateTime compares the clock with NTP; checkAuth picks a route ending in
 * tryAuth and launchPlayer. Server calls run in AsyncTasks whose onPostExecute starts the next
 * step, and a failed update or auth call is retried once on an altered URL chosen by ufirsttime or
 * afirsttime. An accepted slave later signs in by UDP broadcast, awaiting a master's reply on port
 * 56789.
 */
package com.braralin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.network.SntpClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This activity represents the Splash Screen to perform Config. and Authentication before lunch the app.
 */

public class SplashScreen extends Activity {

    private SplashScreen self = this;
    /**
     * Delay in milliseconds between a successful authentication and the start of PlayerActivity,
     * applied in launchPlayer.
     */
    private static int SPLASH_TIME_OUT = 2000;

    private QRCodeReaderView qrCodeReaderView;
    private Toast toast;
    private ProgressBar spinner;

    /**
     * Registered by checkConnection while offline and unregistered once a connection is seen or in
     * onDestroy; null means not registered, which keeps repeated offline calls from registering a
     * second one.
     */
    private BroadcastReceiver networkReceiver=null;
    private IntentFilter intentFilter;
    /**
     * The last parsed auth and update replies; only element 0 of each is ever read.
     */
    private JSONArray authArray, updateArray;
    /**
     * urlString and updateurlString keep the current auth and update URLs between a first try and
     * its fallback; uid and mac are settled once by authenticate; slaves comes from a successful
     * auth reply and goes to PlayerActivity as extra s.
     */
    private String urlString ="" , updateurlString="", uid ,mac, slaves = "";
    private int rid = 0;
    private Handler handler = new Handler();
    /**
     * Editor over sprefs; init and checkAuth reassign both, and each stored change in this class
     * goes through it with commit, which writes synchronously.
     */
    SharedPreferences.Editor seditor;
    private SharedPreferences sprefs;

    /**
     * Compared with the server's versionCode in tryUpdate and sent as vcode in the auth URL.
     */
    int versionCode = 73;
    String versionName = "7.3", accountStored;
    private AlertDialog netdialog = null;
    /**
     * False means CheckAuthTask has already switched urlString to the fallback address; the retry
     * buttons and the update step set it back to true before a new attempt.
     */
    boolean afirsttime = true;
    /**
     * ufirsttime plays the same role for the update URL and is never set back to true, so
     * checkUpdate rebuilds that URL only until the fallback has been tried; infoadded marks that
     * uid and mac are already set for this activity.
     */
    private boolean ufirsttime = true, infoadded = false;
    /**
     * slave stays "0" until a scanned master QR text replaces it and is sent as s; authhash holds
     * the master's hash taken from a UDP reply and is sent as ms.
     */
    private String slave = "0", authhash = "", TAG = "LOGGG";
    /**
     * The UDP listener started by authMaster; cancelled in onDestroy.
     */
    private AsyncTask<Void, Void, String> receiveTask;
    /**
     * Listening socket bound to port 56789 by the first ReceiveTask and reused by later ones;
     * closed in onDestroy.
     */
    private DatagramSocket socket = null;

    /**
     * dtHandler and runnableDT repeat checkDateTime every 5 s while the clock is off; runnableDT
     * is one shared instance so removeCallbacks can cancel the pending repeat.
     */
    private Handler dtHandler = new Handler();
    private Runnable runnableDT;

    /**
     * alertDialogDT is non-null while a clock error is pending, which onActivityResult uses to
     * decide whether to recheck; devicesDialog is a field so the logout callback in tryAuth can
     * dismiss the device list.
     */
    private AlertDialog alertDialogDT=null, devicesDialog;

    /**
     * Read from the update reply in tryUpdate; allowPurchase and allowSlave also go to
     * PlayerActivity as extras, and allowSlave together with a camera decides whether a
     * connect-as-slave button appears.
     */
    private boolean selfregister = false, allowPurchase = false ;
    boolean allowSlave = false;
    /**
     * Sent as sr and re in the auth URL; checkAuth zeroes both, so selfregistration and the resend
     * button call authenticate directly to keep them at 1.
     */
    private int selfRegisterMode = 0, resendMode = 0;
    /**
     * Name typed in the dialog for reply code 4 and sent as dname; empty until then.
     */
    private String deviceName = "";
    /**
     * Posted by authMaster to show failToAuthMaster after 5 s; CheckAuthTask removes it as soon as
     * an auth reply arrives.
     */
    private Runnable authTimeoutRunnable;

    /**
     * Set by a first back press and cleared 2 s later by onKeyDown.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the date settings: checks now in place of the pending recheck, unless a recheck
        // already accepted the date (and went on to the account check).
        if (requestCode == 99 && alertDialogDT != null) {
            dtHandler.removeCallbacks(runnableDT);
            checkDateTime();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lets network and disk work run on the main thread, as the UDP send in
        // sendMessage does when authMaster calls it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // A VmPolicy built with no detect options turns VM checks off.
        StrictMode.VmPolicy.Builder builder =new StrictMode.VmPolicy.Builder();

        StrictMode.setVmPolicy(builder.build());

        // Volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        runnableDT = new Runnable() {
            @Override
            public void run() {
                checkDateTime();
            }
        };
        // Used by checkConnection to register networkReceiver for connectivity changes.
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.setPriority(1000);

        // init runs last because the steps it starts use intentFilter and, later, runnableDT.
        init();
    }

    /**
     * Applies the stored language, or on first start asks for one, then sets the layout and starts
     * checkConnection. The layout is set only after the locale is updated, so its strings come out
     * in the chosen language.
     */
    public void init() {
        sprefs = getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        seditor = sprefs.edit();
        // An empty value means no language has been chosen yet; the dialog below stores one.
        String langPrefString = sprefs.getString("app_language", "");
        if (langPrefString.equals("")) {
            // Creating sources of options
            CharSequence Languages[]=new CharSequence[] {" Arabic ", " English ", " French "};
            // Creating and Building the Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.splashScreenDialogTheme);
            builder.setTitle("Select Language");
            // Index 1 preselects English; the list order Arabic, English, French matches the cases
            // of the switch below.
            int languagePrefIndex = 1;
            builder.setSingleChoiceItems(Languages, languagePrefIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String language = "en";
                    // Maps the tapped row to a language code; any other index keeps en.
                    switch (which) {
                        case 0:
                            language = "ar";
                            break;
                        case 1:
                            language = "en";
                            break;
                        case 2:
                            language = "fr";
                            break;
                    }
                    seditor.putString("app_language",language);
                    seditor.putInt("app_language_index",which);
                    seditor.commit();
                    // Sets the process default locale and the base context's resource
                    // configuration, so both getString calls and views inflated afterwards use the
                    // new language.
                    Locale locale = new Locale(language);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                    dialog.dismiss();

                    setContentView(R.layout.activity_splash);
                    spinner=  findViewById(R.id.progressBar);
                    spinner.setVisibility(View.VISIBLE);

                    // Posting defers checkConnection until this click callback has returned.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkConnection();
                        }
                    });
                }
            });
            // Create the Dialog
            builder.create().show();
        }
        else {
            String language = sprefs.getString("app_language", "en");
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            setContentView(R.layout.activity_splash);
            spinner=  findViewById(R.id.progressBar);
            spinner.setVisibility(View.VISIBLE);

            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkConnection();
                }
            });
        }
    }

    /**
     * Either waits for a network or moves on to checkUpdate. Offline, it registers networkReceiver
     * once and shows a non-cancelable dialog on each call; the receiver calls this method again
     * when a connection appears, and so do the Retry and Wi-Fi settings buttons. Online, it
     * dismisses the waiting dialog and removes the receiver before starting the update step.
     */
    public void checkConnection() {
        if (!isNetworkAvailable()) {
            // The null check keeps repeated offline calls from registering a second receiver.
            if(networkReceiver==null){
                networkReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        NetworkInfo activeNetInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        // Broadcasts also arrive for disconnects; only a connected network
                        // restarts the check.
                        if (activeNetInfo != null && activeNetInfo.isConnected()) {
                            checkConnection();
                            Toast.makeText(context,getResources().getString(R.string.tryingtoconnect)+" ...",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(context,getResources().getString(R.string.waitingforconnection)+" ...",Toast.LENGTH_SHORT).show();
                        }
                    }
                };
              registerReceiver(networkReceiver, intentFilter );
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this,R.style.splashScreenDialogTheme);
            // Not cancelable, so leaving it takes one of its three buttons.
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.waitingforconnection)+" ...");
            builder.setMessage(getResources().getString(R.string.checknetworksettings)+"\n"+getResources().getString(R.string.contactsupport));
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
            });
            builder.setNeutralButton(getResources().getString(R.string.wifisettings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // checkConnection runs right away while settings open, so if the network is
                    // still down another waiting dialog is created.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    checkConnection();
                }
            });

            builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    checkConnection();
                }
            });

            // Only the latest dialog is kept here; earlier ones were dismissed when their buttons
            // were tapped.
            netdialog = builder.create();
            netdialog.show();
            Toast.makeText(this,getResources().getString(R.string.networkunavailable), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Connected: the waiting dialog and the receiver have done their part.
            if (netdialog != null) netdialog.dismiss();
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
            checkUpdate();

            // checkUpdate only starts a background task, so this call runs without waiting for the
            // update reply.
            DatabaseInitializer.updateSplashADs(AppDatabase.getAppDatabase(this), this);
        }
    }

    /**
     * True only when an active network exists and reports connected; a null active network counts
     * as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo!=null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        if(networkReceiver!=null){
            unregisterReceiver(networkReceiver);
        }
        if(netdialog!=null) {
            netdialog.dismiss();
        }
        // Ends the LAN listener and frees its port.
        if (receiveTask != null) receiveTask.cancel(true);
        // Closing the socket makes a receive call blocked in ReceiveTask throw, so its loop can
        // notice the cancel and end.
        if (socket != null) socket.close();
        super.onDestroy();
    }

    /**
     * Fetches the update URL with OkHttp on a pool thread. On failure onPostExecute retries once
     * on the fallback address, and after a second failure restores the primary URL and goes on to
     * checkDateTime, so an unreachable update server does not stop sign-in.
     */
    private class CheckUpdateTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(strings[0])
                    .build();

            try {
                okhttp3.Response response = client.newCall(request).execute();
                // Any non-success status or I/O error becomes null, which onPostExecute treats as
                // a failed try.
                if (response.isSuccessful()) {
                    return response.body().string();
                } else {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                if (ufirsttime) {
                    // Retry once with the alternate server address
                    StringBuilder stringBuilder = new StringBuilder(updateurlString);
                    // Inserting ".ddns" at index 15 shifts later characters by 5, so the "1"
                    // inserted at index 25 lands before what was index 20:
                    // "abcdefghijklmnopqrstuvw" becomes "abcdefghijklmno.ddnspqrst1uvw".
                    stringBuilder.insert(15, ".ddns");
                    stringBuilder.insert(25, "1");
                    updateurlString = stringBuilder.toString();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkingforupdate)+" ... ...", Toast.LENGTH_SHORT).show();
                    ufirsttime = false;
                    new CheckUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateurlString);
                } else {
                    // Undoes both inserts in reverse order: deleteCharAt(25) drops the "1", then
                    // delete(15, 20) drops ".ddns", giving back the primary URL; deleting ".ddns"
                    // first would move the "1" to index 20.
                    StringBuilder stringBuilder = new StringBuilder(updateurlString);
                    stringBuilder.deleteCharAt(25);
                    stringBuilder.delete(15, 20);
                    updateurlString = stringBuilder.toString();
                    // Sets up a primary-address try for the auth call that follows checkDateTime.
                    afirsttime = true;
                    checkDateTime();
                }
            } else {
                tryUpdate(result);
            }
        }
    }

    /**
     * Same fetch as CheckUpdateTask but for the auth URL; each reply, including the final failure,
     * ends in tryAuth.
     */
    private class CheckAuthTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(strings[0])
                    .build();

            try {
                okhttp3.Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                } else {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // Any reply, good or bad, stops the master timeout that authMaster may have posted.
            handler.removeCallbacks(authTimeoutRunnable);
            if (result == null) {
                if (afirsttime) {
                    // Retry once with the alternate server address
                    StringBuilder stringBuilder = new StringBuilder(urlString);
                    stringBuilder.insert(15, ".ddns");
                    stringBuilder.insert(25, "1");
                    urlString = stringBuilder.toString();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.authenticating)+" ... ...", Toast.LENGTH_SHORT).show();
                    afirsttime = false;
                    new CheckAuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
                }
                else {
                    StringBuilder stringBuilder = new StringBuilder(urlString);
                    stringBuilder.deleteCharAt(25);
                    stringBuilder.delete(15, 20);
                    urlString = stringBuilder.toString();
                    // "{}" is a JSON object, not an array, so the JSONArray parse in tryAuth
                    // throws and it shows its cannot-reach-server dialog.
                    tryAuth("{}");
                }
            } else {
                tryAuth(result);
            }
        }
    }

    /**
     * Queries the NTP server at PlayerActivity.ntpURL with a 5 s timeout and compares its time
     * with the device clock. A gap beyond 86,000,000 ms, just under the 86,400,000 ms of a day,
     * shows a settings-or-quit dialog and schedules another check in 5 s, and the chain stops
     * there until a check passes. A gap within range, or a failed NTP query, goes on to checkAuth,
     * so without NTP access the clock is not checked.
     */
    @SuppressLint("StaticFieldLeak")
    private void checkDateTime() {
        final SntpClient ntpClient = new SntpClient();
            new AsyncTask<Void, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    return ntpClient.requestTime(PlayerActivity.ntpURL, 5000);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    boolean success = result;
                    if (success) {
                        Date ntpTime = new Date(ntpClient.getNtpTime());
                        Date currentTime = new Date();
                        System.out.println(ntpTime.toString());
                        DateFormat sdf;
                            sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
                            System.out.println("NTP : "+sdf.format(ntpTime));
                            System.out.println("Device : "+sdf.format(currentTime));
                        // Positive when the device clock is behind. Example: a device two days
                        // behind gives about 172,800,000, over the limit; one 10 hours ahead gives
                        // about -36,000,000, which is accepted.
                        long difference = ntpTime.getTime() - currentTime.getTime();
                        if (difference > 86000000 || difference < -86000000){

                            // A dialog already on screen is kept, so the 5 s repeats do not stack
                            // copies.
                            if ( alertDialogDT==null || !alertDialogDT.isShowing()) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.splashScreenDialogTheme);
                                builder.setTitle("Error Device Date & Time");
                                builder.setMessage("Please go to settings and fix device date and time to start the app." + "\n" + getResources().getString(R.string.contactsupport));

                                builder.setPositiveButton(getResources().getString(R.string.btn_settings_txt), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                                        // Request code 99 is matched in onActivityResult to
                                        // recheck at once on return.
                                        startActivityForResult(intent, 99);
                                    }
                                });
                                builder.setNegativeButton(getResources().getString(R.string.menu_Quit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();

                                    }
                                });
                                // Create the AlertDialog object and show it
                                alertDialogDT = builder.create();
                                alertDialogDT.show();
                            }

                            // Keeps rechecking every 5 s, whether or not the dialog is still
                            // showing, until the clock passes.
                            dtHandler.postDelayed(runnableDT, 5000);

                            // Stops here, so checkAuth is not reached while the clock is off.
                            return;
                        }else{
                            // Clearing alertDialogDT also tells onActivityResult not to recheck on
                            // a later return.
                            if (alertDialogDT!=null) alertDialogDT.dismiss();
                            alertDialogDT = null;
                            dtHandler.removeCallbacks(runnableDT);
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Error Device Date & Time", Toast.LENGTH_LONG).show();
                    }
                        checkAuth();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chooses how to authenticate from stored state: with an account code and the master/slave
     * flag it asks a master over the LAN, with only a code it asks the server, and with no code it
     * prompts for one. It zeroes selfRegisterMode and resendMode, so calls that go through here
     * are plain sign-ins.
     */
    public void checkAuth() {
        // Re-reads the preferences, since callers often commit a new account code just before
        // calling.
        sprefs = getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE);
        seditor = sprefs.edit();
        selfRegisterMode = 0;
        resendMode = 0;
        accountStored = sprefs.getString("account_hash", null);
        if (accountStored != null) {
            boolean masterslave = sprefs.getBoolean("masterslave", false);
            if (masterslave) {
                authMaster();
            } else
            {
                authenticate();
            }
        } else
        {
            checkAuth2();
        }
    }

    /**
     * Returns the SHA-512 of base's default-charset bytes as 128 lowercase hex digits, or an empty
     * string if SHA-512 is unavailable. Adding 0x100 to each unsigned byte forces three hex digits
     * so substring(1) keeps two with any leading zero: byte 0x0a gives 266, "10a", then "0a"; byte
     * 0xff gives 511, "1ff", then "ff".
     */
    private String hash512(String base) {
        StringBuilder hexString = new StringBuilder();
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] hash = digest.digest(base.getBytes());
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toString((0xff & hash[i]) + 0x100, 16).substring(1);
                hexString.append(hex);
            }
        } catch(NoSuchAlgorithmException ex){
            ex.printStackTrace();
        }
        return hexString.toString();
    }

    /**
     * Shown when no master has answered within 5 s of authMaster. Retry broadcasts again; Cancel
     * clears the master/slave flag so the next start asks the server directly, then closes the
     * screen; Wi-Fi settings restarts the chain from checkConnection.
     */
    private void failToAuthMaster() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.splashScreenDialogTheme);
        builder.setTitle(getResources().getString(R.string.failedtoauthtomaster));
        builder.setMessage(getResources().getString(R.string.masteronline)+"\n"+getResources().getString(R.string.contactsupport));
        final TextView input = new EditText(builder.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        input.setText(accountStored);
        input.setTextColor(Color.WHITE);
        builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                authMaster();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                seditor.putBoolean("masterslave", false);
                seditor.commit();
                finish();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.wifisettings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                checkConnection();
            }
        });
        AlertDialog alertDialog = builder.show();
        // Focus starts on Retry.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    }

    /**
     * Starts a fresh listener, broadcasts a 258-character request made of the hash of
     * PlayerActivity.prefsName, "S", the hash of the account code and "A", then posts a 5 s
     * timeout. A master's reply makes ReceiveTask call authenticate, whose CheckAuthTask removes
     * the timeout; with no reply, failToAuthMaster appears.
     */
    private void authMaster() {
        // A running listener is cancelled first; old and new tasks use the same socket field.
        if (receiveTask!=null && receiveTask.getStatus()== AsyncTask.Status.RUNNING) receiveTask.cancel(true);
        // Started before the request is sent, so a listener is in place when a master replies.
        receiveTask = new ReceiveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        String data = hash512(PlayerActivity.prefsName) + "S" + hash512(accountStored) + "A";
        sendMessage(data, null);
        authTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                failToAuthMaster();
            }
        };
        handler.postDelayed(authTimeoutRunnable, 5000);
    }

    /**
     * Returns the screen diagonal in inches from pixel counts and physical dpi: 1080 by 1920
     * pixels at 400 dpi on both axes gives 2.7 and 4.8 inches, and sqrt(7.29 + 23.04) is about
     * 5.51; checkUpdate sends it as d.
     */
    private double getDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float x = (float) dm.widthPixels / dm.xdpi;
        float y = (float) dm.heightPixels / dm.ydpi;
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /**
     * Builds the update URL while ufirsttime holds and starts CheckUpdateTask; once the fallback
     * has been tried, the stored URL is reused. accountStored is loaded by checkAuth, so on the
     * first pass it is still null and string concatenation writes the text null as ac.
     */
    private void checkUpdate() {
        String language = sprefs.getString("app_language", "en");
        if (ufirsttime) {
            updateurlString = PlayerActivity.clientapiURL+"checkupdate.php?ac="+accountStored+"&d="+getDisplaySize()+"&device=mobile&company=full&l="+language;
        }
        new CheckUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateurlString);
    }

    /**
     * Reads element 0 of the update reply. A versionCode above this build's 73 leads to the store,
     * at once if force is true or else through an update-now-or-later dialog; update now and
     * forced updates end the chain there. Later and no newer version both read the selfregister,
     * purchase and slave flags, and they and an unparsable reply go on to checkDateTime.
     */
    private void tryUpdate(String result) {
        try {
            updateArray = new JSONArray(result);
            // A missing versionCode throws JSONException, which the outer catch turns into a plain
            // continue.
            if (updateArray.getJSONObject(0).getInt("versionCode") > versionCode) {
                if (updateArray.getJSONObject(0).getBoolean("force")) {
                    updateApp();
                    return;
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.splashScreenDialogTheme);
                    builder.setTitle(getResources().getString(R.string.updateavailable));
                    builder.setMessage(getResources().getString(R.string.version)+" "+updateArray.getJSONObject(0).getString("versionName") + " "+getResources().getString(R.string.isavailable)+"\n" + updateArray.getJSONObject(0).getString("updateMessage"));
                    builder.setPositiveButton(getResources().getString(R.string.updatenow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            updateApp();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.updatelater), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            afirsttime = true;
                            try {
                                selfregister = updateArray.getJSONObject(0).getBoolean("selfregister");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                allowPurchase = updateArray.getJSONObject(0).getBoolean("purchase");
                                allowSlave = updateArray.getJSONObject(0).getBoolean("slave");
                                Log.e("purchaseB", String.valueOf(allowPurchase));
                                Log.e("purchaseB1", String.valueOf(allowSlave));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            checkDateTime();
                            return;
                        }
                    });

                    builder.show();
                    return;
                }
            }
            try {
                selfregister = updateArray.getJSONObject(0).getBoolean("selfregister");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // purchase and slave share one try, so a missing purchase key also leaves allowSlave
            // at its previous value.
            try {
                allowPurchase = updateArray.getJSONObject(0).getBoolean("purchase");
                allowSlave = updateArray.getJSONObject(0).getBoolean("slave");
                Log.e("purchaseB", String.valueOf(allowPurchase));
                Log.e("purchaseB1", String.valueOf(allowSlave));
            } catch (Exception e) {
                e.printStackTrace();
            }
            afirsttime = true;
            checkDateTime();
        } catch (JSONException e) {
            e.printStackTrace();
            // An unparsable reply or an empty array keeps the current flags and still continues.
            afirsttime = true;
            checkDateTime();
        }
    }

    /**
     * Opens the store page for this package through the market: scheme, or in a browser when no
     * app handles that scheme; the splash screen stays open and no further step starts.
     */
    private void updateApp() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.updating)+" ...", Toast.LENGTH_LONG).show();
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Acts on the server's auth reply, with element 0's authenticated code picking the branch: 1
     * stores the expiry and related values and launches the player; 3 lists signed-in devices so
     * one can be signed out; 4 asks for a device name; -2, -3 and other codes show the message
     * with the account code to edit and retry. In self-registration mode the message shows with
     * Quit. Except for 1 and 3, each branch ends by showing builder after the optional failed and
     * continue buttons.
     */
    private void tryAuth(String result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.splashScreenDialogTheme);
        // builder1 is the second dialog, used to edit the account code from the device list.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(SplashScreen.this, R.style.splashScreenDialogTheme);
        // One EditText serves whichever branch shows it.
        final EditText input = new EditText(builder.getContext());

        try {
            authArray = new JSONArray(result);
            Log.e("authArray", String.valueOf(authArray));
            // selfRegisterMode is still 1 after a selfregistration submit, as authenticate does
            // not reset it.
            if (selfRegisterMode==0){
                if (authArray.getJSONObject(0).getString("authenticated").equals("1")){
                    seditor.putString("account_expiry", authArray.getJSONObject(0).getString("account_expiry"));
                    // In with a scanned master's code: a slave from now on, whose next start asks its master.
                    if (!slave.equals("0")) seditor.putBoolean("masterslave", true);
                    seditor.commit();
                    try{
                        // slaves and rid are optional: a missing slaves key becomes empty and a
                        // missing rid leaves the stored value unchanged.
                        slaves = authArray.getJSONObject(0).getString("slaves");
                    } catch (JSONException e){
                        e.printStackTrace();
                        slaves = "";
                    }
                    try{
                        seditor.putInt("rid",authArray.getJSONObject(0).getInt("rid"));
                        seditor.commit();
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    launchPlayer();
                    return;
                }
                else if (authArray.getJSONObject(0).getString("authenticated").equals("3")) {
                    // Code 3 lists the account's signed-in devices so one can be signed out.
                    builder.setTitle(authArray.getJSONObject(0).getString("message"));

                    // The devices value is read as text and then parsed as an array.
                    JSONArray devices = new JSONArray(authArray.getJSONObject(0).getString("devices"));

                    // With an empty list nothing is shown and the method returns without a dialog.
                    if (devices.length()>0){

                        List<String> items = new ArrayList<>();
                        final List<Integer> deviceIds = new ArrayList<Integer>();
                        // Rows read "name : mac", and deviceIds keeps each row's id at the same
                        // index for the tap handler.
                        for (int i = 0; i < devices.length(); i++) {
                            items.add(devices.getJSONObject(i).getString("name") +" : "+ devices.getJSONObject(i).getString("mac"));
                            deviceIds.add(devices.getJSONObject(i).getInt("id"));
                        }

                        builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int deviceIndex) {
                                ApiInterface apiService =
                                        ApiService.getClient(accountStored, PlayerActivity.clientapiURL, uid, mac).create(ApiInterface.class);
                                // Signs the tapped device out on the server, with the current
                                // account, uid and mac given to the client.
                                Call<Integer> call = apiService.logoutDevice(deviceIds.get(deviceIndex));
                                call.enqueue(new Callback<Integer>() {
                                    @Override
                                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                                        // A reply of 1 means success; after 500 ms the list closes
                                        // and checkAuth runs again.
                                        if (response.body()==1){
                                            final Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    devicesDialog.dismiss();
                                                    checkAuth();
                                                }
                                            }, 500);

                                        }else {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failedtologoutdevice), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Integer> call, Throwable t) {
                                        // Log error here since request failed.
                                        t.printStackTrace();
                                    }
                                });

                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.menu_Quit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.cancel();
                                finish();
                            }
                        });

                        // Opens builder1 to edit the code; Retry there stores it and restarts
                        // checkAuth.
                        builder.setNegativeButton(getResources().getString(R.string.accountcode), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                builder1.setTitle(getResources().getString(R.string.accountcode));

                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                builder1.setView(input);
                                input.setText(accountStored);
                                input.setTextColor(Color.WHITE);
                                builder1.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog1, int i) {
                                        accountStored = input.getText().toString();
                                        seditor.putString("account_hash",accountStored);
                                        seditor.commit();
                                        afirsttime = true;
                                        checkAuth();
                                    }
                                });

                                builder1.show();
                            }
                        });

                        devicesDialog = builder.create();
                        devicesDialog.show();
                    }
                    // The device list stays open, and its rows and buttons drive what comes next.
                    return;

                }
                else if (authArray.getJSONObject(0).getString("authenticated").equals("4")) {
                    // Code 4 asks for a device name, which authenticate sends as dname on the next
                    // try; the dialog is shown at the end of the method.
                    builder.setTitle(authArray.getJSONObject(0).getString("message"));

                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);
                    input.setTextColor(Color.WHITE);
                    builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            deviceName = input.getText().toString();
                            afirsttime = true;
                            checkAuth();
                        }
                    });

                }else if (authArray.getJSONObject(0).getString("authenticated").equals("-2")) {
                    // Like the general failure below, but without the slave or resend options.
                    builder.setMessage(authArray.getJSONObject(0).getString("message"));

                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);
                    input.setText(accountStored);
                    builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            accountStored = input.getText().toString();
                            seditor.putString("account_hash",accountStored);
                            seditor.commit();
                            afirsttime = true;
                            checkAuth();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
                }
                else {
                    builder.setMessage(authArray.getJSONObject(0).getString("message"));

                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);
                    input.setText(accountStored);
                    builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            accountStored = input.getText().toString();
                            seditor.putString("account_hash",accountStored);
                            seditor.commit();
                            afirsttime = true;
                            checkAuth();
                        }
                    });

                    // -3 concerns self registration: Cancel quits, and when resendemail is "1" an
                    // extra button asks the server to resend.
                    if (authArray.getJSONObject(0).getString("authenticated").equals("-3")) {

                        builder.setTitle(getResources().getString(R.string.selfregistration));
                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        });
                        try {
                            if (authArray.getJSONObject(0).getString("resendemail").equals("1")) {
                                builder.setNeutralButton(getResources().getString(R.string.resendemail), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        resendMode = 1;
                                        selfRegisterMode = 0;
                                        afirsttime = true;
                                        // Calls authenticate directly because checkAuth would zero
                                        // resendMode.
                                        authenticate();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        builder.setTitle(getResources().getString(R.string.failedtoauthac));

                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        });
                        // Offered only on devices with a camera when the update reply allowed
                        // slaves.
                        if (checkCameraHardware()&&allowSlave) {
                            builder.setNeutralButton(getResources().getString(R.string.connectasslave), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    accountStored = input.getText().toString();
                                    seditor.putString("account_hash",accountStored);
                                    seditor.commit();
                                    afirsttime = true;
                                    dialog.cancel();
                                    checkSlave();
                                }
                            });
                        }

                    }

                }
            } else {
                // In self-registration mode any reply shows its message with a Quit button,
                // whatever its code.
                builder.setTitle(getResources().getString(R.string.selfregistration));
                builder.setMessage(authArray.getJSONObject(0).getString("message"));
                builder.setPositiveButton(getResources().getString(R.string.menu_Quit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                        finish();
                    }
                });
            }
            // failed and continue each replace the negative button, failed with Back and continue
            // with OK; with both true, continue wins because it is set last. A missing failed key
            // throws before continue is read.
            try {
                if (authArray.getJSONObject(0).getBoolean("failed")){
                    builder.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            checkAuth();
                        }
                    });
                }
                if (authArray.getJSONObject(0).getBoolean("continue")){
                    builder.setNegativeButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Leaves self-registration mode and retries sign-in directly, keeping
                            // resendMode as it is.
                            selfRegisterMode = 0;
                            authenticate();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.show();
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached when the reply is not an array whose first object has authenticated,
            // including the "{}" sent after both addresses fail.
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.notauth));
            builder.setMessage(getResources().getString(R.string.failedtoauthserver)+"\n"+getResources().getString(R.string.contactsupport));
            builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    afirsttime = true;
                    checkAuth();
                }
            });
            builder.setNeutralButton(getResources().getString(R.string.wifisettings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    checkConnection();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.accountcode), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reuses the same builder: it gets a new title, the account field and new
                    // buttons, then a second dialog is shown; the message is kept.
                    builder.setTitle(getResources().getString(R.string.failedtoauthac));
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);
                    input.setText(accountStored);
                    input.setTextColor(Color.WHITE);
                    builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int i) {
                            accountStored = input.getText().toString();
                            seditor.putString("account_hash",accountStored);
                            seditor.commit();
                            afirsttime = true;
                            checkAuth();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            dialog1.cancel();
                            finish();
                        }
                    });
                    if (checkCameraHardware()&&allowSlave) {
                        builder.setNeutralButton(getResources().getString(R.string.connectasslave), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which) {
                                accountStored = input.getText().toString();
                                seditor.putString("account_hash",accountStored);
                                seditor.commit();
                                afirsttime = true;
                                dialog1.cancel();
                                checkSlave();
                            }
                        });
                    }
                    builder.show();
                }
            });

            AlertDialog alertDialog=builder.create();
            alertDialog.show();
        }
    }

    /**
     * Back needs two presses within 2 s to exit: the first sets the flag and shows a hint, and a
     * second while it is set ends the task and the process. Example: presses at 0 s and 1.5 s
     * exit; presses at 0 s and 2.5 s only show the hint twice. Other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (doubleBackToExitPressedOnce) {
                    finishAndRemoveTask();
                    finish();
                    System.exit(0);
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getResources().getString(R.string.clickbacktoexit), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
                // Consumed, so a single press never closes the screen.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the auth URL from current state and starts CheckAuthTask. On the first try of this
     * activity it also settles uid and mac: a stored uid ending in ";" is reused, one starting
     * with prefsName gets a random number and ";" appended, and anything else is rebuilt from
     * prefsName, the device UUID, the current time and a random number. The new uid is stored, so
     * later starts reuse it.
     */
    private void authenticate() {
        // infoadded limits this block to once per activity; afirsttime skips it during a fallback
        // try.
        if (afirsttime!=false && infoadded==false) {
            String auid = sprefs.getString("dev_uid", null);
            if (auid != null) {
                if (auid.endsWith(";")){
                    uid = auid;
                }else {
                    Random rand = new Random();
                    // n runs from 0 to 999998.
                    int n = rand.nextInt(999999);
                    String nuid;
                    if (auid.startsWith(PlayerActivity.prefsName)) {
                        nuid = auid + n + ";";
                    } else {
                        DeviceUuidFactory device = new DeviceUuidFactory(this);
                        nuid = PlayerActivity.prefsName + "-" + device.getDeviceUuid().toString() + "-" + System.currentTimeMillis() + n+";";
                    }
                    uid = nuid;
                    seditor.putString("dev_uid", nuid);
                    seditor.commit();
                }
            }else {
                DeviceUuidFactory device = new DeviceUuidFactory(this);
                Random rand = new Random();
                int n = rand.nextInt(999999);
                String nuid = PlayerActivity.prefsName + "-" + device.getDeviceUuid().toString() + "-" + System.currentTimeMillis() + n+";";
                uid = nuid;
                seditor.putString("dev_uid", nuid);
                seditor.commit();
            }
            String amac = sprefs.getString("dev_mac", null);
            // A stored value is kept only if it starts with stb or mobile; otherwise it is
            // replaced by the mobile: form from getMacAddr.
            if (amac == null || (!amac.startsWith("stb") && !amac.startsWith("mobile"))) {
                mac = getMacAddr(getApplicationContext());
                seditor.putString("dev_mac", mac);
                seditor.commit();
            }else {
                mac = amac;
            }
            infoadded = true;
        }
        String language = sprefs.getString("app_language", "en");
        // Values are joined as they are: ac account code, u uid, m mac, s slave code, l language,
        // ms master hash, sr and re the two modes, dname device name.
        String rString = PlayerActivity.clientapiURL + "checkauth.php?ac=" + accountStored + "&u="+uid+"&m="+mac+"&s="+slave+"&l="+language+ "&ms="+authhash+"&sr="+selfRegisterMode+"&re="+resendMode+"&vcode=" + versionCode + "&vname=" + versionName + "&device=mobile&company=full&dname="+deviceName;
        // Kept in urlString so CheckAuthTask can rewrite it for the fallback try.
        urlString = rString;
        new CheckAuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
    }

    /**
     * Not a hardware address: returns "mobile:" followed by the Settings.Secure ANDROID_ID value,
     * which authenticate stores as dev_mac.
     */
    public static String getMacAddr(Context context) {
        return "mobile"+":"+Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Prompts for an account code: OK stores it and restarts checkAuth, Cancel closes the screen,
     * and with a camera and allowSlave a third button stores the code and starts the slave QR
     * scan.
     */
    final void checkAuth2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.splashScreenDialogTheme);
        builder.setTitle(getResources().getString(R.string.enteraccountcode));

        final EditText input = new EditText(builder.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountStored = input.getText().toString();
                seditor.putString("account_hash",accountStored);
                seditor.commit();
                afirsttime = true;
                checkAuth();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                finish();
            }
        });
        if (checkCameraHardware()&&allowSlave) {
            builder.setNeutralButton(getResources().getString(R.string.connectasslave), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    accountStored = input.getText().toString();
                    seditor.putString("account_hash",accountStored);
                    seditor.commit();
                    afirsttime = true;
                    dialog.cancel();
                    checkSlave();
                }
            });
        }

        builder.show();
    }

    /**
     * Handles the camera request that checkSlave makes with code 2; a grant opens the scanner.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as refused.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scanMaster();
        } else if (requestCode == 2) {
            // Refused: as on a device without a camera.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.slavenotavailable), Toast.LENGTH_LONG).show();
            checkAuth2();
        }
    }

    /**
     * API levels above 22 grant the camera permission at run time; until it is granted the scan
     * waits for onRequestPermissionsResult.
     */
    final void checkSlave() {
        if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        } else {
            scanMaster();
        }
    }

    /**
     * Shows a QR scanner on the back camera. A read code becomes slave, which authenticate sends
     * as s; if the server accepts it, tryAuth stores the master/slave flag. The dialog's button,
     * labelled cancel, opens the same account code prompt as checkAuth2, and without a camera the
     * method goes straight to checkAuth2.
     */
    private void scanMaster() {
        AlertDialog.Builder qrbuilder;
        if (checkCameraHardware()) {
            qrbuilder = new AlertDialog.Builder(SplashScreen.this, R.style.splashScreenDialogTheme);
            qrbuilder.setTitle(getResources().getString(R.string.slavescanqr));

            LayoutInflater inflater = LayoutInflater.from(SplashScreen.this);
            View myView = inflater.inflate(R.layout.qrscanner, null);
            qrbuilder.setView(myView);

            qrbuilder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.splashScreenDialogTheme);
                    builder.setTitle(getResources().getString(R.string.enteraccountcode));

                    final EditText input = new EditText(builder.getContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            accountStored = input.getText().toString();
                            seditor.putString("account_hash",accountStored);
                            seditor.commit();
                            afirsttime = true;
                            checkAuth();
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    if (checkCameraHardware()&&allowSlave) {
                        builder.setNeutralButton(getResources().getString(R.string.connectasslave), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                accountStored = input.getText().toString();
                                seditor.putString("account_hash",accountStored);
                                seditor.commit();
                                afirsttime = true;
                                dialog.cancel();
                                checkSlave();
                            }
                        });
                    }
                    builder.show();
                }
            });
            // Create the AlertDialog object
            final AlertDialog scanDialog = qrbuilder.create();

            // The reader view comes from the inflated layout and is set up before the dialog is
            // shown.
            qrCodeReaderView = (QRCodeReaderView) myView.findViewById(R.id.qrdecoderview);
            qrCodeReaderView.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener() {
                @Override
                public void onQRCodeRead(String text, PointF[] points) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.authslave)+" ...", Toast.LENGTH_SHORT).show();
                    slave = text;
                    // The buttons that lead here set afirsttime first, so this is a
                    // primary-address try.
                    authenticate();
                    scanDialog.dismiss();
                }
            });

            qrCodeReaderView.setQRDecodingEnabled(true);
            // Refocuses every 2000 ms.
            qrCodeReaderView.setAutofocusInterval(2000L);
            qrCodeReaderView.setBackCamera();

            scanDialog.show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.slavenotavailable), Toast.LENGTH_LONG).show();
            checkAuth2();
        }
    }

    /**
     * True if the device reports a back, front or any camera; gates the slave option and
     * scanMaster.
     */
    final boolean checkCameraHardware() {
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            //If the hardware has a rear camera
            return true;
        } else if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            //If no camera but has a front camera available
            return true;
        } else if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return true;
        } else {
            //No camera found
            return false;
        }
    }

    /**
     * Asks for an email address, stores it as the account code and calls authenticate with
     * selfRegisterMode 1; checkAuth is bypassed because it would reset the mode. Back returns to
     * checkAuth and a plain sign-in.
     */
    final void selfregistration() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.splashScreenDialogTheme);
        builder.setTitle(getResources().getString(R.string.enteremailaddress));

        final EditText input = new EditText(builder.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accountStored = input.getText().toString();
                seditor.putString("account_hash",accountStored);
                seditor.commit();
                afirsttime = true;
                selfRegisterMode = 1;
                authenticate();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                finish();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                checkAuth();
            }
        });

        builder.show();
    }

    /**
     * Opens PlayerActivity.purchaseWebPageUri in whichever app handles a view intent for it.
     */
    final void openPurchaseWebPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PlayerActivity.purchaseWebPageUri)));
    }

    /**
     * Finds the LAN broadcast address, first from the first interface that is up, not loopback and
     * has one, else from the Wi-Fi DHCP lease; returns null if building the address from the lease
     * fails.
     */
    private InetAddress getBroadcastAddress() {
        try {
            System.setProperty("java.net.preferIPv4Stack", "true");
            for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements();) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.isLoopback() && ni.isUp()) {
                    Iterator<InterfaceAddress> iterator = ni.getInterfaceAddresses().iterator();
                    while (iterator.hasNext()) {
                        InterfaceAddress interfaceAddress = iterator.next();
                        if (interfaceAddress.getBroadcast() != null) return interfaceAddress.getBroadcast();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        try {
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            return InetAddress.getByAddress(quads);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address of any interface as text, or null if there is
     * none or the interfaces cannot be read; ReceiveTask ignores packets whose sender equals it.
     */
    private String getAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkinterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkinterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }

        } catch (SocketException ex) {

        }
        return null;
    }

    /**
     * Sends message once as a UDP datagram to port 56789, where ReceiveTask listens: to address
     * when given, else to the LAN broadcast address, else to the limited broadcast
     * 255.255.255.255. Send errors are dropped, so a failed send shows up only as the master
     * timeout.
     */
    private void sendMessage(String message, String address) {
        InetAddress target = null;
        try {
            target = getBroadcastAddress();
            if (target == null) target = InetAddress.getByName("255.255.255.255");
            // An explicit address wins even when a broadcast address was found.
            if (address != null) target = InetAddress.getByName(address);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (target != null) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // A short-lived socket, separate from the socket field, closed by try-with-resources.
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                // Encoded with the default charset, as hash512 encodes its input.
                byte[] data = message.getBytes();
                DatagramPacket sendPacket = new DatagramPacket(data, data.length, target, 56789);
                socket.send(sendPacket);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Listens on port 56789 until cancelled or until a master's accepting reply arrives. On that
     * reply it saves the master's hash in authhash, stores the master/slave flag and returns the
     * hash, and onPostExecute then calls authenticate with a primary-address try. Any error inside
     * the receive loop is logged and followed by a 5 s pause before listening again.
     */
    class ReceiveTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                while (!isCancelled()) {
                    try {
                        if (socket == null) {
                            try {
                                // Created unbound, because address reuse must be set before the
                                // bind.
                                socket = new DatagramSocket(null);
                                socket.setReuseAddress(true);
                                socket.setBroadcast(true);
                                socket.bind(new InetSocketAddress(56789));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            socket.setBroadcast(true);
                        }

                        byte[] lMsg = new byte[15000];
                        DatagramPacket dp = new DatagramPacket(lMsg, lMsg.length);
                        while (!isCancelled()) {
                            // receive shrinks the packet length to the last datagram's size, so it
                            // is reset to the full 15000 bytes before each call.
                            dp.setLength(lMsg.length);
                            socket.receive(dp);
                            // Decoded with the default charset and trimmed of surrounding
                            // whitespace.
                            String data = new String(dp.getData(), 0, dp.getLength()).trim();
                            String clientIp = dp.getAddress().getHostAddress();

                            // Packet layout: 128-char app hash, role char, 128-char auth hash, status
                            if (!getAddress().equals(clientIp) && data.substring(0, 128).equals(hash512(PlayerActivity.prefsName))) {
                                // Example: a 258-character packet of hash, "M", hash, "A" gives
                                // master "M", authhash the 128 characters from index 129 to 256,
                                // and auth "A". This device's own request carries "S", so it fails
                                // the role check as well.
                                authhash = data.substring(129, 257);
                                String master = data.substring(128, 129);
                                String auth = data.substring(257);
                                if (master.equals("M") && auth.equals("A")) {
                                    seditor.putBoolean("masterslave", true);
                                    seditor.commit();
                                    return authhash;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A packet too short for the substrings above, a null from getAddress or a
                        // closed socket ends up here.
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result!=null){
                // The master's hash now in authhash goes out as ms.
                afirsttime = true;
                authenticate();
            }
        }
    }

    public void launchPlayer() {
        // The splash screen shows up for a period of time_out miliseconds
        // After this period of time is finished the player activity is launched
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passes the slaves list from the auth reply and the two update flags as extras,
                // then closes the splash screen so back does not return to it.
                Intent intent = new Intent(SplashScreen.this, PlayerActivity.class);
                intent.putExtra("s", slaves);
                intent.putExtra("allowSlave", allowSlave);
                intent.putExtra("allowPurchase", allowPurchase);
                startActivity(intent);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

}
