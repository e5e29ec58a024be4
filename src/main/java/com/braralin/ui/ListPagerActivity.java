/*
 * Runs a browse screen for one section: a horizontal row of genres above a six-column card grid,
 * with an image slider for the home entry. onCreate reads the section, type and feature flags from
 * the intent, loads the slider images and then requests the genres; the first entry is selected
 * through setgenreID and prepareItems. prepareItems routes by id: 9998 shows the slider, 9997
 * opens a year picker, and any other id fetches a page of 20 items at itemsOffsetSize, which
 * recyclerOnEnd grows as the grid reaches its end. genreid, itemsOffsetSize, loading and
 * objectList are shared by these paths. The MyList section fills the grid from the local database
 * instead.
 */
package com.braralin.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.braralin.Adapters.CustomCardAdapter;
import com.braralin.Adapters.GenresAdapter;
import com.braralin.Adapters.GenresInterface;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.VODSearchActivity;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Genre;
import com.braralin.objects.Request;
import com.braralin.objects.Type;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListPagerActivity extends AppCompatActivity implements GenresInterface {


    /**
     * Backing list read by customCardAdapter; in this class it is changed only on the UI thread,
     * just before a notify.
     */
    List<Object> objectList;
    private Button search, loadmoree;
    /**
     * The selected genre id, or a chosen year. It starts as the All id 9999. A page reply is
     * checked against it, and scrolling to the end reloads it.
     */
    private int genreid = 9999;
    private String sectionLogo, sectionTitle;
    private RecyclerView recyclerView;
    CustomCardAdapter customCardAdapter;
    private GenresAdapter genresAdapter;
    /**
     * Static, so it is shared by every instance of this activity and holds the type read by the
     * last one created.
     */
    static String type;
    String section;
    /**
     * 1 makes the search button visible; any other value hides it.
     */
    private int hasSearch;
    EditText searchView;
    /**
     * Offset sent with each page request; setgenreID sets it to 0 and recyclerOnEnd adds 20.
     */
    int itemsOffsetSize = 0;
    /** Set while a page of items is requested, so that the end of the grid asks for one page at a time. */
    boolean loading = false;
    SliderLayout homeSlider;
    RecyclerView recyclerViewDetail;
    ProgressBar loadingPager;
    private int genre_id;
    /**
     * Intent flags; a value of 1 adds the Home, All or Year entry ahead of the server's genres.
     */
    int hasHome, hasAll, hasYear;
    View contentPage;

    /**
     * Assigns homeSlider before anything else, which prepareItems relies on when it shows or hides
     * the slider. The request is a one-element list holding a Type with id 0 and the section. Each
     * returned URL becomes one centre-cropped slide, cycled every 4000 ms.
     */
    private void loadHomeImages() {
        homeSlider = findViewById(R.id.image_slider);

        ApiInterface ai = ApiService.getClient(getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE).getString("account_hash", null)).create(ApiInterface.class);
        Type type=new Type();
        type.setId(0L);
        type.setSection(section);
        List<Type> types=new ArrayList<>();
        types.add(type);
        ai.GetHomeImages(types).enqueue(new Callback<String[]>() {
            @Override
            public void onFailure(Call<String[]> call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<String[]> call, Response<String[]> response) {
                // An error status has no body, and then no slides.
                String[] urls = response.body();
                if (urls == null) return;
                homeSlider.setCustomAnimation(new DescriptionAnimation());
                homeSlider.setDuration(4000);
                for (String url : urls) {
                    TextSliderView textSliderView = new TextSliderView(getApplicationContext());
                    textSliderView
                            .image(url)
                            .setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
                    homeSlider.addSlider(textSliderView);
                }
                homeSlider.setPresetTransformer(SliderLayout.Transformer.Default);
                homeSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_pager);
        contentPage = findViewById(R.id.content_page);
        // Immersive sticky mode hides the navigation and status bars and lets the layout extend
        // beneath them.
        contentPage.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        searchView = findViewById(R.id.action_search);
        final Handler handler = new Handler();
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Debounce: drop pending callbacks and wait one second after the last change
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 1000);
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        final Button goBack = findViewById(R.id.back);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Focus highlight: white with a black border when focused, the dark background colour
        // otherwise. The same two drawables serve both the back and the search button.
        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(5);
        shape.setStroke(1, Color.BLACK);


        final GradientDrawable defaultShape = new GradientDrawable();
        defaultShape.setColor(0xFF191919);
        defaultShape.setCornerRadius(5);
        defaultShape.setStroke(1, 0xFF191919);
        goBack.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) view.setBackground(shape);
                else view.setBackground(defaultShape);
            }
        });
        // Type and section come from the intent; section also goes to the card adapter and into
        // every request.
        Intent intent = getIntent();
        type = intent.getStringExtra("Type");
        section = intent.getStringExtra("section");
        hasSearch = intent.getIntExtra("hassearch", 0);

        sectionTitle = intent.getStringExtra("Title");
        ((TextView) findViewById(R.id.sectionTitle)).setText(sectionTitle);
        recyclerView = findViewById(R.id.recycler_view);


        // The genre row is a single horizontal line of entries.
        recyclerView.setLayoutManager(new VODGridLayoutManager(getApplicationContext(), 1, GridLayoutManager.HORIZONTAL, false));

        objectList = new ArrayList<>();
        loadingPager = findViewById(R.id.loadingPager);

        recyclerViewDetail = findViewById(R.id.recycler_view_detail);

        // The item grid, six cards per row.
        recyclerViewDetail.setLayoutManager(new VODGridLayoutManager(getApplicationContext(), 6));
        recyclerViewDetail.setItemAnimator(new DefaultItemAnimator());

        // Called before the genre request, so homeSlider is already set when the first genre is
        // selected.
        loadHomeImages();


        search = findViewById(R.id.fabSearch);
        if (hasSearch == 1) {
            search.setVisibility(View.VISIBLE);
            // Opens a separate search screen that carries the same type, section and title.
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getApplicationContext(), VODSearchActivity.class)
                            .putExtra("Type", type)
                            .putExtra("section", section)
                            .putExtra("Title", sectionTitle));
                }
            });
            search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) view.setBackground(shape);
                    else view.setBackground(defaultShape);
                }
            });
        } else {
            search.setVisibility(View.INVISIBLE);
        }

        // Read before the card adapter is built, so that details get the section logo.
        sectionLogo = intent.getStringExtra("Logo");
        customCardAdapter = new CustomCardAdapter(getApplicationContext(), objectList, sectionLogo, section);
        recyclerViewDetail.setAdapter(customCardAdapter);
        // Every section except MyList is browsed through server genres; MyList is built from the
        // local favourites in the else branch.
        if (!section.equals("MyList")) {
            hasHome = intent.getIntExtra("hasHome", 0);
            hasAll = intent.getIntExtra("hasAll", 0);
            hasYear = intent.getIntExtra("hasYear", 0);

            final ImageView sectionLogoView = findViewById(R.id.logo2);
            // The logo view is made visible only when a non-empty logo URL is given.
            if (sectionLogo != null && !sectionLogo.equals("")) {
                Glide.with(getApplicationContext()).load(sectionLogo).into(sectionLogoView);
                sectionLogoView.setVisibility(View.VISIBLE);

            }

            final List<Genre> genres = new ArrayList<>();
            // The adapter receives this activity as its GenresInterface, whose methods are
            // setgenreID and prepareItems below.
            genresAdapter = new GenresAdapter(this, getApplicationContext(), genres);
            recyclerView.setAdapter(genresAdapter);
            ApiInterface ai = ApiService.getClient(getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE).getString("account_hash", null)).create(ApiInterface.class);
            // The genre request is a one-element list holding a Genre that carries only the type
            // and section.
            List<Genre> genreRequest = new ArrayList<>();
            Genre genre = new Genre();
            genre.setType(type);
            genre.setSection(section);
            genreRequest.add(genre);
            ai.GetGenres(genreRequest).enqueue(new Callback<List<Genre>>() {

                @Override
                public void onFailure(Call<List<Genre>> call, Throwable t) {
                    Log.d("MovieGenreRequest", t.toString());
                    // On failure the spinner is hidden and the grid stays empty.
                    loadingPager.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.failedtoconnectserver, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Call<List<Genre>> call, Response<List<Genre>> response) {
                    // Synthetic entries come first, in the order Home, All, Year, with fixed ids
                    // 9998, 9999 and 9997. prepareItems handles 9998 and 9997 locally, while 9999
                    // goes to the server like any genre.
                    if (hasHome == 1)
                        genres.add(new Genre(getResources().getString(R.string.home), 9998));
                    if (hasAll == 1)
                        genres.add(new Genre(getResources().getString(R.string.all), 9999));
                    if (hasYear == 1)
                        genres.add(new Genre(getResources().getString(R.string.vodyear), 9997));
                    // An error status has no body: the synthetic entries stay.
                    if (response.body() != null) genres.addAll(response.body());
                    genresAdapter.notifyDataSetChanged();
                    // With no genres and no synthetic entries there is nothing to select.
                    if (genres.size() > 0) {
                        Log.e("genrestarz: ", String.valueOf(genres.get(0).getID()));
                        // Example: with hasHome 0 and hasAll 1 the first entry is All, so genreid
                        // becomes 9999 and the offset 0, and prepareItems asks for items 0 to 19
                        // with resetAdapter true. With hasHome 1 the slider is shown first
                        // instead.
                        setgenreID(genres.get(0).getID());
                        prepareItems(genres.get(0).getID(), true, true);
                    }
                    // The scroll listener is attached only after genres load. It is attached once
                    // per reply.
                    recyclerOnEnd();
                }
            });

        } else {
            search.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            searchView.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.searchIcon)).setVisibility(View.GONE);
            // Favourites are read straight from the local database on this thread. Each one is
            // copied into a Type card with its saved watched flag, resume time and list flag.
            AppDatabase db = AppDatabase.getAppDatabase(getApplicationContext());
            objectList.clear();
            List<VOD> myFavorites = db.vodDao().selectALLinMyList();
            for (VOD favorite : myFavorites) {
                objectList.add(new Type(favorite.getType(), favorite.getSection()
                        , favorite.getId(), favorite.getTitle(), favorite.getThumbnail(), favorite.isWatched(), favorite.getResumeTime(), favorite.isMylist()));
            }
            // onCreate runs on the UI thread, so this runnable runs at once: it refreshes the grid
            // and hides the spinner.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    customCardAdapter.notifyDataSetChanged();
                    loadingPager.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Routes a selected id. 9998 and 9997 are handled locally and return without a request. Any
     * other value (a server genre, 9999 or a chosen year) fetches 20 items at itemsOffsetSize.
     * resetAdapter true replaces the grid's contents, and false appends to them, which is how
     * later pages are added.
     */
    @Override
    public void prepareItems(int id, boolean reload, boolean resetAdapter) {

        Log.e("genreid", String.valueOf(genreid));

        switch (id) {
            case 9998:
                // Home: the grid is hidden and the slider is shown and cycled; no request is made
                // and loading is left as it is.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingPager.setVisibility(View.GONE);
                        recyclerViewDetail.setVisibility(View.GONE);
                        homeSlider.setVisibility(View.VISIBLE);
                        homeSlider.startAutoCycle();
                    }
                });
                return;
            case 9997:
                // The year list runs from the current year down to 1950, with the current year
                // checked. Example: a year 75 past 1950 gives 76 entries.
                Calendar currentYear = Calendar.getInstance();
                int year = currentYear.get(Calendar.YEAR);
                List<String> items;
                items = new ArrayList<String>();
                while (year >= 1950) {
                    items.add(String.valueOf(year));
                    year--;
                }

                final CharSequence[] charitems = items.toArray(new CharSequence[items.size()]);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListPagerActivity.this, R.style.splashScreenDialogTheme);
                alertDialog.setTitle(getResources().getString(R.string.chooseyear));
                alertDialog.setSingleChoiceItems(charitems, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The chosen year is stored as genreid before the request, so its reply
                        // passes the id check and scrolling to the end pages through that year.
                        genreid = Integer.parseInt(String.valueOf(charitems[item]));
                        prepareItems(genreid, false, true);
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
                return;
            default:
                // The spinner is shown and loading raised before the request. Each outcome
                // (failure, an empty body, or the UI step after the lookups) lowers loading again,
                // which re-enables the end-of-grid trigger.
                loadingPager.setVisibility(View.VISIBLE);
                loading = true;
                ApiInterface ai = ApiService.getClient(getSharedPreferences(PlayerActivity.prefsName, MODE_PRIVATE).getString("account_hash", null)).create(ApiInterface.class);
                final AppDatabase db = AppDatabase.getAppDatabase(getApplicationContext());
                List requests = new ArrayList<>();
                Request request = new Request();
                request.setGenre(id);
                request.setType(type);
                request.setSection(section);
                // Page size 20, the same step that recyclerOnEnd adds to the offset.
                request.setLimit(20);
                request.setOffset(itemsOffsetSize);
                requests.add(request);

                Log.e("items0", requests.toString());
                ai.GetItems(requests).enqueue(new Callback<List<Type>>() {
                    @Override
                    public void onFailure(Call<List<Type>> call, Throwable t) {
                        t.printStackTrace();
                        loading = false;
                        loadingPager.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), R.string.failedtoconnectserver, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<List<Type>> call, Response<List<Type>> response) {
                        Log.e("items", String.valueOf(response.body()));

                        if (response.body() != null) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The saved state is looked up on a worker thread; the list
                                    // that the adapter reads changes on the UI thread below.
                                    for (Type item : response.body()) {

                                        VOD vod = null;
                                        try {
                                            // The lookup runs for series too, but its result is
                                            // applied only to other types.
                                            vod = db.vodDao().select(item.getId(), item.getType(), section);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (!item.getType().equals("serie"))
                                            if (vod != null) {
                                                item.setResumeTime(vod.getResumeTime());
                                                item.setWatched(vod.isWatched());
                                            }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // These run before the id check, so a dropped late
                                            // reply still frees the trigger and hides the spinner.
                                            loading = false;
                                            loadingPager.setVisibility(View.GONE);
                                            // A late page of a genre no longer chosen is dropped.
                                            if (id != genreid) return;
                                            // With resetAdapter true the list is replaced by this
                                            // page; with false the page is appended after the
                                            // earlier ones. Re-setting the same adapter makes the
                                            // grid recycle its old views.
                                            if (resetAdapter) objectList.clear();
                                            objectList.addAll(response.body());
                                            if (resetAdapter) {
                                                recyclerViewDetail.setAdapter(customCardAdapter);
                                            }
                                            // Clears the search text box after each page.
                                            searchView.setText("");
                                            // Any item page hides the slider and stops its cycle,
                                            // undoing the Home case.
                                            homeSlider.setVisibility(View.GONE);
                                            homeSlider.stopAutoCycle();
                                            // Not a range of 20 at the offset: a short or empty
                                            // page, or an offset reset by another genre meanwhile,
                                            // made the grid throw "Inconsistency detected".
                                            customCardAdapter.notifyDataSetChanged();
                                            recyclerViewDetail.setVisibility(View.VISIBLE);


                                        }
                                    });
                                }
                            });
                            thread.start();
                        } else {
                            // A null body, as from an error status, only clears the loading state;
                            // the list is left as it was.
                            loading = false;
                            loadingPager.setVisibility(View.GONE);
                        }
                    }
                });
        }
    }

    /**
     * Attached to the item grid after the genre reply. Example: after the first page at offset 0,
     * reaching the bottom while idle sets the offset to 20 and appends items 20 to 39 with
     * resetAdapter false; the next stop at the bottom asks for items from 40 on.
     */
    public void recyclerOnEnd() {
        recyclerViewDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A vertical check on the grid. When it can scroll no further down and no page is
                // loading, the offset grows by 20 and the next page for the current genreid is
                // appended.
                if (!loading && !recyclerView.canScrollVertically(1)) {
                    itemsOffsetSize = itemsOffsetSize + 20;
                    Log.e("offset:", String.valueOf(itemsOffsetSize));
                    prepareItems(genreid, false, false);
                }
            }
        });
    }

    /**
     * A newly selected genre starts at offset 0; the caller then asks for its first page with
     * resetAdapter true, as the genre reply does.
     */
    @Override
    public void setgenreID(int id) {
        itemsOffsetSize = 0;
        this.genreid = id;
    }
}
