/*
 * Shows the detail screen for one series: onCreate parses a Serie from a JSON intent extra, along
 * with its type, section and logo, and then calls prepareSerie. If the Serie has a year, it is
 * used directly. Otherwise the series is fetched from the server first. prepareSerie fills the
 * info rows, loads the backdrop and builds the seasons grid. It also wires the my-list button to
 * the local VOD table and finally requests the seasons, which are appended into the list the grid
 * already shows. The intent fields must be set before prepareSerie runs, and the list and adapter
 * must exist before prepareSeasons runs.
 */
package com.braralin.Series;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.braralin.Adapters.SeasonsAdapter;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Season;
import com.braralin.objects.Serie;
import com.braralin.objects.Type;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SeriesDetailActivity extends AppCompatActivity {

    /**
     * Content type string from the "Type" extra; it is sent with both server requests and handed
     * to the seasons adapter.
     */
    private String TYPE;
    private String section;
    private String sectionLogo;
    /**
     * Mirrors whether the stored VOD row for this series has its my-list flag set, and decides
     * whether a click adds or removes.
     */
    private boolean inMyList=false;
    private static String tag_json_obj ="season_request";
    /**
     * Created in prepareSerie and shared with the adapter; prepareSeasons fills it in place.
     */
    private List<Season> seasonList;
    private SeasonsAdapter adapter;
    private RecyclerView recyclerView;
    View contentMain;
    Serie serie;
    /**
     * Immersive sticky mode hides the status and navigation bars, and a swipe shows them only for
     * a moment. onResume calls this again so fullscreen returns whenever the activity comes back
     * to the foreground.
     */
    private void hideNav() {

        contentMain.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    /**
     * Reads the field serie, the one parsed from the intent, so its ID is what this request sends,
     * even when prepareSerie was given a fetched Serie. The request carries one Type entry with
     * that ID and TYPE.
     */
    private void prepareSeasons() {
        SharedPreferences prefs = getSharedPreferences(
                PlayerActivity.prefsName, MODE_PRIVATE);
        // Returns null if no hash has been stored, and that null is what gets passed to the
        // client.
        String accountHash = prefs.getString("account_hash", null);
        ApiInterface apiService =
                ApiService.getClient(accountHash).create(ApiInterface.class);
        Type type = new Type();
        type.setId(serie.getID());
        type.setType(TYPE);
        List<Type> types = new ArrayList<>();
        types.add(type);
        Call<List<Season>> call = apiService.GetSeasons(types);
        call.enqueue(new Callback<List<Season>>() {
            @Override
            public void onResponse(Call<List<Season>>call, Response<List<Season>> response) {
                // With no body the grid simply stays empty.
                if (response.body() == null)
                    return;
                // Appends rather than replaces, so running this request twice would show every
                // season twice. Retrofit on Android runs this callback on the main thread, which
                // is why the adapter can be notified here.
                seasonList.addAll(response.body());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<Season>> call, Throwable t) {
                // Only logs the error; the user sees an empty grid and no message.
                Log.d("TEST",t.toString());
            }
        });
    }
    private void prepareSerie(Serie serie) {
        // Any exception here is printed and shown as a failure. The steps after the failing one
        // are skipped, including the seasons request at the end. A null field on the Serie (year,
        // genres, plot, etc.) throws on equals() and stops setup at that field.
        try {
            // Inside this method, serie is the parameter, which can differ from the field in the
            // fetch path. The listeners below capture the parameter.
            TextView title, year, genres, rated, rating, director,producer, writer, actors, plot;
            title = (TextView) findViewById(R.id.title);
            year = (TextView) findViewById(R.id.year);
            genres = (TextView) findViewById(R.id.genres);
            rated = (TextView) findViewById(R.id.rated);
            rating = (TextView) findViewById(R.id.rating);
            director = (TextView) findViewById(R.id.director);
            producer = (TextView) findViewById(R.id.producer);
            writer = (TextView) findViewById(R.id.writer);
            actors = (TextView) findViewById(R.id.actors);
            plot = (TextView) findViewById(R.id.plot);

            title.setText(serie.getTitle());
            // Every info row follows the same rule. An empty string hides the whole row, and any
            // other value fills the text and shows it. For example, a rating of "" collapses
            // ratingLayout, while "7.5" shows it with that text.
            if(serie.getYear().equals(""))
                findViewById(R.id.yearLayout).setVisibility(View.GONE);
            else {
                year.setText(serie.getYear());
                findViewById(R.id.yearLayout).setVisibility(View.VISIBLE);
            }
            if(serie.getGenres().equals(""))
                findViewById(R.id.genresLayout).setVisibility(View.GONE);
            else{
                genres.setText(serie.getGenres());
                findViewById(R.id.genresLayout).setVisibility(View.VISIBLE);
            }
            if(serie.getRated().equals(""))
                findViewById(R.id.ratedLayout).setVisibility(View.GONE);
            else{
                rated.setText(serie.getRated());
                findViewById(R.id.ratedLayout).setVisibility(View.VISIBLE);
            }
            if(serie.getRating().equals(""))
                findViewById(R.id.ratingLayout).setVisibility(View.GONE);
            else{
                rating.setText(serie.getRating());
                findViewById(R.id.ratingLayout).setVisibility(View.VISIBLE);
            }
            if(serie.getProducer().equals(""))
                findViewById(R.id.producerLayout).setVisibility(View.GONE);
            else{
                producer.setText(serie.getProducer());
                findViewById(R.id.producerLayout).setVisibility(View.VISIBLE);
            }
            if(serie.getDirector().equals(""))
                findViewById(R.id.directorLayout).setVisibility(View.GONE);
            else{
                director.setText(serie.getDirector());
                findViewById(R.id.directorLayout).setVisibility(View.VISIBLE);
            }
            if(serie.getWriter().equals(""))
                findViewById(R.id.writerLayout).setVisibility(View.GONE);
            else{
                writer.setText(serie.getWriter());
                findViewById(R.id.writerLayout).setVisibility(View.VISIBLE);
            }
            if(serie.getActors().equals(""))
                findViewById(R.id.actorsLayout).setVisibility(View.GONE);
            else{
                actors.setText(serie.getActors());
                findViewById(R.id.actorsLayout).setVisibility(View.VISIBLE);
            }

            if(serie.getPlot().equals(""))
                findViewById(R.id.plotLayout).setVisibility(View.GONE);
            else{
                plot.setText(serie.getPlot());
                findViewById(R.id.plotLayout).setVisibility(View.VISIBLE);
            }

            ImageView backdrop = (ImageView) findViewById(R.id.backdrop);
            // Glide loads the thumbnail asynchronously, so the backdrop appears after the rest of
            // the screen.
            Glide.with(this).load(serie.getThumbnail()).into(backdrop);

            // The list and adapter must exist before prepareSeasons runs, because its callback
            // appends into this same list instance and only notifies the adapter.
            seasonList = new ArrayList<>();
            adapter = new SeasonsAdapter(this, seasonList,serie.getID(), TYPE, serie.getTitle(), serie.getThumbnail(),section,sectionLogo);

             recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

            // Five seasons per row, so for example 12 seasons lay out as rows of 5, 5 and 2.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            recyclerView.setFocusable(true);

            // This is the focused look, white with a black border. defaultRect is the unfocused
            // look, a dark fill with a border of the same colour, so no outline shows. The button
            // background swaps between them for remote or keypad navigation.
            GradientDrawable rect = new GradientDrawable();
            rect.setColor(Color.WHITE);
            rect.setCornerRadius(5);
            rect.setStroke(1, Color.BLACK);
            GradientDrawable defaultRect = new GradientDrawable();
            defaultRect.setColor(0xFF191919);
            defaultRect.setCornerRadius(5);
            defaultRect.setStroke(1, 0xFF191919);
            Button mylist= (Button)findViewById(R.id.fabList);
            // Only a stored row whose my-list flag is true switches the label to remove. With no
            // row, or with the flag false, the button keeps the text from the layout and inMyList
            // stays false.
            if(AppDatabase.getAppDatabase(getApplicationContext()).vodDao().exists(serie.getID(),"serie",section)) {
                if (AppDatabase.getAppDatabase(getApplicationContext()).vodDao().select(serie.getID(), "serie",section).isMylist()) {
                    mylist.setText(R.string.removefrommylist);
                    inMyList = true;
                }
            }
            mylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adding has two paths. If a row exists, it is rewritten with the flag set.
                    // Otherwise a new row is inserted.
                    if (!inMyList) {
                        VOD vod;
                        if(AppDatabase.getAppDatabase(getApplicationContext()).vodDao().exists(serie.getID(),"serie",section)) {
                            vod= AppDatabase.getAppDatabase(getApplicationContext()).vodDao().select(serie.getID(), "serie",section);
                            // Keeps the stored resume time and watched state so adding to the list
                            // does not reset progress. When updated is 0, the label and inMyList
                            // stay unchanged and no message is shown.
                            long updated = AppDatabase.getAppDatabase(getApplicationContext()).vodDao().updateFail(new VOD(serie.getID(), "serie", section, serie.getTitle(), serie.getThumbnail(), vod.getResumeTime(), vod.isWatched(), true));
                            if (updated > 0) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtolistsuccessfully), Toast.LENGTH_SHORT).show();
                                mylist.setText(R.string.removefrommylist);
                                inMyList = true;
                            }
                        }
                        else{
                            // A new row starts at resume time 0, not watched, and in the list. The
                            // length of the returned array counts the rows inserted, so a length
                            // above 0 counts as success.
                            int inserted = AppDatabase.getAppDatabase(getApplicationContext()).vodDao().insertFail(new VOD(serie.getID(),"serie",section, serie.getTitle(), serie.getThumbnail(),0L,false,true)).length;
                            if(inserted>0) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtolistsuccessfully), Toast.LENGTH_SHORT).show();
                                mylist.setText(R.string.removefrommylist);
                                inMyList=true;
                            }else
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.faiedtoaddtolist), Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        // A row must already exist here, because inMyList only becomes true after
                        // a row with the flag set was found or written.
                        VOD vod= AppDatabase.getAppDatabase(getApplicationContext()).vodDao().select(serie.getID(),"serie",section);
                        // The row is kept with the flag cleared rather than deleted, so resume
                        // time and watched state survive removal.
                        int updated = AppDatabase.getAppDatabase(getApplicationContext()).vodDao().updateFail(new VOD(serie.getID(),"serie",section, serie.getTitle(), serie.getThumbnail(),vod.getResumeTime(),vod.isWatched(),false));
                        if(updated>0) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.removedfrommylistsuccessfully), Toast.LENGTH_SHORT).show();
                            mylist.setText(R.string.addtomylist);
                            inMyList=false;
                        }else
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.faiedtoremovefrommylist), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Swaps the focused and unfocused backgrounds built above as remote or keypad focus
            // moves.
            mylist.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    view.setBackground(hasFocus ? rect : defaultRect);
                }
            });
            // Runs last, so it is reached only if every step above succeeded, and after seasonList
            // and adapter exist.
            prepareSeasons();
        }catch (Exception e){
            e.printStackTrace();
            // Any exception lands here, including local ones such as a null field, yet the message
            // always reports a server connection failure.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.failedtoconnectserver), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_detail);
        // Must be assigned before hideNav, which works on this view.
        contentMain =findViewById(R.id.content_main);
        hideNav();
        Button back = (Button)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });
        // Same focused and unfocused look as the my-list button, built as separate drawable
        // instances for the back button.
        GradientDrawable rect = new GradientDrawable();
        rect.setColor(Color.WHITE);
        rect.setCornerRadius(5);
        rect.setStroke(1, Color.BLACK);
        GradientDrawable defaultRect = new GradientDrawable();
        defaultRect.setColor(0xFF191919);
        defaultRect.setCornerRadius(5);
        defaultRect.setStroke(1, 0xFF191919);
        back.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                view.setBackground(hasFocus ? rect : defaultRect);
            }
        });
        // Starts remote or keypad navigation on the back button.
        back.requestFocus();
        Intent intent = getIntent();
        Gson gson = new Gson();
        // The extras are read after the views are set up but before either path below, which
        // depend on serie, TYPE, section and sectionLogo.
        serie= gson.fromJson(intent.getStringExtra("serie"),Serie.class);
        TYPE= intent.getStringExtra("Type");
        section= intent.getStringExtra("section");
        sectionLogo=intent.getStringExtra("Logo");
        ImageView logo = (ImageView)findViewById(R.id.logo2);
        // The logo is shown only for a non-empty URL; otherwise it keeps the visibility set in the
        // layout.
        if (sectionLogo != null && !sectionLogo.equals("")) {
            Glide.with(getApplicationContext()).load(sectionLogo).into(logo);
            logo.setVisibility(View.VISIBLE);
        }
        // A present, non-empty year is taken to mean the intent's Serie is complete. A year of
        // null or "" sends the screen to the server for the full record first.
        if(serie.getYear()!=null && !serie.getYear().equals(""))
            prepareSerie(serie);
        else {
            SharedPreferences prefs = getSharedPreferences(
                    PlayerActivity.prefsName, MODE_PRIVATE);
            String accountHash = prefs.getString("account_hash", null);
            ApiInterface apiService =
                    ApiService.getClient(accountHash).create(ApiInterface.class);
            AppDatabase.getAppDatabase(getApplicationContext());
            Type type = new Type();
            type.setId(serie.getID());
            type.setType(TYPE);
            // Unlike the seasons request, this one also sends the section.
            type.setSection(section);
            List<Type> types = new ArrayList<>();
            types.add(type);
            // A one-element array lets the anonymous callback assign a value that is declared
            // outside it.
            final Serie[] fetched = new Serie[1];
            Call<Serie> call = apiService.GetSerie(types);
            call.enqueue(new Callback<Serie>() {
                @Override
                public void onResponse(Call<Serie>call, Response<Serie> response) {
                    // The body is null when the request did not succeed. prepareSerie then fails
                    // inside its own try block and shows the failure.
                    fetched[0] =response.body();
                    prepareSerie(fetched[0]);
                }

                @Override
                public void onFailure(Call<Serie> call, Throwable t) {
                    Log.d("TEST",t.toString());
                    // In this path prepareSerie never runs, so the screen keeps only the back
                    // button and logo.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failedtoconnectserver), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item finishes the activity, but true is returned for every item, so all of
        // them count as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the immersive flags each time the activity returns to the foreground.
        hideNav();
    }
}
