/*
 * Feeds a ListView-style list of categories through a BaseAdapter, showing each category's title
 * and an icon that Glide fetches. getView reuses a recycled row when it carries a ViewHolder tag,
 * otherwise inflates a new one, and then binds the Category at that position. The icon URL is
 * built from a server base address that each adapter derives once from Global.SERVER_URL.
 */
package com.Solvinor.adapter;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Solvinor.Pro.R;
import com.Solvinor.model.Category;
import com.Solvinor.model.Global;
import com.bumptech.glide.Glide;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    /**
     * The base address comes from two rounds of dropping the first 10 characters and
     * Base64-decoding the rest. It is computed when the adapter is created and reused for every
     * row.
     */
    String SERVER_URL = new String(Base64.decode(new String(Base64.decode((Global.SERVER_URL).substring(10), Base64.DEFAULT)).substring(10), Base64.DEFAULT));
    private List<Category> list;
    private final LayoutInflater mInflater;

    public CategoryAdapter(Context context, List<Category> list) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder localViewHolder;
        // A recycled view without a tag was not built by this adapter, so it is replaced rather
        // than cast.
        if ((convertView == null) || (convertView.getTag() == null)) {
            convertView = this.mInflater.inflate(R.layout.list_item_category, null);
            localViewHolder = new ViewHolder(convertView);
            convertView.setTag(localViewHolder);
        } else {
            localViewHolder = (ViewHolder) convertView.getTag();
        }

        final Category cat = getItem(position);
        Log.d("TAG", "getView: CAT ID " + cat.id);
        // Category id 0 gets one fixed file image instead of a per-category logo; for example, id
        // 7 loads SERVER_URL + "/logo/cat/7".
        if (cat.id!=0){
            Log.d("TAG", "getView: URL " + SERVER_URL + "/logo/cat/" + cat.id );
            // Glide is scoped to the ImageView, and into() replaces any load still pending on a
            // recycled row's image.
            Glide.with(localViewHolder.cat_img).load(SERVER_URL + "/logo/cat/" + cat.id ).into(localViewHolder.cat_img);
        }else {
            Glide.with(localViewHolder.cat_img).load(SERVER_URL + "/file/00000.png").into(localViewHolder.cat_img);
        }
        localViewHolder.name.setText(cat.title);
        return convertView;
    }

    class ViewHolder {
        TextView name;
        ImageView cat_img;

        ViewHolder(View view) {
            this.name = view.findViewById(R.id.tv_category_name);
            this.cat_img = view.findViewById(R.id.tv_category_icon);
        }
    }
}
