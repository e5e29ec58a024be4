/*
 * Supplies the rows of a channel list: each row shows a channel number, the channel name and a
 * Glide-loaded icon, and the number field depends on sortedNumbers.
 */
package com.braralin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.braralin.objects.Channel;

import java.util.List;

public class chlistAdapter extends ArrayAdapter<Channel> {

    private final Context context;
    private List<Channel> channelList;
    /**
     * True shows getChannelNumber, false shows getChannelLcn; only the three-argument constructor
     * can set it.
     */
    private boolean sortedNumbers = false;


    public chlistAdapter(Context context, List<Channel> channelList) {
        super(context, R.layout.row_chlist_layout, channelList);
        this.context = context;
        this.channelList = channelList;
    }

    public chlistAdapter(Context context, List<Channel> channelList, boolean sortedNumbers) {
        super(context, R.layout.row_chlist_layout, channelList);
        this.context = context;
        this.channelList = channelList;
        this.sortedNumbers = sortedNumbers;
    }

    /**
     * Reads the same list that was handed to ArrayAdapter's constructor.
     */
    public Channel getItem(int position) {
        return this.channelList.get(position);
    }

    public View getView(int position, View view, ViewGroup parent) {
        Channel channel = this.channelList.get(position);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; the passed view is not reused.
        View rowView = inflater.inflate(R.layout.row_chlist_layout, parent, false);
        TextView chNumTV = (TextView) rowView.findViewById(R.id.chlist_number);
        ImageView chLogoImg = (ImageView) rowView.findViewById(R.id.chlist_icon);
        TextView chNameTV = (TextView) rowView.findViewById(R.id.chlist_name);
        // Example: a channel with number 3 and LCN 101 shows "3" when sortedNumbers is true and
        // "101" otherwise.
        chNumTV.setText(String.valueOf((this.sortedNumbers) ? channel.getChannelNumber() : channel.getChannelLcn()));
        chNameTV.setText(String.valueOf(channel.getChannelName()));
        // An empty icon string leaves the image view as inflated; the catch falls back to a
        // transparent drawable if Glide throws while starting the load.
        if (!channel.getChannelIcon().equals("")) {
            try {
                Glide.with(context).load(String.valueOf(channel.getChannelIcon())).into(chLogoImg);
            } catch (Exception e) {
                chLogoImg.setImageResource(R.drawable.transparent);
                e.printStackTrace();
            }
        }
        return rowView;
    }
}
