/*
 * Shows genres as a list in which one selected genre is drawn in the accent colour and the rest in
 * white. Clicking a row moves the selection, rebinds the old and new rows, and hands the genre id
 * to the GenresInterface host before asking it to load that genre's items with an adapter reset.
 * Focus also paints the accent colour, and losing focus restores white only for rows that are not
 * selected.
 */
package com.braralin.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.R;
import com.braralin.objects.Genre;

import java.util.List;

public class GenresAdapter extends RecyclerView.Adapter<GenresAdapter.SingleItemRowHolder> {

    private List<Genre> genreList;
    private Context mContext;
    /**
     * Position of the selected genre; it starts at 0, so the first row is highlighted before any
     * click.
     */
    private int currentItem = 0;
    private Boolean clearOL = true;

    private GenresInterface genresInterface;
    public GenresAdapter(GenresInterface genresInterface, Context context, List<Genre> genreList) {
        this.genresInterface = genresInterface;
        this.mContext = context;
        this.genreList = genreList;
    }

    @Override
    public SingleItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.genre_card, viewGroup, false);
        return new SingleItemRowHolder(v, mContext);
    }

    @Override
    public void onBindViewHolder(final SingleItemRowHolder holder, int position) {

        final Genre genre = genreList.get(position);
        holder.setItem(genre);

        holder.titleView.setText(genre.getTitle());
        // The colour is set on every bind because a recycled holder keeps the previous row's
        // colour.
        if (position == currentItem)
            holder.titleView.setTextColor(holder.itemView.getResources().getColor(R.color.colorAccent2));
        else
            holder.titleView.setTextColor(Color.WHITE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both old and new positions are notified so the old row repaints white and the
                // new one in accent; e.g. with row 0 selected, a click on row 3 rebinds rows 0 and
                // 3.
                notifyItemChanged(currentItem);
                currentItem = holder.getLayoutPosition();
                notifyItemChanged(currentItem);
                genresInterface.setgenreID(genre.getID());
                // Called with reload false and resetAdapter true; setgenreID runs first, so the
                // host already holds the id when loading starts.
                genresInterface.prepareItems(genre.getID(), false,true);

            }
        });

        final GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE); //white background
        border.setCornerRadius(5);
        border.setStroke(1, Color.BLACK); //black border with full opacity

        final GradientDrawable defaultBorder = new GradientDrawable();
        defaultBorder.setColor(0xff191919); //black background
        defaultBorder.setCornerRadius(5);
        defaultBorder.setStroke(1,  0xff191919); //black border with full opacity

        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    view.setBackground(border);
                    holder.titleView.setTextColor(view.getResources().getColor(R.color.colorAccent2));
                }
                else {
                    view.setBackground(defaultBorder);
                    // Keeps the accent colour on the selected row when focus leaves it.
                    if(holder.getLayoutPosition() != currentItem)
                        holder.titleView.setTextColor(Color.WHITE);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return genreList.size();
    }

    public class SingleItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView titleView;
        protected Object item;
        private Context mContext;

        public SingleItemRowHolder(View view, Context context) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.mContext = context;
        }
        public void setItem(Object item) {
            this.item = item;
        }
    }
}
