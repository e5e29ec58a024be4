/*
 * Shows the series and season titles, the section logo when one is given and the series thumbnail,
 * then posts a Season built from the serieID and season extras to GetItems. Before display each
 * returned item takes its watched flag from the local vod table, looked up by id, type and this
 * screen's section. The items are then turned into Episode objects through a Gson round trip and
 * appended to the list EpisodesAdapter already holds, which is then notified.
 */
package com.braralin.Series;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.braralin.Adapters.EpisodesAdapter;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Episode;
import com.braralin.objects.Season;
import com.braralin.objects.Type;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A season's episodes (GetItems with the season as the request), with the watched flags of the
 * vod table, shown and played through EpisodesAdapter.
 */
public class EpisodesListActivity extends AppCompatActivity {

    /**
     * The same list instance is given to EpisodesAdapter, so it is filled in place and never
     * replaced.
     */
    private List<Episode> episodes;
    private EpisodesAdapter adapter;
    /**
     * Kept as a field because the vod lookup in the response callback needs it after onCreate
     * returns.
     */
    private String section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episodes_list);

        Button back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        section = intent.getStringExtra("section");
        String sectionLogo = intent.getStringExtra("sectionLogo");
        String seasonTitle = intent.getStringExtra("seasonTitle");
        String serieTitle = intent.getStringExtra("serieTitle");

        ((TextView) findViewById(R.id.title)).setText(serieTitle + " , " + seasonTitle);
        ImageView logo = findViewById(R.id.logo2);
        // With no logo, or an empty one, the view keeps the visibility its layout gives it; it is
        // only made visible once a load into it has been started.
        if (sectionLogo != null && !sectionLogo.equals("")) {
            Glide.with(getApplicationContext()).load(sectionLogo).into(logo);
            logo.setVisibility(View.VISIBLE);
        }
        Glide.with(this).load(intent.getStringExtra("serieThumb")).into((ImageView) findViewById(R.id.backdrop));

        episodes = new ArrayList<>();
        adapter = new EpisodesAdapter(this, episodes, serieTitle, seasonTitle, section, intent.getStringExtra("serieType"));
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        Season season = new Season();
        // Missing extras default to 0 for both the series id and the season number.
        season.setSerieID(intent.getLongExtra("serieID", 0));
        season.setSeason(intent.getIntExtra("season", 0));
        List<Season> request = new ArrayList<>();
        request.add(season);
        ApiInterface ai = ApiService.getClient(getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE).getString("account_hash", null)).create(ApiInterface.class);
        ai.GetItems(request).enqueue(new Callback<List<Type>>() {
            @Override
            public void onFailure(Call<List<Type>> call, Throwable t) {
                Log.d("EpisodesRequest", t.toString());
            }

            @Override
            public void onResponse(Call<List<Type>> call, Response<List<Type>> response) {
                if (response.body() == null)
                    return;
                // Retrofit runs Android callbacks on the main thread, and the database was built
                // to allow main-thread queries, so these selects run there, one per item.
                AppDatabase db = AppDatabase.getAppDatabase(getApplicationContext());
                for (Type item : response.body()) {
                    VOD vod = db.vodDao().select(item.getId(), item.getType(), section);
                    // No row means the item was never recorded, and its watched flag stays as the
                    // server sent it.
                    if (vod != null)
                        item.setWatched(vod.isWatched());
                }
                // The answer's items are episodes: read them as such through their JSON.
                Gson gson = new Gson();
                // Gson matches fields by their serialized names, so only the fields Episode
                // declares under the same names as Type survive the round trip.
                List<Episode> list = gson.fromJson(gson.toJson(response.body()), new TypeToken<List<Episode>>() {}.getType());
                // Appended, not replaced, into the adapter's own list; notifyDataSetChanged then
                // redraws every row.
                episodes.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
