/*
 * Shows one movie's details from the JSON in the "movie" extra and offers Play and a My-list
 * toggle. showMovie fills rows from the current movie. A card without a year triggers a fetch of
 * the section's items, and the matching item replaces movie and is redrawn. Play reads movie at
 * click time, so it uses the fetched record once it has arrived. The toggle reads and writes the
 * vod row keyed by movie id, type and section, with inMyList mirroring the row's list flag.
 */
package com.braralin.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.localDB.VodDAO;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Genre;
import com.braralin.objects.Movie;
import com.braralin.objects.Type;
import com.braralin.player.VodPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A movie's details (the "movie" extra: a card's item as JSON), Play in VodPlayerActivity and the
 * My-list toggle, kept in the vod table as SeriesDetailActivity keeps a series'.
 */
public class MovieDetailActivity extends AppCompatActivity {

    private Movie movie;
    private String TYPE;
    private String section;
    /**
     * Starts false and is set from the stored row, then flipped after each successful write.
     */
    private boolean inMyList = false;

    /** A detail row, hidden when its text is empty. */
    private void showRow(int layoutId, int textId, String text) {
        ((TextView) findViewById(textId)).setText(text);
        // Null and "" both hide the whole row, label included.
        findViewById(layoutId).setVisibility(text == null || text.equals("") ? View.GONE : View.VISIBLE);
    }

    private void showMovie() {
        ((TextView) findViewById(R.id.title)).setText(movie.getTitle());
        showRow(R.id.yearLayout, R.id.year, movie.getYear());
        showRow(R.id.genresLayout, R.id.genres, movie.getGenres());
        showRow(R.id.ratedLayout, R.id.rated, movie.getRated());
        showRow(R.id.ratingLayout, R.id.rating, movie.getRating());
        showRow(R.id.directorLayout, R.id.director, movie.getDirector());
        showRow(R.id.producerLayout, R.id.producer, movie.getProducer());
        showRow(R.id.writerLayout, R.id.writer, movie.getWriter());
        showRow(R.id.actorsLayout, R.id.actors, movie.getActors());
        showRow(R.id.plotLayout, R.id.plot, movie.getPlot());
        Glide.with(this).load(movie.getThumbnail()).into((ImageView) findViewById(R.id.backdrop));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_detail);

        Intent intent = getIntent();
        // Gson builds the Movie from the card's JSON, so fields the card lacks stay at their
        // defaults.
        movie = new Gson().fromJson(intent.getStringExtra("movie"), Movie.class);
        TYPE = intent.getStringExtra("Type");
        section = intent.getStringExtra("section");
        String sectionLogo = intent.getStringExtra("Logo");

        // Focused: white with a black border; otherwise dark, as on the other VOD screens.
        final GradientDrawable rect = new GradientDrawable();
        // The two drawables are shared by every button that receives the focus listener.
        rect.setColor(Color.WHITE);
        rect.setCornerRadius(5);
        rect.setStroke(1, Color.BLACK);
        final GradientDrawable defaultRect = new GradientDrawable();
        defaultRect.setColor(0xFF191919);
        defaultRect.setCornerRadius(5);
        defaultRect.setStroke(1, 0xFF191919);
        View.OnFocusChangeListener focus = new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                view.setBackground(hasFocus ? rect : defaultRect);
            }
        };

        Button back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        back.setOnFocusChangeListener(focus);

        ImageView logo = findViewById(R.id.logo2);
        // The section logo stays hidden unless a non-empty URL was passed.
        if (sectionLogo != null && !sectionLogo.equals("")) {
            Glide.with(getApplicationContext()).load(sectionLogo).into(logo);
            logo.setVisibility(View.VISIBLE);
        }

        // Drawn at once from the card's data; a fetched record redraws over it.
        showMovie();
        // A My-list card holds no details or stream: as SeriesDetailActivity does for a series,
        // the full record is fetched first, here from the section's items.
        if (movie.getYear() == null || movie.getYear().equals("")) {
            // One request with genre 9999 for this type and section; each returned item is
            // compared by id.
            Genre all = new Genre();
            all.setGenre(9999);
            all.setType(TYPE);
            all.setSection(section);
            List<Genre> requests = new ArrayList<>();
            requests.add(all);
            ApiService.getClient(getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE).getString("account_hash", null))
                    .create(ApiInterface.class).GetItems(requests).enqueue(new Callback<List<Type>>() {
                @Override
                public void onResponse(Call<List<Type>> call, Response<List<Type>> response) {
                    if (response.body() == null) return;
                    for (Type item : response.body()) {
                        if (item.getId() == movie.getID()) {
                            // The item is converted to JSON and parsed back as a Movie, so fields
                            // whose keys match are carried over. If no item matches, the card's
                            // data stays.
                            movie = new Gson().fromJson(new Gson().toJson(item), Movie.class);
                            showMovie();
                        }
                    }
                }

                @Override
                public void onFailure(Call<List<Type>> call, Throwable t) {
                    // A failed fetch is only logged, and the card's data stays on screen.
                    Log.d("TEST", t.toString());
                }
            });
        }

        Button play = findViewById(R.id.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No episode list is passed, so the player finishes this movie's playback at its
                // end instead of moving to another stream.
                startActivity(new Intent(MovieDetailActivity.this, VodPlayerActivity.class)
                        .putExtra("stream", movie.getStream())
                        .putExtra("title", movie.getTitle())
                        .putExtra("type", TYPE)
                        .putExtra("section", section)
                        .putExtra("id", movie.getID())
                        .putExtra("streamType", movie.getStreamType())
                        .putExtra("subtitles", movie.getSubtitle()));
            }
        });
        play.setOnFocusChangeListener(focus);
        play.requestFocus();

        final Button mylist = findViewById(R.id.fabList);
        final VodDAO dao = AppDatabase.getAppDatabase(getApplicationContext()).vodDao();
        // The button label starts from the stored list flag.
        VOD stored = dao.select(movie.getID(), TYPE, section);
        if (stored != null && stored.isMylist()) {
            mylist.setText(R.string.removefrommylist);
            inMyList = true;
        }
        mylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An existing row keeps its resume time and watched flag; only its list flag changes.
                VOD vod = dao.select(movie.getID(), TYPE, section);
                boolean done;
                // Success means at least one row was updated.
                if (vod != null)
                    done = dao.updateFail(new VOD(movie.getID(), TYPE, section, movie.getTitle(), movie.getThumbnail(), vod.getResumeTime(), vod.isWatched(), !inMyList)) > 0;
                else
                    done = !inMyList && dao.insertFail(new VOD(movie.getID(), TYPE, section, movie.getTitle(), movie.getThumbnail(), 0L, false, true)).length > 0;
                if (done) {
                    // The toast reads inMyList before it flips, so it reports the action just
                    // taken.
                    Toast.makeText(getApplicationContext(), inMyList ? R.string.removedfrommylistsuccessfully : R.string.addedtolistsuccessfully, Toast.LENGTH_SHORT).show();
                    inMyList = !inMyList;
                    mylist.setText(inMyList ? R.string.removefrommylist : R.string.addtomylist);
                } else
                    Toast.makeText(getApplicationContext(), inMyList ? R.string.faiedtoremovefrommylist : R.string.faiedtoaddtolist, Toast.LENGTH_SHORT).show();
            }
        });
        mylist.setOnFocusChangeListener(focus);
    }
}
