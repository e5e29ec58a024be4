/*
 * Shows a fullscreen list of content sections with a back button and a My List button. LoadSection
 * fetches the sections through Retrofit, using the stored account hash. A background thread then
 * copies each non-series item's locally saved resume time and watched flag from the Room DAO onto
 * it. Back on the UI thread, the results are appended to the list that the RecyclerView adapter
 * was built on, and the adapter is notified.
 */
package com.braralin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.Adapters.SectionCardAdapter;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.DatabaseInitializer;
import com.braralin.localDB.VOD;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.SectionDataModel;
import com.braralin.objects.Type;
import com.braralin.ui.ListPagerActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * The adapter is built on this same instance, so filling it and calling notifyDataSetChanged
     * is how loaded sections reach the screen.
     */
    private ArrayList<SectionDataModel> allSections;
    private View mContentView;
    private SectionCardAdapter adapter;

    // This snippet hides the system bars.
    private void hideNav() {
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Issues one asynchronous request; each call appends its results to allSections without
     * clearing it.
     */
    public void LoadSection(){
        SharedPreferences preferences = getSharedPreferences( PlayerActivity.prefsName, Context.MODE_PRIVATE);
        // Null when no account hash has been saved; it is passed to ApiService.getClient
        // unchanged.
        String accountHash = preferences.getString("account_hash", null);
        final AppDatabase db = AppDatabase.getAppDatabase(this);
        ApiInterface apiInterface = ApiService.getClient(accountHash).create(ApiInterface.class);
        Call<List<SectionDataModel>> call = apiInterface.GetSections();
        call.enqueue(new Callback<List<SectionDataModel>>() {
            @Override
            public void onFailure(Call<List<SectionDataModel>> call, Throwable t) {
                // Failures are only logged, so the list stays empty and nothing is retried.
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<List<SectionDataModel>> call, final Response<List<SectionDataModel>> response) {
                // Retrofit returns a null body for non-2xx responses, so an HTTP error adds
                // nothing.
                if (response.body() != null) {
                    Log.e("VOD", response.body().toString());

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a plain thread because the DAO lookups must not block the UI
                            // thread. The sections are gathered here and handed to allSections,
                            // which the adapter reads, on the UI thread below.
                            final ArrayList<SectionDataModel> sections = new ArrayList<>();
                            for (SectionDataModel dataModel : response.body()) {
                                ArrayList<Type> types = new ArrayList<>();

                                for (Type item : dataModel.getAllItemsInSection()) {
                                    // Series items skip the local lookup and keep the values the
                                    // server sent.
                                    if (!item.getType().equals("serie")) {
                                        VOD vod = null;
                                        try{
                                            // The lookup is keyed on item id, item type and
                                            // section name. A failing query is logged and treated
                                            // like a missing row, so the item keeps its server
                                            // values.
                                            vod = db.vodDao().select(item.getId(), item.getType(), dataModel.getSection());
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        if(vod != null){
                                            item.setResumeTime(vod.getResumeTime());
                                            item.setWatched(vod.isWatched());
                                        }
                                    }
                                    types.add(item);
                                }

                                // A new model is built around the enriched item list; every other
                                // field is copied unchanged from the server's model.
                                sections.add(new SectionDataModel(dataModel.getSection(), dataModel.getHeaderTitle(), dataModel.getType(), types, dataModel.getHasMore(), dataModel.getHasHome(), dataModel.getHasAll(), dataModel.getHasYear(), dataModel.getHasSearch(), dataModel.getLogo()));
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Must run on the UI thread, because RecyclerView adapters may
                                    // only be changed and notified there.
                                    allSections.addAll(sections);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mContentView = findViewById(R.id.main_activity);
        hideNav();
        // The VOD-menu ad (slot 9) in adVodMenu.
        DatabaseInitializer.updateVodMenuADs(AppDatabase.getAppDatabase(this), this);

        // Must be created before LoadSection and the adapter, because both refer to this one list.
        allSections = new ArrayList<SectionDataModel>();

        final Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.finish();
            }
        });
        // These two backgrounds are shared by both buttons: white with a 1px black stroke when
        // focused, dark grey otherwise. Corner radius and stroke width are in pixels.
        final GradientDrawable shape =  new GradientDrawable();
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(5);
        shape.setStroke(1, Color.BLACK);

        final GradientDrawable defaultShape =  new GradientDrawable();
        defaultShape.setColor(0xff191919);
        defaultShape.setCornerRadius(5);
        defaultShape.setStroke(1, 0xff191919);

        back.setOnFocusChangeListener( new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The white shape marks focus and the dark one is the unfocused state.
                if (hasFocus) v.setBackground(shape);
                else v.setBackground(defaultShape);
            }
        });
        // Gives the back button initial focus, so D-pad navigation starts there and it shows the
        // focused shape.
        back.requestFocus();

        final Button fab = findViewById(R.id.fabList);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the list pager on the My List section, with an empty logo and hassearch
                // set to 0 as extras.
                startActivity(new Intent(getApplicationContext(), ListPagerActivity.class).putExtra("section", "MyList").putExtra("Title",getResources().getString(R.string.mylist)).putExtra("Logo","").putExtra("hassearch",0));
            }
        });
        fab.setOnFocusChangeListener( new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) v.setBackground(shape);
                else v.setBackground(defaultShape);

            }
        });

        // This runs before the adapter is assigned. That works because Retrofit on Android
        // delivers callbacks on the main thread, so onResponse only runs after onCreate has
        // returned and adapter is set.
        LoadSection();
        RecyclerView my_recycler_view = (RecyclerView) findViewById(R.id.recycler_view);

        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // item changes need no relayout of the view itself.
        my_recycler_view.setHasFixedSize(true);

        adapter = new SectionCardAdapter(MainActivity.this, allSections);

        my_recycler_view.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.VERTICAL, false));
        my_recycler_view.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected menu item, including the toolbar up button, closes the activity.
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the fullscreen flags each time the activity returns to the foreground.
        hideNav();
    }

}
