/*
 * Adapts a list of Bouquet objects for a list view, showing each bouquet's name in one text view
 * per row.
 */
package com.braralin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braralin.objects.Bouquet;

import java.util.List;

public class bqtlistAdapter extends ArrayAdapter<Bouquet>{

    private final Context context;
    private List<Bouquet> bouquetList;

    public bqtlistAdapter(Context context, List<Bouquet> bouquet_list) {
        // getView is overridden, so the rows it returns come from row_bqtlist_layout rather than
        // from the resource passed here.
        super(context, R.layout.row_chlist_layout, bouquet_list);
        this.context = context;
        this.bouquetList = bouquet_list;
    }

    @Override
    public Bouquet getItem(int position) {
        return this.bouquetList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bouquet bouquet = bouquetList.get(position);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row on every call and ignores convertView, so no view state carries over
        // between binds.
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.row_bqtlist_layout, parent, false);


        TextView bqtNameTV = (TextView) rowView.findViewById(R.id.bqtlist_name);


        bqtNameTV.setText(bouquet.getBouquetName());


        return rowView;
    }


}
