/*
 * Supplies channel rows to an AdapterView, each showing the channel's title and its current text.
 * getView recycles views through a ViewHolder kept in the view's tag, so findViewById runs only
 * when a row is first inflated. A null list reads as an empty one.
 */
package com.Solvinor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Solvinor.Pro.R;
import com.Solvinor.model.Channel;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {
    private List<Channel> list;
    private final LayoutInflater mInflater;

    public ChannelAdapter(Context context, List<Channel> list) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (this.list != null) {
            return this.list.size();
        } else {
            return 0;
        }
    }

    @Override
    public Channel getItem(int position) {
        if (this.list != null) {
            return this.list.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder localViewHolder;
        // Reuse needs both a convertView and a ViewHolder tag; if either is missing, a fresh row
        // is inflated and tagged.
        if ((convertView == null) || (convertView.getTag() == null)) {
            // With a null parent, the layout_* attributes on the item's root view are not applied
            // when it is inflated.
            convertView = this.mInflater.inflate(R.layout.list_item_channel, null);
            localViewHolder = new ViewHolder(convertView);
            convertView.setTag(localViewHolder);
        } else {
            localViewHolder = (ViewHolder) convertView.getTag();
        }
        Channel chn = this.getItem(position);
        localViewHolder.channelName.setText(chn.title);
        // The second line shows whatever chn.current holds, and it is replaced each time the row
        // is bound.
        localViewHolder.channelInfo.setText( chn.current);
        return convertView;
    }

    class ViewHolder {
        TextView channelName;
        TextView channelInfo;
        ViewHolder(View view) {
            this.channelName = view.findViewById(R.id.tv_channel_name);
            this.channelInfo = view.findViewById(R.id.tv_channel_info);

        }
    }
}
