/*
 * Adapts ChannelEPG entries for a list in which each entry is drawn either as a day header or as a
 * programme row. getView branches on the entry's type. Type 1 shows only the day text. Any other
 * type shows start and end times, title and description, and clicking the row shows or hides its
 * description.
 */
package com.braralin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braralin.objects.ChannelEPG;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class channelEPGListAdapter extends ArrayAdapter<ChannelEPG>{

    private final Context context;
    private List<ChannelEPG> ChannelEPGList;

    public channelEPGListAdapter(Context context, List<ChannelEPG> ChannelEPG_list) {
        super(context, R.layout.row_channel_epg_layout, ChannelEPG_list);
        this.context = context;
        this.ChannelEPGList = ChannelEPG_list;

    }

    @Override
    public ChannelEPG getItem(int position) {
        return this.ChannelEPGList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChannelEPG channelEPG = ChannelEPGList.get(position);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row on every call, so a description toggled open returns to the layout's
        // default visibility once the row is drawn again.
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.row_channel_epg_layout, parent, false);


        TextView start  = rowView.findViewById(R.id.start);
        TextView end    = rowView.findViewById(R.id.end);
        TextView name   = rowView.findViewById(R.id.name);
        TextView day = rowView.findViewById(R.id.title);
        final TextView description = rowView.findViewById(R.id.description);


        // Type 1 marks a day header; start, end and name are hidden so only the day label shows.
        if (channelEPG.getType() == 1){
            day.setText(channelEPG.getDay());
            day.setVisibility(View.VISIBLE);
            start.setVisibility(View.GONE);
            end.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
        }else {

            @SuppressLint("SimpleDateFormat") DateFormat timeFormat = new SimpleDateFormat("HH:mm");
            // Start and end are decimal strings of Unix seconds, multiplied by 1000 to get the
            // milliseconds Date expects. They print as 24-hour HH:mm in the device's default time
            // zone, so "3600" becomes 3,600,000 ms and shows as 01:00 in UTC. A non-numeric string
            // makes parseLong throw NumberFormatException.
            String formattedStartTime = timeFormat.format(new java.util.Date(Long.parseLong(channelEPG.getStart())* 1000));
            String formattedEndTime = timeFormat.format(new java.util.Date(Long.parseLong(channelEPG.getEnd()) * 1000));

            start.setText(formattedStartTime);
            end.setText(formattedEndTime);
            name.setText(channelEPG.getTitle());
            description.setText(channelEPG.getDescription());
            day.setVisibility(View.GONE);
            start.setVisibility(View.VISIBLE);
            end.setVisibility(View.VISIBLE);
            name.setVisibility(View.VISIBLE);

            // The click listener is set only on programme rows, so header rows do not respond to
            // clicks.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    description.setVisibility(description.getVisibility() == View.VISIBLE? View.GONE:View.VISIBLE);
                }
            });
        }

        return rowView;
    }


}
