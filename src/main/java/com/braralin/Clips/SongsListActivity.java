/*
 * Rebuilds the artist from the JSON text in the "artist" extra, shows its title and thumbnail,
 * then posts a one-element list holding that artist to GetItems under the stored account hash. The
 * answer fills two parallel lists in the same order: songs, kept as Type objects, and the
 * ArrayAdapter's titles, so one ListView position indexes both. A click on a title starts
 * VodPlayerActivity with that song's stream, type, id and stream type, the artist's section and a
 * title joining both names.
 */
package com.braralin.Clips;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Type;
import com.braralin.player.VodPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An artist's songs (GetItems with the artist as the request), each played in VodPlayerActivity.
 */
public class SongsListActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any click can arrive; the click handler reads its title and section.
     */
    private Type artist;
    /**
     * Filled only by the GetItems answer, in the adapter's order: ListView position i is
     * songs.get(i).
     */
    private final List<Type> songs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songs_list);

        Button back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The artist arrives as JSON text rather than a Parcelable and is read back as Type by
        // Gson.
        artist = new Gson().fromJson(getIntent().getStringExtra("artist"), Type.class);
        ((TextView) findViewById(R.id.title)).setText(artist.getTitle());
        Glide.with(this).load(artist.getThumbnail()).into((ImageView) findViewById(R.id.backdrop));

        final ArrayAdapter<String> titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.songsList);
        list.setAdapter(titles);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Type song = songs.get(position);
                // The title joins both names with " , ", e.g. artist "A" and song "B" give "A ,
                // B".
                startActivity(new Intent(SongsListActivity.this, VodPlayerActivity.class)
                        .putExtra("stream", song.getStream())
                        .putExtra("title", artist.getTitle() + " , " + song.getTitle())
                        .putExtra("type", song.getType())
                        .putExtra("section", artist.getSection())
                        .putExtra("id", song.getId())
                        .putExtra("streamType", song.getStreamType()));
            }
        });

        List<Type> request = new ArrayList<>();
        request.add(artist);
        // With no stored account_hash the client gets null, and ApiService then adds no ac
        // parameter.
        ApiInterface ai = ApiService.getClient(getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE).getString("account_hash", null)).create(ApiInterface.class);
        ai.GetItems(request).enqueue(new Callback<List<Type>>() {
            @Override
            public void onFailure(Call<List<Type>> call, Throwable t) {
                Log.d("SongsRequest", t.toString());
            }

            @Override
            public void onResponse(Call<List<Type>> call, Response<List<Type>> response) {
                // An error reply or one without content has no body, and the list then stays
                // empty.
                if (response.body() == null)
                    return;
                // Songs are appended first, then one title each in the same order;
                // ArrayAdapter.add notifies the ListView itself, so no explicit refresh is needed.
                songs.addAll(response.body());
                for (Type song : songs)
                    titles.add(song.getTitle());
            }
        });
    }
}
