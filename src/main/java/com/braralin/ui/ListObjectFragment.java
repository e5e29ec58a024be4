/*
 * Shows the items of one genre of a section as a six-column card grid. onCreateView reads the
 * genre (sent as JSON), the type and the section from the fragment arguments. It then builds an
 * empty list shared with the card adapter and calls prepareItems, whose server reply fills that
 * list and refreshes the adapter. That order matters because the reply writes into objectList and
 * customCardAdapter, so both must exist before the request is sent. Items other than series take
 * their resume time and watched flag from the local database.
 */
package com.braralin.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.braralin.Adapters.CustomCardAdapter;
import com.braralin.PlayerActivity;
import com.braralin.R;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.network.ApiInterface;
import com.braralin.network.ApiService;
import com.braralin.objects.Genre;
import com.braralin.objects.Type;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListObjectFragment extends Fragment implements SearchView.OnQueryTextListener {

    private CustomCardAdapter customCardAdapter;
    private RecyclerView recyclerView;
    String type;
    String section;
    int genreId;


    /**
     * Backing list handed to the card adapter, which reads it in place; the server reply appends
     * to it.
     */
    private List<Object> objectList;


    private void prepareItems() {
        // The client is built with the account hash stored in the player's shared preferences;
        // when none is stored, null is passed.
        ApiInterface ai = ApiService.getClient(getActivity().getSharedPreferences(PlayerActivity.prefsName, Context.MODE_PRIVATE).getString("account_hash", null)).create(ApiInterface.class);
        AppDatabase db = AppDatabase.getAppDatabase(getContext());
        // The request body is a one-element list holding a Genre that carries the id, type and
        // section read in onCreateView.
        List genres = new ArrayList<>();
        Genre genre = new Genre();
        genre.setGenre(genreId);
        genre.setType(type);
        genre.setSection(section);
        genres.add(genre);
        ai.GetItems(genres).enqueue(new Callback<List<Type>>() {
            @Override
            public void onFailure(Call<List<Type>> call, Throwable t) {
                Log.d("VideoListRequest", t.toString());
            }

            @Override
            public void onResponse(Call<List<Type>> call, Response<List<Type>> response) {
                // An error status has no body, and then no items.
                if (response.body() == null)
                    return;
                for (Type item : response.body()) {
                    // Series skip the local lookup and keep whatever state they arrived with.
                    if (!item.getType().equals("serie")) {
                        VOD vod = null;
                        // A failing lookup only prints its trace; vod stays null and the item is
                        // still added, unchanged.
                        try {
                            vod = db.vodDao().select(item.getId(), item.getType(), section);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (vod != null) {
                            item.setResumeTime(vod.getResumeTime());
                            item.setWatched(vod.isWatched());
                        }
                    }
                    objectList.add(item);
                }
                // One full refresh after the loop redraws every appended card.
                customCardAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {


        View view = inflater.inflate(R.layout.fragment_collection_object, container, false);

        Bundle bundle = getArguments();
        // The genre arrives as JSON and is parsed with Gson; only its id is kept, while type and
        // section come from their own arguments.
        String genreJson = bundle.getString("genre");
        Genre genre = new Gson().fromJson(genreJson, Genre.class);
        genreId = genre.getID();

        recyclerView = view.findViewById(R.id.recycler_view);
        type = bundle.getString("Type");
        section = bundle.getString("section");
        // Six cards per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 6));
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        objectList = new ArrayList<>();

        customCardAdapter = new CustomCardAdapter(getContext(), objectList, "", section);
        recyclerView.setAdapter(customCardAdapter);
        recyclerView.setFocusable(true);
        prepareItems();

        return view;
    }

    /**
     * Returning false leaves a submitted query to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Returning true marks each text change as handled; the grid itself is not filtered.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }
}
