/*
 * Lists a season's episodes as focusable buttons and starts playback when one is clicked, after
 * checking credentials with the server. A click loads a saved username and encrypted password for
 * the section, asks for them in a dialog, or goes straight to authentication. A successful reply
 * may save the credentials and then opens the Starz or VOD player with the whole episode list and
 * the row's position. The username, password and remember fields are shared by all rows, so each
 * dialog is pre-filled with the last values entered.
 */
package com.braralin.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.Series.EpisodesListActivity;
import com.braralin.StarzPlayerActivity;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.network.Encryption;
import com.braralin.objects.AuthData;
import com.braralin.objects.AuthObj;
import com.braralin.objects.Episode;
import com.braralin.player.VodPlayerActivity;

import java.io.Serializable;
import java.util.List;

import javax.crypto.SecretKey;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.MyViewHolder> {
    private Context mContext;
    private List<Episode> episodeList;
    String serieTitle;
    String seasonTitle;
    String serieType;
    /**
     * Overwritten on every bind, so it holds the type of the last bound row, not that of any
     * particular episode.
     */
    private String TYPE;
    private final String section;
    /**
     * Read from preferences in onBindViewHolder and sent both to ApiService.getClient and inside
     * the AuthData body.
     */
    private String accountHash;
    /**
     * Assigned on each bind; saveUP and the click handler rely on the row having been bound before
     * it is clicked.
     */
    SharedPreferences prefs;

    /**
     * Credentials shared by every row: filled from preferences or the dialog, sent by
     * authenticate, and used to pre-fill the next dialog.
     */
    String username = "";
    String password = "";
    boolean remember = false;
    private AlertDialog alertDialog = null;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public Button title;
        public ImageView watchedImgView;
        public MyViewHolder(View view) {
            super(view);
            title = (Button) view.findViewById(R.id.title);
            watchedImgView = (ImageView) view.findViewById(R.id.eyewatched);
        }
    }


    public EpisodesAdapter(Context mContext, List<Episode> episodeList, String serieTitle, String seasonTitle, String section, String serieType) {
        this.mContext = mContext;
        this.episodeList = episodeList;
        this.serieTitle = serieTitle;
        this.serieType = serieType;
        this.seasonTitle = seasonTitle;
        this.section = section;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.episode_card, parent, false);

        return new MyViewHolder(itemView);
    }
    /**
     * Sends the shared username and password with the account hash and section asynchronously; the
     * save flag decides whether the credentials are stored after a successful reply.
     */
    private void authenticate(Episode episode, boolean save, int pos, View view){

        // Shown before the request because the result only arrives later on the callback.
        Toast.makeText(mContext, R.string.authenticating, Toast.LENGTH_SHORT).show();

        AuthData authdata = new AuthData(accountHash,section,username,password);
        Call<AuthObj> call = ApiService
                .getClient(accountHash)
                .create(ApiInterface.class)
                .Authenticate(authdata);

        call.enqueue(new Callback<AuthObj>() {
            @Override
            public void onFailure(Call<AuthObj> call, Throwable t) {
                t.printStackTrace();
                // On a network or conversion failure only a toast is shown; no dialog is reopened.
                Toast.makeText(mContext, R.string.failedtoauthserver, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResponse(Call<AuthObj> call, Response<AuthObj> response) {
                // Any exception in this block, such as reading a null body, is only printed,
                // leaving the user with no further feedback.
                try {
                    AuthObj auth = response.body();

                    // A response code of 1 means accepted, and saving happens before the player
                    // starts; any other code reopens the dialog with the server's message.
                    if(auth.getResponse() == 1){
                        if(save)
                            saveUP();
                        startEpisode(episode,pos);
                    }
                    else {
                        showAuthDialog(episode,auth.getMessage(), pos,view);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Stores the username as is and the password encrypted with a key built from the fixed string,
     * then Base64-encoded, both under keys suffixed by the section so each section keeps its own
     * pair.
     */
    private void saveUP(){
        try {
            String secretKey = "YOUR_16_CHAR_KEY";
            SecretKey key = Encryption.generateKey(secretKey);
            byte[] encryptedMsg = Encryption.encryptMsg(password, key);

            // Reached only if key generation and encryption succeed, otherwise nothing is written;
            // apply() writes in the background.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("vod_user_" + section, username);
            editor.putString("vod_pass_" + section , Base64.encodeToString(encryptedMsg, Base64.DEFAULT));
            editor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * mContext must be an EpisodesListActivity because its inflater is used, otherwise the cast
     * throws.
     */
    private void showAuthDialog(Episode episode, String message, int pos, View view){

        final GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE); //white background
        border.setCornerRadius(5);
        border.setStroke(1, Color.BLACK); //black border with full opacity


        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, R.style.catchupDialogTheme);
        dialog.setTitle(R.string.authenticationrequired);
        View dialogLayout = ((EpisodesListActivity)mContext).getLayoutInflater().inflate(R.layout.userpass_dialoglayout,(ViewGroup) view.getRootView(), false);

        final TextView messageView = dialogLayout.findViewById(R.id.message);
        final EditText usernameView = dialogLayout.findViewById(R.id.username);
        final EditText passwordView = dialogLayout.findViewById(R.id.password);
        final CheckBox rememberView = dialogLayout.findViewById(R.id.remembercheck);

        // A null message marks the first prompt, so the episode's own auth text is shown instead.
        if(message == null)
            message = episode.getAuthMsg();

        messageView.setText(message);
        // Pre-filling from the shared fields keeps what was typed when the dialog is reopened
        // after a rejected login.
        if(!username.equals(""))
            usernameView.setText(username);

        if(!password.equals(""))
            passwordView.setText(password);

        rememberView.setChecked(remember);

        dialog.setView(dialogLayout);

        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                username = usernameView.getText().toString();
                password = passwordView.getText().toString();
                remember = rememberView.isChecked();
                // An empty field reopens the dialog with a fill-in prompt instead of sending a
                // request; otherwise the remember box becomes the save flag.
                if(username.length() == 0 || password.length() == 0)
                    showAuthDialog(episode, mContext.getResources().getString(R.string.pleasefillemptyfields),pos,view);
                else
                    authenticate(episode, remember, pos,view);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // The OK button exists only once the dialog is shown, so create and show must come before
        // the getButton lookup below.
        alertDialog = dialog.create();
        alertDialog.show();

        // Lets remote or keyboard navigation move down from the checkbox to OK.
        rememberView.setNextFocusDownId(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).getId());

        rememberView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackground(border);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });
    }

    /** The row's title; also the Starz player's, so that it is the clicked episode's. */
    private String episodeTitle(Episode episode){
        // Trailer rows are marked by number -1. Example: a Starz episode with getRated 2, number 5
        // and title "Pilot" gives "S2 EP5 : Pilot"; other types give the localized episode word,
        // then " 5 : Pilot"; an empty title drops the " : " part, and a null title yields "".
        if(episode.getNo() == -1)
            return mContext.getResources().getString(R.string.seasontrailer);
        if(episode.getTitle()!=null)
            return (episode.getType().equals("starzepisode")) ? ("S" + episode.getRated() + " EP" + episode.getNo() ) + (!episode.getTitle().equals("") ? (" : " + episode.getTitle()) : "") : mContext.getResources().getString(R.string.episode) + " " + episode.getNo() + (!episode.getTitle().equals("") ? (" : " + episode.getTitle()) : "");
        return "";
    }

    /**
     * Starz items open StarzPlayerActivity and every other type opens VodPlayerActivity; the
     * constructor's list must be Serializable or the cast throws, and both serieTitle extras end
     * in " , ".
     */
    private void startEpisode(Episode episode, int pos){


        if(episode.getType().equals("starzepisode")){
            mContext.startActivity(new Intent(EpisodesAdapter.this.mContext, StarzPlayerActivity.class)
                    .putExtra("stream", episode.getStream())
                    .putExtra("title", serieTitle + " , "+ episodeTitle(episode))
                    .putExtra("type","starzepisode")
                    .putExtra("section", section)
                    .putExtra("id", episode.getID())
                    .putExtra("streamType", episode.getStreamType())
                    .putExtra("subtitles", episode.getSubtitle())
                    .putExtra("episodesList", (Serializable) episodeList)
                    .putExtra("episodePosition", pos)
                    .putExtra("serieTitle", serieTitle + " , "+ seasonTitle + " , "));
        }else{
           // Unlike the Starz branch, this title uses the raw episode title, e.g. "Show , Season 1
           // , Pilot", not episodeTitle.
           mContext.startActivity(new Intent(EpisodesAdapter.this.mContext, VodPlayerActivity.class)
                   .putExtra("stream", episode.getStream())
                   .putExtra("title", serieTitle + " , "+ seasonTitle + " , "+ episode.getTitle())
                   .putExtra("type","episode")
                   .putExtra("section", section)
                   .putExtra("id", episode.getID())
                   .putExtra("streamType", episode.getStreamType())
                   .putExtra("subtitles", episode.getSubtitle())
                   .putExtra("episodesList", (Serializable) episodeList)
                   .putExtra("episodePosition", pos)
                   .putExtra("serieTitle", serieTitle + " , "+ seasonTitle + " , "));
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Episode episode = episodeList.get(position);
        TYPE = episode.getType();

        // New drawables are built on each bind: white with a black outline when focused, dark grey
        // otherwise.
        final GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE); //white background
        border.setCornerRadius(5);
        border.setStroke(1, Color.BLACK); //black border with full opacity

        final GradientDrawable defaultBorder = new GradientDrawable();
        defaultBorder.setColor(0xff191919); //black background
        defaultBorder.setCornerRadius(5);
        defaultBorder.setStroke(1,  0xff191919); //black border with full opacity

        // Re-read on every bind so the click path and saveUP see the current stored values.
        prefs = mContext.getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);
        accountHash = prefs.getString("account_hash", null);

        // Trailer rows get the localized trailer label as their title, which then also reaches the
        // VOD player's title.
        if(episode.getNo() == -1)
            episode.setTitle(mContext.getResources().getString(R.string.seasontrailer));

        holder.title.setText(episodeTitle(episode));
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Episodes flagged by getAuthUP need credentials; saved ones for this section are
                // used if present, otherwise the dialog asks for them.
                if(episode.getAuthUP()) {
                    String savedUsername = prefs.getString("vod_user_" + section, null);
                    if (savedUsername == null) {
                        // getAdapterPosition is read at click time, so the position stays correct
                        // if rows moved after binding.
                        showAuthDialog(episode, null, holder.getAdapterPosition(), view);
                    } else {
                        username = prefs.getString("vod_user_" + section, "");
                        try {
                            String secretKey = "YOUR_16_CHAR_KEY";
                            SecretKey key = Encryption.generateKey(secretKey);
                            byte[] encryptedMsg = Base64.decode(prefs.getString("vod_pass_" + section, ""), Base64.DEFAULT);
                            // If decoding or decryption throws, password keeps its previous value,
                            // possibly empty, and the empty check below then sends the user to the
                            // dialog.
                            password = Encryption.decryptMsg(encryptedMsg, key);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        if(username.length() == 0 || password.length() == 0)
                            showAuthDialog(episode, mContext.getResources().getString(R.string.pleasefillemptyfields),holder.getAdapterPosition(),view);
                        else
                            authenticate(episode, remember, holder.getAdapterPosition(),view);
                    }
                }
                else{
                    // Episodes without the flag still go through authenticate, with whatever the
                    // shared fields hold and without saving.
                    authenticate(episode, false, holder.getAdapterPosition() ,view);
                }

            }
        });

        holder.title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    view.setBackground(border);
                else{
                    view.setBackground(defaultBorder);
                }
            }
        });
        // INVISIBLE rather than GONE keeps the icon's space in the layout for unwatched rows.
        holder.watchedImgView.setVisibility(episode.getWatched() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return episodeList.size();
    }
}
