/*
 * Supplies video rows to an AdapterView, each with a 1-based index, a title and an icon that Glide
 * loads from a path built on the decoded server base address. getView recycles rows through a
 * ViewHolder held in the view's tag and rebinds all three views on each call.
 */
package com.Solvinor.adapter;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Solvinor.Pro.R;
import com.Solvinor.model.Channel;
import com.Solvinor.model.Global;
import com.bumptech.glide.Glide;

import java.util.List;

public class VodAdapter extends BaseAdapter {
    /**
     * Two rounds of dropping the first 10 characters and Base64-decoding the rest give the base
     * address, computed once per adapter instance.
     */
    String SERVER_URL = new String(Base64.decode(new String(Base64.decode((Global.SERVER_URL).substring(10), Base64.DEFAULT)).substring(10), Base64.DEFAULT));

    private List<Channel> list;
    private final LayoutInflater mInflater;

    public VodAdapter(Context context, List<Channel> list) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        if (this.list != null) {
            return this.list.size();
        } else {
            return 0;
        }
    }

    /**
     * This constructor sets only the inflater; the list stays null, so getCount returns 0.
     */
    public VodAdapter(LayoutInflater mInflater) {
        this.mInflater = mInflater;
    }

    public Channel getItem(int position) {
        if (this.list != null) {
            return this.list.get(position);
        } else {
            return null;
        }
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder localViewHolder;
        if ((convertView == null) || (convertView.getTag() == null)) {
            convertView = mInflater.inflate(R.layout.list_item_vod, null);
            localViewHolder = new ViewHolder(convertView);
            convertView.setTag(localViewHolder);
        } else {
            localViewHolder = (ViewHolder) convertView.getTag();
        }

        Channel chn = getItem(position);
        // Non-zero ids show position + 1, so the first row reads "1", and id 0 shows an empty
        // label.
        if (chn.id!=0){
            localViewHolder.position.setText(String.valueOf(position+1));
        }else {
            localViewHolder.position.setText("");
        }
        localViewHolder.vodName.setText(chn.title);
        // The icon is requested for every row, id 0 included, at SERVER_URL + "/logo/vod/" + id.
        // into() cancels any load still pending for the reused ImageView.
        Glide.with(localViewHolder.vodicone).load(SERVER_URL + "/logo/vod/" + chn.id).into(localViewHolder.vodicone);
        return convertView;
    }

    class ViewHolder {
        TextView position;
        TextView vodName;
        ImageView vodicone;

        ViewHolder(View view) {
            this.position = view.findViewById(R.id.vod_index);
            this.vodName = view.findViewById(R.id.vod_name);
            this.vodicone = view.findViewById(R.id.vod_icon);
        }
    }
}
