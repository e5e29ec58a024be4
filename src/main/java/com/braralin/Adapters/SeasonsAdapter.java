/*
 * Lists a series' seasons as focusable buttons and opens the episode list screen for the clicked
 * season. The adapter holds the series id, title, type and thumbnail plus the section and its
 * logo, and forwards them with the season's id and title as Intent extras to EpisodesListActivity.
 */
package com.braralin.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.R;
import com.braralin.Series.EpisodesListActivity;
import com.braralin.objects.Season;

import java.util.List;

public class SeasonsAdapter extends RecyclerView.Adapter<SeasonsAdapter.MyViewHolder> {

    private Context mContext;
    private List<Season> seasonList;
    /**
     * Passed through unchanged as the "serieID" long extra.
     */
    private long serie_id;
    private String serie_title, serie_type, serie_thumbnail, section, sectionLogo;
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public Button title;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            title = (Button) view.findViewById(R.id.title);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }


    public SeasonsAdapter(Context mContext, List<Season> seasonList, long serie_id, String serie_type, String serie_title, String serie_thumbnail, String section, String sectionLogo) {
        this.mContext = mContext;
        this.seasonList = seasonList;
        this.serie_id = serie_id;
        this.serie_type = serie_type;
        this.serie_title = serie_title;
        this.serie_thumbnail = serie_thumbnail;
        this.section = section;
        this.sectionLogo = sectionLogo;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.season_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Season season = seasonList.get(position);
        holder.title.setText(season.getTitle());

        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                 // The extra keys "season", "seasonTitle", "serieTitle", "serieThumb", "serieID"
                 // and "serieType" must match the names the episode list screen reads.
                 mContext.startActivity(new Intent(SeasonsAdapter.this.mContext, EpisodesListActivity.class)
                         .putExtra("section", SeasonsAdapter.this.section)
                         .putExtra("sectionLogo", SeasonsAdapter.this.sectionLogo)
                         .putExtra("season", season.getID())
                         .putExtra("seasonTitle", season.getTitle())
                         .putExtra("serieTitle", serie_title)
                         .putExtra("serieThumb", serie_thumbnail)
                         .putExtra("serieID", serie_id)
                         .putExtra("serieType", serie_type));
            }
        });


        // Built on each bind; a focused row shows a white box with a black outline.
        final GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE); //white background
        border.setCornerRadius(5);
        border.setStroke(1, Color.BLACK); //black border with full opacity

        final GradientDrawable defaultBorder = new GradientDrawable();
        defaultBorder.setColor(0xff191919); //black background
        defaultBorder.setCornerRadius(5);
        defaultBorder.setStroke(1,  0xff191919); //black border with full opacity

        holder.title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    view.setBackground(border);
                else{
                    // Unfocused rows fall back to the card colour resource rather than to a
                    // drawable.
                    view.setBackgroundResource(R.color.card);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // The row count follows the list passed to the constructor, which the adapter keeps by
        // reference.
        return seasonList.size();
    }
}
