package com.braralin.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.objects.SectionDataModel;

import java.util.ArrayList;

// SKELETON: to be written
public class SectionCardAdapter extends RecyclerView.Adapter<SectionCardAdapter.ItemRowHolder> {
    public SectionCardAdapter(Context context, ArrayList<SectionDataModel> dataList) {
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemRowHolder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ItemRowHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    public static class ItemRowHolder extends RecyclerView.ViewHolder {
        ItemRowHolder(View view) {
            super(view);
        }
    }
}
