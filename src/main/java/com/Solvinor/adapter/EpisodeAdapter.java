/*
 * Lists episodes, held as Category objects, in an AdapterView, with a position label and a title
 * on each row. Rows are recycled through a ViewHolder kept in each view's tag, and getView sets
 * both text fields on every call so a recycled row keeps none of its old text.
 */
package com.Solvinor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Solvinor.Pro.R;
import com.Solvinor.model.Category;

import java.util.List;

public class EpisodeAdapter extends BaseAdapter {
    private List<Category> list;
    private final LayoutInflater mInflater;

    public EpisodeAdapter(Context context, List<Category> list) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    @Override
    public Category getItem(int position) {
        if (list != null) {
            return list.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so it changes whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder localViewHolder;
        if ((convertView == null) || (convertView.getTag() == null)) {
            convertView = this.mInflater.inflate(R.layout.list_item_episode, null);
            localViewHolder = new ViewHolder(convertView);
            convertView.setTag(localViewHolder);
        } else {
            localViewHolder = (ViewHolder) convertView.getTag();
        }

        final Category cat = getItem(position);
        // An id of 0 blanks the label, and any other id shows the infoTime field; for example,
        // infoTime 3 gives "3". The empty string has to be set explicitly, or a recycled row would
        // keep the previous episode's number.
        if (cat.id!=0){
            localViewHolder.position.setText(String.valueOf(cat.infoTime));
        }else {
            localViewHolder.position.setText("");
        }
        localViewHolder.name.setText(cat.title);
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView position;

        ViewHolder(View view) {
            this.position = view.findViewById(R.id.tv_ep_position);
            this.name = view.findViewById(R.id.tv_ep_name);
        }
    }
}
