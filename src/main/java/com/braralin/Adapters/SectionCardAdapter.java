/*
 * Binds each SectionDataModel of the list to one row: its header title, a horizontal nested
 * RecyclerView and the All button. The nested list's layout manager is set once per holder in
 * ItemRowHolder, but its adapter is replaced at every bind, so a recycled row always shows the
 * items of the section now bound to it. A click on All passes the section's type, id, title, logo
 * and feature flags as Intent extras to ListPagerActivity.
 */
package com.braralin.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.R;
import com.braralin.objects.SectionDataModel;
import com.braralin.ui.ListPagerActivity;

import java.util.ArrayList;

/**
 * The sections of the VOD home: each one's title, its items as a row of cards, and All (when the
 * section has more) into the section's ListPagerActivity.
 */
public class SectionCardAdapter extends RecyclerView.Adapter<SectionCardAdapter.ItemRowHolder> {

    /**
     * Held as given, not copied, so changes to the caller's list show only once the adapter is
     * notified.
     */
    private final ArrayList<SectionDataModel> dataList;
    /**
     * Used both to build each CustomCardAdapter and to start ListPagerActivity from All.
     */
    private final Context mContext;

    public SectionCardAdapter(Context context, ArrayList<SectionDataModel> dataList) {
        this.dataList = dataList;
        this.mContext = context;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_card, parent, false);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemRowHolder holder, int position) {
        final SectionDataModel section = dataList.get(position);

        holder.itemTitle.setText(section.getHeaderTitle());
        // The items are copied into a fresh ArrayList<Object>, the type handed to
        // CustomCardAdapter; the section's logo and id go with them so every card knows its
        // section.
        holder.recyclerView.setAdapter(new CustomCardAdapter(mContext, new ArrayList<Object>(section.getAllItemsInSection()), section.getLogo(), section.getSection()));

        // hasMore is an int flag: only 1 shows All, and any other value hides it and frees its
        // space (GONE, not INVISIBLE).
        holder.btnMore.setVisibility(section.getHasMore() == 1 ? View.VISIBLE : View.GONE);
        // A new listener at each bind captures this bind's section, so a recycled holder never
        // opens the section it showed before.
        holder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(mContext, ListPagerActivity.class)
                        .putExtra("Type", section.getType())
                        .putExtra("section", section.getSection())
                        .putExtra("Title", section.getHeaderTitle())
                        .putExtra("Logo", section.getLogo())
                        .putExtra("hassearch", section.getHasSearch())
                        .putExtra("hasHome", section.getHasHome())
                        .putExtra("hasAll", section.getHasAll())
                        .putExtra("hasYear", section.getHasYear()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public static class ItemRowHolder extends RecyclerView.ViewHolder {
        protected TextView itemTitle;
        protected Button btnMore;
        protected RecyclerView recyclerView;

        ItemRowHolder(View view) {
            super(view);
            this.itemTitle = view.findViewById(R.id.itemTitle);
            this.btnMore = view.findViewById(R.id.btnMore);
            this.recyclerView = view.findViewById(R.id.recycler_view_list);
            // Lets the nested list skip measuring its own size again when its cards change.
            recyclerView.setHasFixedSize(true);
            // Horizontal and not reversed: a section's cards scroll left to right in one row.
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
    }
}
