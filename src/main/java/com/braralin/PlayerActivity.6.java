package com.braralin;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.braralin.Adapters.settingsAdapter;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.objects.Channel;
import java.util.ArrayList;

/**
 * Full-screen player screen that also hosts the main menu, the channel list, the app grid and
 * every settings panel, all as overlays toggled by visibility.
 */
public class PlayerActivity extends AppCompatActivity {

//PLAYER CONTROLS'
    public menuAdapter menuAdapter;
    public settingsAdapter settingsAdapter, accountSettingsAdapter, playerSettingsAdapter, channelsSettingsAdapter, informationSettingsAdapter, lockSettingsAdapter;

    private GridView apps;
    private View cnt_menu;
    private ListView menu, chlist, bqtlist;
    private ArrayList<Channel> channelsList;

//SETTINGS CONTROLS
    private View settings;
    private ListView settingsMenu, informationSettingsMenu, lockSettingsMenu, playerSettingsMenu, channelsSettingsMenu, accountSettingsMenu;
    private RelativeLayout settingsAccountManagement;
    private View settingsPlayerSettings, settingsChannelsManagement, settingsLockManagement, settingsInformation;
    private TextView settingsAccountText, settings_information_version, settings_information_stb, settings_account_expiry, settings_account_mac;
    AlertDialog idleListDialog, aspectRatioDialog, defaultQualityDialog;
    private AlertDialog FavoriteChannelsListDialog;
    private AlertDialog LockChannelsListDialog;
    private String mac;
    private String slaves;

    private SwitchCompat sortAZSwitch, lockMenuSwitch, lockServerChannelsSwitch;
    private Boolean lockMenu;
    private Boolean lockServerChannels;
    private boolean sortChannels;
    private Boolean lockChannels;
    private String lockMenuPassword;
    private String lockChannelsPassword;
    private String[] channels_list_lock;

    public static String prefsName="BraraLin";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private String accountStored, account_expiry;
    String appVersion;

    private View ch_list;

    private Drawable defaultDrawable;

    /**
     * Hides both focus selectors together. It is kept as a field so the same instance can be
     * posted to and removed from the handler.
     */
    Runnable hideSelectors = new Runnable() {
        @Override
        public void run() {
            menuSelector.setVisibility(View.INVISIBLE);
            channelslistSelector.setVisibility(View.INVISIBLE);
        }
    };
    Handler handler = new Handler();


    /**
     * Wires every menu and settings list. prefs, editor, mac, accountStored and appVersion must
     * already be set, because they are read here. The dialogs the player settings open are built
     * near the end, so they exist before any click can reach them.
     */
    public void init() {
        new Intent().setAction("android.net.conn.CONNECTIVITY_CHANGE");



        settings = findViewById(R.id.settings_layout);
        menu =(ListView) findViewById(R.id.mainmenu);
        cnt_menu = findViewById(R.id.cnt_menu);
        // The switch in the click listener below relies on this order: index 0 is Live TV, 5 is
        // Settings, 6 is Restart and 7 is Quit. Reordering this array without updating those cases
        // sends clicks to the wrong action.
        String[] menutitle= {getResources().getString(R.string.menu_LiveTV), getResources().getString(R.string.menu_VOD), getResources().getString(R.string.menu_CatchUp), getResources().getString(R.string.menu_Mosaic), getResources().getString(R.string.menu_Apps), getResources().getString(R.string.menu_Settings), getResources().getString(R.string.menu_Restart), getResources().getString(R.string.menu_Quit)};

        menuAdapter = new menuAdapter(this, menutitle);
        menu.setAdapter(menuAdapter);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                Log.d("IPTV", "on click menu item ... : " + menutitle[position]+" "+position);
                // Every entry that leaves the menu (0 to 3) hides the app grid and the settings
                // layer first. This stops an old overlay from staying on top of the new screen.
                switch (position){
                    case 0:
                        apps.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.INVISIBLE);
                        hideSettingsMenu();
                        closeMenu();
                        hideSystemUi();
                        break;
                    case 1:
                        apps.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.INVISIBLE);
                        hideSettingsMenu();
                        closeMenu();
                        startVOD();
                        break;
                    case 2:
                        apps.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.INVISIBLE);
                        hideSettingsMenu();
                        closeMenu();
                        startCatchUP();
                        break;
                    case 3:
                        apps.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.INVISIBLE);
                        hideSettingsMenu();
                        closeMenu();
                        startMosaic();
                        break;
                    case 4:
                        // Apps shows the grid but leaves the main menu open, so focus can move
                        // back to it.
                        apps.setVisibility(View.VISIBLE);
                        settings.setVisibility(View.INVISIBLE);
                        hideSettingsMenu();
                        break;
                    case 5:
                        apps.setVisibility(View.INVISIBLE);
                        // The password is asked only when moving into settings from outside. If
                        // the settings root or a sub-panel is already showing, selecting Settings
                        // again just re-shows the root without asking.
                        if(lockMenu&&(settings.getVisibility()!=View.VISIBLE)&&(settingsMenusVisible() == false))
                            openSecureMenu();
                        else {
                            settings.setVisibility(View.VISIBLE);
                        }

                        hideSettingsMenu();
                        break;
                    case 6:
                        // Restart works by fetching this package's own launch intent, finishing
                        // this activity and starting the intent again as a fresh task.
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                        finish();
                        startActivity(i);
                        break;
                    case 7:
                        // finishAndRemoveTask also removes the task from the recents list. Calling
                        // finish() afterwards is redundant.
                        finishAndRemoveTask();
                        finish();
                        break;
                }
            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });


        chlist =(ListView) findViewById(R.id.chlist);
        bqtlist =(ListView) findViewById(R.id.bqtlist);
        ch_list = findViewById(R.id.ch_list);

        chlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                     try {
                         // The last channel is stored as a string and defaults to "1". Choosing
                         // the channel that is already playing closes the list and shows its info
                         // instead of tuning again. A parse error or a bad position falls into the
                         // catch below, so nothing is tuned.
                         if (Integer.parseInt(prefs.getString("lastchannel","1") )== channelsList.get(position).getChannelId()  ){
                             closeChannelsList();
                             showChannelInfo();
                         }else{
                            gotoChannelNumber(position,false);
                         }
                     }
                     catch (Exception ex){
                        ex.printStackTrace();
                     }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

//SETTINGSE INIT

        settingsAccountManagement = (RelativeLayout) findViewById(R.id.settings_accountmanagement);
        settingsChannelsManagement = findViewById(R.id.settings_channelsmanagement);
        settingsPlayerSettings = findViewById(R.id.settings_playersettings);
        settingsLockManagement = findViewById(R.id.settings_lockmanagement);
        settingsInformation = findViewById(R.id.settings_information);
        settingsMenu =(ListView)  findViewById(R.id.settingsMenu);
        // The order must match the cases in the settings listener: 0 account, 1 player, 2
        // channels, 3 lock, 4 Android settings, 5 information.
        String[] settingstitle= {getResources().getString(R.string.menu_acmangement), getResources().getString(R.string.menu_playersettings), getResources().getString(R.string.menu_channelsmanagement), getResources().getString(R.string.menu_lockmanagement), getResources().getString(R.string.menu_androidsettings), getResources().getString(R.string.menu_information)};
        settingsAdapter = new settingsAdapter(this, settingstitle);
        settingsMenu.setAdapter(settingsAdapter);
        settingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                Log.d("IPTV", "on click menu item ... : " + settingstitle[position]+" "+position);
                // The root settings list is hidden before one sub-panel is shown, so only one
                // settings layer is ever visible. Each case then moves focus into its panel, so
                // the remote lands there.
                settings.setVisibility(View.INVISIBLE);
                switch (position){
                    case 0:
                        settingsAccountManagement.setVisibility(View.VISIBLE);
                        settingsPlayerSettings.setVisibility(View.INVISIBLE);
                        settingsChannelsManagement.setVisibility(View.INVISIBLE);
                        settingsLockManagement.setVisibility(View.INVISIBLE);
                        settingsInformation.setVisibility(View.INVISIBLE);
                        settingsAccountText.requestFocus();
                        break;
                    case 1:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settingsPlayerSettings.setVisibility(View.VISIBLE);
                        settingsChannelsManagement.setVisibility(View.INVISIBLE);
                        settingsLockManagement.setVisibility(View.INVISIBLE);
                        settingsInformation.setVisibility(View.INVISIBLE);
                        playerSettingsMenu.requestFocus();
                        break;
                    case 2:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settingsPlayerSettings.setVisibility(View.INVISIBLE);
                        settingsChannelsManagement.setVisibility(View.VISIBLE);
                        settingsLockManagement.setVisibility(View.INVISIBLE);
                        settingsInformation.setVisibility(View.INVISIBLE);
                        channelsSettingsMenu.requestFocus();
                        break;
                    case 3:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settingsPlayerSettings.setVisibility(View.INVISIBLE);
                        settingsChannelsManagement.setVisibility(View.INVISIBLE);
                        settingsLockManagement.setVisibility(View.VISIBLE);
                        settingsInformation.setVisibility(View.INVISIBLE);
                        lockSettingsMenu.requestFocus();
                        break;
                    case 4:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settingsPlayerSettings.setVisibility(View.INVISIBLE);
                        settingsChannelsManagement.setVisibility(View.INVISIBLE);
                        settingsLockManagement.setVisibility(View.INVISIBLE);
                        settingsInformation.setVisibility(View.INVISIBLE);
                        // All sub-panels stay hidden because this entry leaves the app for the
                        // system settings screen.
                        openAndroidSettings();
                        break;
                    case 5:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settingsPlayerSettings.setVisibility(View.INVISIBLE);
                        settingsChannelsManagement.setVisibility(View.INVISIBLE);
                        settingsLockManagement.setVisibility(View.INVISIBLE);
                        settingsInformation.setVisibility(View.VISIBLE);
                        informationSettingsMenu.requestFocus();
                        break;
                }
            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });

//SETTINGS: Change Account ACTIVITY
        settingsAccountText = (TextView) findViewById(R.id.settings_account_text);
        // Prefilled with the stored account, so Save without editing writes back the same value.
        settingsAccountText.setText(accountStored);
        settings_account_mac = (TextView) findViewById(R.id.settings_account_mac_label);
        settings_account_mac.setText(getResources().getString(R.string.devicemac)+mac);
        account_expiry = prefs.getString("account_expiry","");
        settings_account_expiry = (TextView) findViewById(R.id.settings_account_expiry_label);

        accountSettingsMenu =(ListView)  findViewById(R.id.accountSettingsMenu);
        String[] accountsettingstitle= {getResources().getString(R.string.save), getResources().getString(R.string.cancel)};

        accountSettingsAdapter = new settingsAdapter(this, accountsettingstitle);
        accountSettingsMenu.setAdapter(accountSettingsAdapter);
        accountSettingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                switch (position){
                    case 0:
                        // Only the stored account hash changes here. Running code still uses the
                        // old account until the app restarts, which is why the restart prompt
                        // follows.
                        editor.putString("account_hash", String.valueOf(settingsAccountText.getText())).apply();
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.VISIBLE);
                        settingsMenu.requestFocus();

                        AlertDialog.Builder dialog8 = new AlertDialog.Builder(view.getContext(), R.style.DialogTheme);
                        dialog8.setTitle(getResources().getString(R.string.restartrequired));
                        dialog8.setPositiveButton(getResources().getString(R.string.restartnow), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog2, int which) {
                                Intent i = getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                finish();
                                startActivity(i);
                            }
                        });
                        dialog8.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog2, int id) {
                                dialog2.cancel();
                            }
                        });
                        dialog8.show();

                        break;

                    case 1:
                        settingsAccountManagement.setVisibility(View.INVISIBLE);
                        settings.setVisibility(View.VISIBLE);
                        settingsMenu.requestFocus();
                        break;
                    case 2:
                        AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                        LayoutInflater inflater = LayoutInflater.from(PlayerActivity.this);
                        View slavesQR = inflater.inflate(R.layout.qrcode, null);
                        builder.setView(slavesQR);


                        getSlaveToken(slavesQR);

                        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        // With no slave token, no receive task is started and no message is sent.
                        if (slaves.equals("") ) break;
                        else{
                            // The receive task runs on the thread pool so that it does not queue
                            // behind other AsyncTasks on the serial executor.
                            new ReceiveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                            sendMessage(hash512(prefsName)+"S"+hash512(accountStored)+"P",null);
                        }
                        break;
                    case 3:
                        builder = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                        inflater = LayoutInflater.from(PlayerActivity.this);
                        slavesQR = inflater.inflate(R.layout.qrcode, null);
                        builder.setView(slavesQR);

                        getSlaveToken(slavesQR);

                        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        if (slaves.equals("") ) break;
                        else{
                            new ReceiveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                            sendMessage(hash512(prefsName)+"S"+hash512(accountStored)+"P",null);
                        }
                        break;
                }
            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });


//SETTINGS: PLAYER SETTINGS

        playerSettingsMenu = (ListView) findViewById(R.id.playerSettingsMenu);
        // The order maps to the cases below: 0 quality, 1 idle time, 2 aspect ratio.
        String[] playersettingstitle= {getResources().getString(R.string.changedefaultquality), getResources().getString(R.string.changeidletime), getResources().getString(R.string.changedefaultar)};

        playerSettingsAdapter = new settingsAdapter(this, playersettingstitle);
        playerSettingsMenu.setAdapter(playerSettingsAdapter);
        playerSettingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                switch (position){
                    case 0:
                        defaultQualityDialog.show();
                        break;
                    case 1:
                        idleListDialog.show();
                        break;
                    case 2:
                        aspectRatioDialog.show();
                        break;
                }
            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });

        SwitchCompat AZSwitch = (SwitchCompat) findViewById(R.id.sort_az_switch);
        sortAZSwitch = AZSwitch;
        if (sortAZSwitch != null) {
            sortAZSwitch.setChecked((sortChannels));
        }
        sortAZSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                // The sort choice is saved at once, but the channel list is only re-sorted after a
                // restart, hence the prompt.
                editor.putBoolean("sort_channels", isChecked);
                editor.apply();
                sortChannels = (isChecked);
                AlertDialog.Builder dialog8 = new AlertDialog.Builder(arg0.getContext(), R.style.DialogTheme);
                dialog8.setTitle(getResources().getString(R.string.restartrequired));
                dialog8.setPositiveButton(getResources().getString(R.string.restartnow), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog2, int which) {
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        finish();
                        startActivity(i);
                    }
                });
                dialog8.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog2, int id) {
                        dialog2.cancel();
                    }
                });
                dialog8.show();
            }
        });

//SETTINGS: CHANNELS SETTINGS
        channelsSettingsMenu = (ListView) findViewById(R.id.channelsSettingsMenu);
        String[] channelssettingstitle= {getResources().getString(R.string.selectfavoritechannels)};

        channelsSettingsAdapter = new settingsAdapter(this, channelssettingstitle);
        channelsSettingsMenu.setAdapter(channelsSettingsAdapter);
        channelsSettingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                switch (position){
                    case 0:
                        FavoriteChannelsListDialog.show();
                        break;

                }
            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });

//SETTINGS: LOCK SETTINGS

        lockMenu = prefs.getBoolean("lock_menu", false);
        // Server channels are locked by default, unlike the menu lock and the per-channel lock,
        // which default to off.
        lockServerChannels = prefs.getBoolean("lock_server_channels", true);
        sortChannels = prefs.getBoolean("sort_channels", false);
        lockChannels = prefs.getBoolean("lock_channels", false);


        SwitchCompat lockSwitch = (SwitchCompat) findViewById(R.id.lock_menu_switch);
        lockMenuSwitch = lockSwitch;
        if (lockMenuSwitch != null) {
            lockMenuSwitch.setChecked((lockMenu));
        }
        // With no saved password, both locks fall back to "0000".
        lockMenuPassword = prefs.getString("lock_menu_password", "0000");

        SwitchCompat lockSwitch2 = (SwitchCompat) findViewById(R.id.lock_server_channels_switch);
        lockServerChannelsSwitch = lockSwitch2;
        if (lockServerChannelsSwitch != null) {
            lockServerChannelsSwitch.setChecked((lockServerChannels));
        }

        lockChannelsPassword = prefs.getString("lock_channels_password", "0000");
        // An empty stored list splits into a one-element array holding an empty string, not an
        // empty array. Code checking membership must allow for that.
        channels_list_lock = prefs.getString("channels_list_lock", "").split(",");


        lockMenuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                // The menu lock takes effect at once through the field. No restart is needed.
                editor.putBoolean("lock_menu", isChecked);
                editor.apply();
                lockMenu = (isChecked);
            }
        });

        lockServerChannelsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                editor.putBoolean("lock_server_channels", isChecked);
                editor.apply();
                lockServerChannels = (isChecked);
            }
        });




        lockSettingsMenu = (ListView) findViewById(R.id.lockSettingsMenu);
        String[] locksettingstitle= {getResources().getString(R.string.changesettingspass),  getResources().getString(R.string.selectchannelstolock),getResources().getString(R.string.changechannelspass)};

        lockSettingsAdapter = new settingsAdapter(this, locksettingstitle);
        lockSettingsMenu.setAdapter(lockSettingsAdapter);
        lockSettingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                switch (position){
                    case 0:
                        AlertDialog.Builder dialog5 = new AlertDialog.Builder(view.getContext(), R.style.DialogTheme);
                        dialog5.setTitle(getResources().getString(R.string.enternewsettingspass));
                        final EditText input = new EditText(view.getContext());
                        // The numeric password type gives a digit keypad with masked input. It
                        // matches the numeric default passwords.
                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        input.setTextColor(Color.WHITE);
                        input.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccentDark)));

                        dialog5.setView(input);
                        dialog5.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog5, int id) {

                                // Any text is accepted, including an empty string, which then
                                // becomes the password.
                                lockMenuPassword = input.getText().toString();
                                editor.putString("lock_menu_password", lockMenuPassword);
                                // commit() writes synchronously, so the new password is on disk
                                // before the confirmation toast appears.
                                editor.commit();
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.settingspasschangedsuccess) , Toast.LENGTH_SHORT).show();
                            }
                        });

                        dialog5.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog5, int id) {
                                dialog5.cancel();
                            }
                        });

                        dialog5.show();
                        break;
                    case 1:
                        LockChannelsListDialog.show();
                        break;
                    case 2:
                        dialog5 = new AlertDialog.Builder(view.getContext(), R.style.DialogTheme);
                        dialog5.setTitle(getResources().getString(R.string.enternewchannelspass));
                        final EditText input1 = new EditText(view.getContext());
                        input1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        input1.setTextColor(Color.WHITE);
                        input1.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccentDark)));
                        dialog5.setView(input1);
                        dialog5.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog5, int id) {

                                lockChannelsPassword = input1.getText().toString();
                                editor.putString("lock_channels_password", lockChannelsPassword);
                                editor.commit();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.channelspasschangedsuccess)  , Toast.LENGTH_SHORT).show();
                            }
                        });

                        dialog5.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog5, int id) {
                                dialog5.cancel();
                            }
                        });

                        dialog5.show();
                        break;
                }

            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });

        initMasterSlaveAuthTask();

        initIdleListDialog();
        initAspectRatioDialog();
        initDefaultQualityDialog();

//SETTINGS: INFORMATION SETTINGS
        settings_information_version = (TextView) findViewById(R.id.settings_information_version);
        settings_information_stb = (TextView) findViewById(R.id.settings_information_stb);
        View poweredBy = (View) findViewById(R.id.settings_information_powered);
        poweredBy.setVisibility(View.VISIBLE);
        settings_account_expiry.setText(getResources().getString(R.string.expirydate)+" : " +account_expiry);

        settings_information_version.setText(getResources().getString(R.string.version)+"  "+appVersion);
        settings_information_stb.setText("mobile app version");
        informationSettingsMenu =(ListView)  findViewById(R.id.informationSettingsMenu);
        String[] informationtitle= {getResources().getString(R.string.checkforupdate), getResources().getString(R.string.speedtesttoserver), getResources().getString(R.string.changelanguage), getResources().getString(R.string.resetall)};

        informationSettingsAdapter = new settingsAdapter(this, informationtitle);
        informationSettingsMenu.setAdapter(informationSettingsAdapter);
        informationSettingsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,
                                     int position, long id) {
                switch (position){
                    case 0:
                        checkUpdate();
                        break;
                    case 1:
                        showSpeedTestDialog();
                        break;
                    case 2:
                        // The positions here must match the language codes in the switch below: 0
                        // ar, 1 en, 2 fr.
                        CharSequence[] languages = { " Arabic ", " English ", " French "};

                        AlertDialog.Builder dialogue = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                        dialogue.setTitle("Select Language");
                        // With no saved choice, index 1 (English) is pre-selected.
                        dialogue.setSingleChoiceItems(languages, prefs.getInt("app_language_index", 1), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // English is the fallback if the index is outside 0 to 2.
                                String langShort = "en";
                                switch (item){
                                    case 0:
                                        langShort ="ar";
                                        break;
                                    case 1:
                                        langShort ="en";
                                        break;
                                    case 2:
                                        langShort ="fr";
                                        break;
                                }
                                editor.putString("app_language", langShort );
                                // The index is stored next to the code so the dialog can
                                // pre-select the current language next time.
                                editor.putInt("app_language_index", item );
                                editor.commit();

                                dialog.dismiss();

                                AlertDialog.Builder dialog8 = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                                dialog8.setTitle(getResources().getString(R.string.restartrequired));
                                dialog8.setPositiveButton(getResources().getString(R.string.restartnow), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog2, int which) {
                                        Intent i = getBaseContext().getPackageManager()
                                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                        finish();
                                        startActivity(i);
                                    }
                                });
                                dialog8.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog2, int id) {
                                        dialog2.cancel();
                                    }
                                });
                                dialog8.show();

                            }

                        });
                        AlertDialog alert = dialogue.create();
                        alert.show();

                        break;
                    case 3:
                        AlertDialog.Builder dialog8 = new AlertDialog.Builder(PlayerActivity.this, R.style.DialogTheme);
                        dialog8.setTitle(getResources().getString(R.string.resetall));
                        dialog8.setMessage(getResources().getString(R.string.resetmessage)+"\n\n"+getResources().getString(R.string.currentaccountcode)+accountStored );
                        dialog8.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog2, int which) {

                                // Reset clears every preference, including the account and both
                                // lock passwords. It also empties the VOD, EPG and ads tables. The
                                // account code is shown in the prompt so the user can note it
                                // before it is lost.
                                prefs.edit().clear().commit();
                                AppDatabase db = AppDatabase.getAppDatabase(getApplicationContext());
                                db.vodDao().clearAll();
                                db.epgDao().clearAll();
                                db.adsDao().clearAll();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.apprestarting) , Toast.LENGTH_LONG).show();
                                Handler handler = new Handler();
                                // The 2000 ms delay lets the long toast be seen before the process
                                // dies.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        Intent mStartActivity = new Intent(getApplicationContext(), SplashScreen.class);
                                        int mPendingIntentId = 0;
                                        // Request code 0 with an explicit SplashScreen intent
                                        // means a new reset replaces any pending restart alarm for
                                        // the same intent.
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_MUTABLE);
                                        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                                        // The alarm fires 100 ms after the call. By then
                                        // System.exit has ended the process, and AlarmManager
                                        // starts the app again from the splash screen with a clean
                                        // state.
                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        System.exit(0);
                                    }
                                }, 2000);

                            }
                        });
                        dialog8.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog2, int id) {
                                dialog2.cancel();
                            }
                        });
                        dialog8.show();
                        break;
                }

            }

            public void onNothingSelected (AdapterView < ? > adapterView){}
        });
        initBandwidthUsageService();

        // EPG and ads are refreshed in the local database every time the player screen is set up.
        DatabaseInitializer.updateEPG(AppDatabase.getAppDatabase(this),this);
        DatabaseInitializer.updateADs(AppDatabase.getAppDatabase(this) ,this);

    }

    /**
     * Fills the app grid. This must run before the main menu can be clicked, because menu cases 0
     * to 5 touch the apps view.
     */
    public void initApps() {
        Log.d("IPTV", "INITIALIZING APPS");
        apps = (GridView) findViewById(R.id.apps_layout);
        apps.setAdapter(new appInfoAdapter(this));
        apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                try {
                    // Each grid item carries its own launch intent. Only Error subclasses are
                    // caught here, and they are only logged.
                    startActivity(((ApplicationInfo)parent.getItemAtPosition(position)).intent);
                }
                catch( Error ile ) {
                    Log.d("IPTV", ile.toString());
                }
            }
        });
        Log.d("IPTV", "FINISHED INITIALIZING APPS");
    }
}
