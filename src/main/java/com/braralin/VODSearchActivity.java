/*
 * Shows a searchable grid of video-on-demand cards for one section. onCreate reads the content
 * type, section and title from the launching Intent, sets up the back button and a six-column
 * grid, then calls prepareItems to load the section. prepareItems sends one Genre request to the
 * API, copies each returned item's saved resume time and watched flag from the local database on a
 * worker thread, then gives the list to the adapter on the UI thread. Text typed into the search
 * box waits one second before it reaches the adapter's filter, which works over the same
 * objectList that the load fills.
 */
package com.braralin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.Adapters.CustomCardAdapter;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Genre;
import com.braralin.objects.Type;
import com.braralin.ui.VODGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VODSearchActivity extends AppCompatActivity {
    private List<Type> allitems;
    private ProgressBar loadingPager;
    /**
     * Backing list shared with customCardAdapter. It is only changed in place (clear, then
     * addAll), so the adapter always holds the same instance.
     */
    private List<Object> objectList;
    TextView titleView;
    private String section;
    private String sectionTitle;
    /**
     * Static, so every instance of this activity shares it and the most recent launch's value
     * wins; prepareItems sends it as the request type.
     */
    static String contentType;
    private RecyclerView recyclerViewDetail;
    private CustomCardAdapter customCardAdapter;
    private EditText searchView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_search);


        loadingPager = findViewById(R.id.loadingPager);
        Button button = (Button) findViewById(R.id.back);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Two rounded backgrounds for the back button, white with a black border while focused and
        // dark grey otherwise. The focus listener below swaps them so the focused state is
        // visible.
        final GradientDrawable buttonShapeSel = new GradientDrawable();
        buttonShapeSel.setColor(Color.WHITE);
        buttonShapeSel.setCornerRadius(5.0f);
        buttonShapeSel.setStroke(1, Color.BLACK);

        final GradientDrawable buttonShape = new GradientDrawable();
        int buttonColor = 0xff191919;
        buttonShape.setColor(buttonColor);
        buttonShape.setCornerRadius(5.0f);
        buttonShape.setStroke(1, buttonColor);

        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    v.setBackground(buttonShapeSel);
                }else{
                    v.setBackground(buttonShape);

                }
            }
        });

        // Missing extras come back as null from getStringExtra and are passed on unchanged to the
        // title, the adapter and the request.
        Intent intent = getIntent();
        contentType = intent.getStringExtra("Type");
        section = intent.getStringExtra("section");
        sectionTitle = intent.getStringExtra("Title");

        titleView = findViewById(R.id.titlesection);
        titleView.setText(sectionTitle);

        objectList = new ArrayList<>();
        recyclerViewDetail = findViewById(R.id.recycler_view_detail);

        recyclerViewDetail.setLayoutManager(new VODGridLayoutManager(getApplicationContext(), 6));
        recyclerViewDetail.setItemAnimator(new DefaultItemAnimator());

        // The adapter is built before prepareItems runs, but it is attached to the RecyclerView
        // only when a successful response arrives.
        customCardAdapter = new CustomCardAdapter(getApplicationContext(), objectList, "", section);

        prepareItems();


        // Listen for text input into the search widget
        searchView = findViewById(R.id.action_search);
        // Created on the main thread during onCreate, so the delayed filter runs on the UI thread.
        final Handler handler = new Handler();


        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Each text change cancels the pending filter and schedules a new one 1000 ms
                // later. Typing "abc" quickly therefore filters once with "abc" rather than three
                // times.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        customCardAdapter.getFilter().filter(s.toString());
                        Log.e("chars", s.toString());
                        recyclerViewDetail.setVisibility(View.VISIBLE);

                    }
                }, 1000);


            }

            @Override
            public void afterTextChanged(final Editable s) {}
        });
    }


    /**
     * Shows the spinner, builds the API client from the stored account_hash (null if it was never
     * saved), and sends one request whose result replaces the contents of objectList.
     */
    public void prepareItems() {
        loadingPager.setVisibility(View.VISIBLE);

        SharedPreferences sharedpreferences = getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE);

        ApiInterface apiInterface = ApiService.getClient(sharedpreferences.getString("account_hash",null)).create(ApiInterface.class);

        AppDatabase database = AppDatabase.getAppDatabase(getApplicationContext());


        // The request body is a one-element list. The genre value is fixed at 9999, while type and
        // section come from the Intent.
        Genre itemData = new Genre();

        List<Genre> list = new ArrayList<>();

        itemData.setGenre(9999);
        itemData.setType(contentType);
        itemData.setSection(section);

        list.add(itemData);
        Log.e("items0", String.valueOf(list));

        Call<List<Type>> call = apiInterface.GetItems(list);
        call.enqueue(new Callback<List<Type>>() {
            @Override
            public void onResponse(Call<List<Type>> call, Response<List<Type>> response) {
                Log.e("items", String.valueOf(response.body()));
                // A null body (non-2xx or empty) leaves the list unchanged; the spinner goes and the
                // failure is shown, as in onFailure.
                if (response.body() != null) {

                    // Retrofit delivers this callback on Android's main thread, so the per-item
                    // database lookups move to a separate thread. The items are modified in place
                    // and later added to objectList as the same objects.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The saved state is looked up on this worker thread; objectList,
                            // which the adapter and its filter read, changes on the UI thread.
                            for (final Type item : response.body()) {

                                VOD vodItem = null;
                                try {
                                    // If the lookup throws, the trace is printed and the item is
                                    // handled like one with no saved row, so it keeps its own
                                    // values.
                                    vodItem = database.vodDao().select(item.getId(), item.getType(), section);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // Items of type "serie" never take resume or watched state from
                                // the database, even when a row exists. Every other type copies
                                // both fields whenever a row is found.
                                if(!item.getType().equals("serie")) {
                                if (vodItem != null) {
                                    item.setResumeTime(vodItem.getResumeTime());
                                    item.setWatched(vodItem.isWatched());
                                }
                                }
                            }


                            // The list swap, adapter attachment and redraw all happen on the UI
                            // thread. The adapter is set again on every successful load.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    objectList.clear();
                                    objectList.addAll(response.body());
                                    recyclerViewDetail.setVisibility(View.VISIBLE);
                                    loadingPager.setVisibility(View.GONE);
                                    recyclerViewDetail.setAdapter(customCardAdapter);

                                    customCardAdapter.notifyDataSetChanged();

                                }
                            });
                        }

                    }).start();


                } else {
                    loadingPager.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.failedtoconnectserver, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<List<Type>> call, Throwable t) {

                // Network or parse failures land here. objectList keeps whatever an earlier load
                // put in it.
                t.printStackTrace();
                loadingPager.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.failedtoconnectserver, Toast.LENGTH_SHORT).show();
            }


        });
    }


}
