package com.braralin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.braralin.gauge.GaugeService;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Channel;
import com.braralin.objects.ChannelEPG;
import com.braralin.objects.SlaveToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayerActivity extends AppCompatActivity {
    public static String clientapiURL = "https://iptv-api.example:9080/";
    private Bitmap qrImage;
    public chlistAdapter chlistAdapter;
    public channelEPGListAdapter channelEPGListAdapter;
    int currentVersionCode;
    private int totalMediaSources = 0;
    // exoplayer
    private SimpleExoPlayerView playerView;
    private Drawable defaultDrawable;
    private GridView apps;
    private View cnt_menu;
    private View ch_list;
    private ProgressBar loadingChannelEpgProgressBar;
    private ListView chlist;
    private ListView bqtlist;
    private ListView channelepglistView;
    private TextView channelEPGMessage;
    private View settings;
    private View settingsChannelsManagement;
    private View settingsPlayerSettings;
    private View settingsInformation;
    private View settingsLockManagement;
    private RelativeLayout settingsAccountManagement;
    AlertDialog aspectRatioDialog;
    // Shared Preferences
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private String accountStored;
    private String mac;
    private String uid;
    private ArrayList<Channel> channelsList;
    private ArrayList<Channel> allChannelsList;
    private ArrayList<ChannelEPG> channelEPGList;
    /**
     * Hides both selectors. It is meant to be posted with a delay after navigation.
     */
    Runnable hideSelectorsRunnable = new Runnable() {
        @Override
        public void run() {
            menuSelector.setVisibility(View.INVISIBLE);
            channelslistSelector.setVisibility(View.INVISIBLE);
        }
    };
    private int currentChannelID = 0;
    private boolean sortChannels;
    private JSONArray updateArray;

    private Intent bandwidthService;

    private void buildChannelsSources() {
        ApiInterface apiService =
                ApiService.getClient(accountStored, clientapiURL).create(ApiInterface.class);

        channelsList = new ArrayList<>();
        allChannelsList = new ArrayList<>();

        Call<List<Channel>> call = apiService.GetChannels();
        call.enqueue(new Callback<List<Channel>>() {

            @Override
            public void onFailure(Call<List<Channel>> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<List<Channel>> call, Response<List<Channel>> response) {
                // This throws if the response has no body, for example on a non-2xx status. A
                // network failure is handled by the empty onFailure, which leaves both lists
                // empty.
                channelsList.addAll(response.body());
                if (sortChannels) {
                    Collections.sort(channelsList, new Comparator<Channel>() {
                        @Override
                        public int compare(Channel channel, Channel t1) {
                            return channel.getChannelName().compareToIgnoreCase(t1.getChannelName());
                        }
                    });
                }
                int i = 0;
                int selPos = 0;
                // Channel numbers are assigned after the optional sort, so they follow display
                // order starting at 0. The selection search below relies on these numbers.
                for (Channel ch : channelsList) {
                    ch.setChannelNumber(i);
                    allChannelsList.add(ch);
                    i++;
                }
                chlistAdapter = new chlistAdapter(getApplicationContext(), channelsList, sortChannels);
                chlist.setAdapter(chlistAdapter);

                initLockChannelsListDialog();

                initFavoriteChannelsListDialog();

                initBouquetsList();

                // Finds the channel whose id matches currentChannelID and jumps to its position.
                // If no channel matches, selPos stays 0 and the list selects the first row without
                // switching channel.
                for (Channel ch : channelsList) {
                    if (ch.getChannelId() == currentChannelID) {
                        selPos = ch.getChannelNumber();
                        Log.d("iLOCK", "buildmediasource gotochsrc"+ Integer.toString(selPos));
                        gotoChannelNumber(selPos, true);
                        break;
                    }
                }
                chlist.setSelection(selPos);

                // The first call sets a default. The second applies the saved choice, which is an
                // index from the aspect ratio dialog used directly as a resize mode.
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                playerView.setResizeMode(prefs.getInt("user_aspect_ratio", AspectRatioFrameLayout.RESIZE_MODE_FILL));

                totalMediaSources = channelsList.size();
            }
        });
    }

    private void checkUpdate() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkingforupdate) + " ...", Toast.LENGTH_SHORT).show();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        // The request runs in a Runnable posted to a Handler, which executes on the thread that
        // created the Handler. The 2000 ms delay gives the "checking" toast time to appear before
        // the result dialog or toast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The diagonal screen size in inches is sent as the "d" parameter, formatted
                    // as a double.
                    String target = clientapiURL + "checkupdate.php?ac=" + accountStored + "&d=" + getDisplaySize() + "&device=mobile&company=full";
                    URL urllink = new URL(target);
                    HttpURLConnection con = (HttpURLConnection) urllink.openConnection();
                    con.setRequestMethod("GET");
                    con.setReadTimeout(10000);
                    con.setConnectTimeout(15000);
                    con.setDoOutput(true);
                    con.connect();
                    // The body is read from a second stream opened on the URL, not from the
                    // connection configured above, so the timeouts set on con do not apply to this
                    // read.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urllink.openStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    reader.close();
                    String resultClient = sb.toString();
                    updateArray = new JSONArray(resultClient);
                    // Only the first element of the returned array is read, and it must contain
                    // "versionCode" and "versionName". An empty array or a missing key throws,
                    // which lands in the catch block below and shows the failure toast.
                    int latestVersion = updateArray.getJSONObject(0).getInt("versionCode");

                    if (latestVersion > currentVersionCode) {
                        builder.setTitle(getResources().getString(R.string.updateavailable));
                        builder.setMessage(getResources().getString(R.string.version) + " " + updateArray.getJSONObject(0).getString("versionName") + " " + getResources().getString(R.string.isavailable));
                        builder.setPositiveButton(R.string.updatenow, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                updateApp();
                            }
                        });
                        builder.setNegativeButton(R.string.updatelater, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noupdate), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("JSON TIMEOUT");
                    Toast.makeText(getApplicationContext(), R.string.failedtocheckupdate, Toast.LENGTH_LONG).show();
                }

            }
        }, 2000);
    }
    private void closeChannelsList() {
        ch_list.setVisibility(View.INVISIBLE);
        chlist.setVisibility(View.INVISIBLE);
        bqtlist.setVisibility(View.INVISIBLE);
    }

    private void closeMenu() {
        settings.setVisibility(View.INVISIBLE);
        apps.setVisibility(View.INVISIBLE);
        cnt_menu.setVisibility(View.INVISIBLE);
        settings.setVisibility(View.INVISIBLE);
        settingsAccountManagement.setVisibility(View.INVISIBLE);
        settingsChannelsManagement.setVisibility(View.INVISIBLE);
        settingsPlayerSettings.setVisibility(View.INVISIBLE);
        settingsInformation.setVisibility(View.INVISIBLE);
        settingsLockManagement.setVisibility(View.INVISIBLE);
    }

    private void displayPause(boolean val) {
        TextView playerStatus = findViewById(R.id.playerStatus);
        playerStatus.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
    }

    private String format(double speed) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = getResources().getConfiguration().locale;
        }

        // Fewer decimals are shown as the value grows: 3.456 becomes "3.46", 34.56 becomes "34.6",
        // and 345.6 becomes "346". The first two use the device locale's decimal separator.
        if (speed < 10) {
            return String.format(locale, "%.2f", speed);
        } else if (speed < 100) {
            return String.format(locale, "%.1f", speed);
        } else {
            return "" + Math.round(speed);
        }
    }

    private void generateImage(final String textToEncrypt, View view) {
        // Whitespace-only text is skipped, so no QR image is produced or shown for it.
        if (textToEncrypt.trim().isEmpty()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                BitMatrix bitMatrix;

                Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                // A margin of 1 module makes the code fill more of the 500 by 500 bitmap than the
                // default quiet zone.
                hintMap.put(EncodeHintType.MARGIN, 1); /* default = 4 */

                QRCodeWriter qrCodeWriter = new QRCodeWriter();
                try {
                    // Encoding and the per-pixel fill run on a background thread. Only showImage
                    // is posted back to the UI thread, because views must be touched there.
                    bitMatrix = qrCodeWriter.encode(textToEncrypt, BarcodeFormat.QR_CODE, 500,
                            500, hintMap);
                    int imageHeight = bitMatrix.getHeight();
                    int imageWidth = bitMatrix.getWidth();
                    // RGB_565 has no alpha channel and needs only black and white, which halves
                    // the memory of ARGB_8888.
                    qrImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);

                    for (int i = 0; i < imageWidth; i++) {
                        for (int j = 0; j < imageHeight; j++) {
                            qrImage.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showImage(qrImage, view);
                        }
                    });
                } catch (WriterException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private String getAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The first non-loopback IPv4 address found is returned. If there is none, or
                    // the enumeration fails, the method returns null.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    private InetAddress getBroadcastAddress() {

        try {
            // This property is read when the networking classes first load, so setting it here may
            // not change the order of addresses already reported in this process.
            System.setProperty("java.net.preferIPv4Stack", "true");
            for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.isLoopback()) {
                    for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                        // Returns the broadcast of the first address on the first non-loopback
                        // interface. For an IPv6 address this is null, and the DHCP fallback below
                        // is then skipped.
                        return interfaceAddress.getBroadcast();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();

        int ip = dhcp.ipAddress;
        int netmask = dhcp.netmask;
        int broadcast = (ip & netmask) | ~netmask;

        byte[] quads = new byte[4];
        // DhcpInfo stores the address with the first octet in the low byte, so shifting by 0, 8,
        // 16 and 24 bits yields the octets in dotted order.
        for (int i = 0; i < 4; i++) {
            quads[i] = (byte) ((broadcast >> i * 8) & 0xFF);
        }
        try {
            return InetAddress.getByAddress(quads);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void getChannelEPG() {
        ApiInterface apiService =
                ApiService.getClient(accountStored, clientapiURL).create(ApiInterface.class);

        channelEPGList = new ArrayList<>();

        Call<List<ChannelEPG>> call = apiService.GetChannelEPG(currentChannelID);
        call.enqueue(new Callback<List<ChannelEPG>>() {

            @Override
            public void onResponse(Call<List<ChannelEPG>> call, Response<List<ChannelEPG>> response) {
                // An empty list shows a message in place of the EPG list, and the spinner is
                // hidden either way. A missing body throws here.
                if (!response.body().isEmpty()) {
                    channelEPGList.addAll(response.body());
                    channelEPGListAdapter = new channelEPGListAdapter(getApplicationContext(), channelEPGList);
                    channelepglistView.setAdapter(channelEPGListAdapter);
                    channelepglistView.setSelection(0);
                    channelepglistView.setVisibility(View.VISIBLE);
                } else {
                    channelEPGMessage.setText("There is no EPG data currently for this channel");
                    channelEPGMessage.setVisibility(View.VISIBLE);
                    channelepglistView.setVisibility(View.GONE);
                }
                loadingChannelEpgProgressBar.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(Call<List<ChannelEPG>> call, Throwable t) {
                channelEPGMessage.setText("Failed to load EPG");
                channelEPGMessage.setVisibility(View.VISIBLE);
                loadingChannelEpgProgressBar.setVisibility(View.GONE);
                channelepglistView.setVisibility(View.GONE);
            }
        });
    }

    private double getDisplaySize() {
        Display mdisp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        mdisp.getMetrics(metrics);
        // Pixels divided by dots per inch gives each side in inches, and Pythagoras gives the
        // diagonal. Example: 1080 by 1920 px at 480 dpi gives 2.25 by 4 inches, a diagonal of
        // about 4.59 inches.
        double x = metrics.widthPixels / metrics.xdpi;
        double y = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    private void getSlaveToken(final View view) {
        ApiInterface apiService =
                ApiService.getClient(accountStored, clientapiURL, uid, mac).create(ApiInterface.class);

        Call<SlaveToken> call = apiService.AuthSlave();
        call.enqueue(new Callback<SlaveToken>() {
            @Override
            public void onResponse(Call<SlaveToken> call, Response<SlaveToken> response) {
                // The QR code is generated from the token in the body. A null body throws here.
                SlaveToken token = response.body();
                generateImage(token.getToken(), view);
            }

            @Override
            public void onFailure(Call<SlaveToken> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private String hash512(String value) {
        StringBuilder sb = new StringBuilder();
        try {
            // If SHA-512 is unavailable the exception is only logged, and an empty string is
            // returned.
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // getBytes() uses the platform default charset, so the same text can hash differently
            // on devices with different defaults.
            byte[] hashArr = md.digest(value.getBytes());
            for (int i = 0; i < hashArr.length; ++i) {
                // Adding 0x100 forces a three-digit hex string, and dropping the first digit
                // leaves two digits with a leading zero. For example, byte 0x0A gives "10a", which
                // becomes "0a". A SHA-512 digest therefore becomes 128 hex characters.
                sb.append(Integer.toHexString((hashArr[i] & 0xFF) + 0x100).substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private void hideSettingsMenu() {
        settingsAccountManagement.setVisibility(View.INVISIBLE);
        settingsChannelsManagement.setVisibility(View.INVISIBLE);
        settingsPlayerSettings.setVisibility(View.INVISIBLE);
        settingsLockManagement.setVisibility(View.INVISIBLE);
        settingsInformation.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Sticky immersive full screen mode.
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void initAspectRatioDialog() {
        AlertDialog.Builder builderAr = new AlertDialog.Builder(this, R.style.DialogTheme);
        builderAr.setTitle(getResources().getString(R.string.chooseaspectratio));
        String[] types = {getResources().getString(R.string.ar_fit), getResources().getString(R.string.ar_fixedw), getResources().getString(R.string.ar_fixedh), getResources().getString(R.string.ar_fill)};
        // The checked item index is also the value stored and passed to setResizeMode, so the
        // order of the strings in types must match the resize mode constants.
        builderAr.setSingleChoiceItems(types, prefs.getInt("user_aspect_ratio", AspectRatioFrameLayout.RESIZE_MODE_FILL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int choice) {
                editor.putInt("user_aspect_ratio", choice);
                editor.apply();
                playerView.setResizeMode(choice);
                // The dialog stays open for one second after a choice, so the new selection is
                // visible before it closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        aspectRatioDialog.dismiss();
                    }
                }, 1000);
            }
        });
        aspectRatioDialog = builderAr.create();
    }

    private void initBandwidthUsageService() {
        // The view is handed to the service through a static setter before the service starts, so
        // it is in place when the service begins updating.
        GaugeService.setTextViewToModify(findViewById(R.id.bandwidthusage));
        bandwidthService = new Intent(this, GaugeService.class);
        startService(bandwidthService);
    }

}
