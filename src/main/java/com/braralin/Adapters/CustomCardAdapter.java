/*
 * Shows media items as focusable cards in a RecyclerView, each bound to a Type whose title,
 * Glide-loaded thumbnail and watched marker fill the card. Clicking a card opens a detail screen
 * chosen by the item's type string and passes the item as JSON. A long press in the "MyList"
 * section offers removal through the local database. The filter narrows itemsList by title, while
 * searchedList keeps the list held at the first filtering so that later queries search that set.
 */
package com.braralin.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.braralin.Clips.SongsListActivity;
import com.braralin.R;
import com.braralin.Series.SeriesDetailActivity;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.objects.Type;
import com.braralin.ui.MovieDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class CustomCardAdapter extends RecyclerView.Adapter<CustomCardAdapter.SingleItemRowHolder> implements Filterable {

    /**
     * Passed unchanged to the movie and series detail screens as the "Logo" extra.
     */
    private final String sectionLogo;
    /**
     * Raw list whose elements are cast to Type on bind, click and filter; publishResults replaces
     * it with each filter result.
     */
    private List itemsList;
    /**
     * Set once, on the first filtering, to the list held then; since publishResults later points
     * itemsList at a new list, this keeps the unfiltered items.
     */
    private List<Type> searchedList;
    /**
     * "MyList" makes clicks pass each item's own section and enables long-press removal.
     */
    private String section;

    private Context mContext;

    public CustomCardAdapter(Context context, List<Object> itemsList, String sectionLogo, String section) {
        this.itemsList = itemsList;
        this.mContext = context;
        this.sectionLogo = sectionLogo;
        this.section = section;
    }

    /**
     * A new Filter is built on each call, but all of them share itemsList and searchedList through
     * the adapter.
     */
    public Filter getFilter( ) {
        return new Filter( ) {
            // Automatic on background thread
            protected Filter.FilterResults performFiltering(CharSequence chars) {
                Filter.FilterResults results = new Filter.FilterResults( );
                ArrayList<Type> fltr = new ArrayList<>( );
                // With a null itemsList, results.values stays null, publishResults sets itemsList
                // to null, and getItemCount then reports zero.
                if (itemsList != null) {
                    // Example: the first query "ab" keeps 2 of 10 items and publishResults swaps
                    // itemsList to those 2; a later query "a" still scans all 10 through
                    // searchedList.
                    if (searchedList == null) {
                        searchedList = itemsList;
                    }
                    Log.e("chars2", chars.toString( ));
                    if (searchedList.size( ) > 0) {
                        for (Type item : searchedList) {
                            // Case-insensitive substring match; an empty query keeps every item
                            // because every title contains the empty string.
                            if (item.getTitle( ).toLowerCase( ).contains(chars.toString( ).toLowerCase( ))) {
                                fltr.add(item);
                            }
                        }
                    }

                    results.values = fltr;
                }
                return results;
            }

            // Automatic on UI thread
            protected void publishResults(CharSequence chars, Filter.FilterResults results) {
                // Runs on the UI thread, so the swap and the full refresh happen where
                // RecyclerView expects them.
                itemsList = (List) results.values;
                notifyDataSetChanged( );
            }
        };
    }

    @Override
    public int getItemCount( ) {
        return (null != itemsList ? itemsList.size( ) : 0);
    }

    @Override
    public void onBindViewHolder(SingleItemRowHolder holder, int position) {
        // The holder stores this item so that its click, long-press and removal handlers act on
        // the item shown at this position.
        Object singleItem = itemsList.get(position);
        holder.setVideo(singleItem);

        RequestOptions requestOptions = new RequestOptions( );
        // DiskCacheStrategy.ALL keeps both the downloaded image and its resized form on disk.
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

        Type item = (Type) singleItem;
        String name = item.getTitle( );
        String imgURL = item.getThumbnail( );

        holder.titleView.setText(name);
        Glide.with(mContext).load(imgURL).apply(requestOptions).into(holder.thumbnailView);

        // Shown or hidden on every bind, as holders are reused for other items.
        holder.watchedIcon.setVisibility(item.getWatched( ) ? View.VISIBLE : View.INVISIBLE);


    }

    @Override
    public SingleItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v;
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext( ));
        // Inflated with no parent, so the layout_ attributes on the card's root are not applied
        // against the RecyclerView.
        v = layoutInflater.inflate(R.layout.list_single_card_, null);
        View v2 = layoutInflater.from(viewGroup.getContext( )).inflate(R.layout.activity_list_pager, null);


        // The holder gets the adapter's context rather than the parent view's context.
        return new SingleItemRowHolder(v, mContext);
    }

    /**
     * ViewHolder class
     */
    public class SingleItemRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {

        protected TextView titleView;
        protected ImageView thumbnailView;
        protected ImageView watchedIcon;
        GradientDrawable focusBackground;
        /**
         * Replaced on each bind by setVideo; click and long-press handlers cast it to Type.
         */
        protected Object video;
        private Context mContext;


        public SingleItemRowHolder(View view, Context context) {

            super(view);

            this.titleView = view.findViewById(R.id.tvTitle);
            this.watchedIcon = view.findViewById(R.id.eyewatched);
            this.thumbnailView = view.findViewById(R.id.itemImage);
            this.mContext = context;

            // The title gets the same click handler as the card, so tapping the text also opens
            // the details.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setOnFocusChangeListener(this);
            view.setBackground(null);
            titleView.setOnClickListener(this);

            // Built once per holder and reused each time the card gains focus; the border is a
            // 1-pixel black stroke on white.
            this.focusBackground = new GradientDrawable( );
            focusBackground.setColor(Color.WHITE);
            focusBackground.setCornerRadius(5);
            focusBackground.setStroke(1, Color.BLACK);
        }

        private void showRemoveFromMyListDialog(View view) {
            AlertDialog.Builder removeDialog =
                    new AlertDialog.Builder(view.getContext( ), R.style.catchupDialogTheme);
            removeDialog.setTitle(R.string.removefrommylist);

            removeDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener( ) {

                public void onClick(DialogInterface dialog, int which) {

                    // The stored row supplies the resume time and watched flag, so only the last
                    // flag changes in the record written back.
                    VOD stored = AppDatabase.getAppDatabase(view.getContext( )).vodDao( ).
                            select(((Type) video).getId( ), ((Type) video).getType( ));

                    // The same record (with the item's own section, not "MyList") is written back
                    // with its last flag false, and a count above zero is taken as success.
                    long removed = AppDatabase.getAppDatabase(view.getContext( )).vodDao( ).
                            updateFail(new VOD(((Type) video).getId( ),
                                    ((Type) video).getType( ),
                                    ((Type) video).getSection( )
                                    , ((Type) video).getTitle( ),
                                    ((Type) video).getThumbnail( ),
                                    stored.getResumeTime( ), stored.isWatched( )
                                    , false));

                    // On success, getAdapterPosition gives the holder's current index, and that
                    // entry is dropped from the list now shown.
                    if (removed > 0) {
                        Toast.makeText(view.getContext( ), R.string.removedfrommylistsuccessfully, Toast.LENGTH_SHORT).show( );
                        itemsList.remove(getAdapterPosition( ));
                        notifyDataSetChanged( );
                    } else {
                        Toast.makeText(view.getContext( ), R.string.faiedtoremovefrommylist, Toast.LENGTH_SHORT).show( );
                    }
                }
            });

            removeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener( ) {

                public void onClick(DialogInterface dialog, int which) {
                    // do nothing, just close the dialog
                    dialog.dismiss( );
                }
            });
            // display dialog box
            removeDialog.create( ).show( );
        }

        @Override
        public void onClick(final View view) {

            // Type strings other than the five listed fall through the switch, and the click does
            // nothing.
            String type = ((Type) video).getType( );
            String videoJson = new Gson( ).toJson(video);

            // MyList mixes items from several sections, so each item carries its own; example: a
            // movie saved from section "Kids" opens with section "Kids" there, but with this
            // adapter's section elsewhere.
            String itemSection = (section.equals("MyList")) ? ((Type) video).getSection( ) : section;


            Intent intent;
            switch (type) {
                case "movie":
                case "starzmovie":

                    intent = new Intent(view.getContext( ), MovieDetailActivity.class)
                            .putExtra("movie", videoJson)
                            .putExtra("Logo", sectionLogo)
                            .putExtra("Type", ((Type) video).getType( ))
                            .putExtra("section", itemSection);
                    view.getContext( ).startActivity(intent);
                    break;

                case "serie":
                case "starzserie":

                    intent = new Intent(view.getContext( ), SeriesDetailActivity.class)
                            .putExtra("serie", videoJson)
                            .putExtra("Logo", sectionLogo)
                            .putExtra("Type", ((Type) video).getType( ))
                            .putExtra("section", itemSection);
                    view.getContext( ).startActivity(intent);
                    break;
                // Music items open the song list with only the JSON under "artist", without logo
                // or section.
                case "music":

                    intent = new Intent(view.getContext( ), SongsListActivity.class)
                            .putExtra("artist", videoJson);
                    view.getContext( ).startActivity(intent);
                    break;
            }

        }

        @Override
        public void onFocusChange(View v, boolean isFocused) {

            // On focus the title turns accent-coloured on white and the card gets the stroked
            // background. The thumbnail also grows to 110% over 135 ms.
            if (isFocused) {
                titleView.setTextColor(v.getResources( ).getColor(R.color.colorAccent2));
                titleView.setBackgroundColor(Color.WHITE);
                watchedIcon.setBackgroundColor(Color.WHITE);
                // Selected state follows focus; a TextView needs this for marquee scrolling.
                titleView.setSelected(true);


                v.setBackground(focusBackground);


                thumbnailView.animate( ).scaleX(1.1f).scaleY(1.1f).setDuration(135);

            } else {
                // Losing focus reverses each change: white text, transparent backgrounds, no card
                // background and full-size thumbnail.
                titleView.setTextColor(Color.WHITE);
                titleView.setBackgroundColor(Color.TRANSPARENT);
                watchedIcon.setBackgroundColor(Color.TRANSPARENT);
                titleView.setSelected(false);


                v.setBackground(null);


                thumbnailView.animate( ).scaleX(1f).scaleY(1f).setDuration(135);

            }

        }

        @Override
        public boolean onLongClick(View view) {
            // Only MyList reacts, yet returning true consumes the long press in every section, so
            // no click follows it.
            if (section.equals("MyList")) {
                showRemoveFromMyListDialog(view);
            }

            return true;
        }

        public void setVideo(Object video) {
            this.video = video;
        }
    }
}
