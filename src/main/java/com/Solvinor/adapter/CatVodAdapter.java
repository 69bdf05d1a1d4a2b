/*
 * Shows a list of categories in a RecyclerView, one title per row, and reports taps to a listener
 * the caller supplies. onCreateViewHolder inflates each row and hands the listener to its
 * ViewHolder. onBindViewHolder fills the title from the Category at that position. A click goes
 * through the ViewHolder, which passes the current adapter position to the listener and then plays
 * a scale animation that stays at its end state. Both getItemCount and getItem treat a null list
 * as empty.
 */
package com.Solvinor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.Solvinor.Pro.R;
import com.Solvinor.model.Category;

import java.util.List;

public class CatVodAdapter extends RecyclerView.Adapter<CatVodAdapter.ViewHolder> {
    /**
     * The host implements this callback, and it receives the adapter position of the clicked row.
     */
    public interface OnRecyclerLisner{
        void OnRecyclerVodClick(int position);
    }
    private OnRecyclerLisner mOnRecyclerLisner;
    private List<Category> list;
    private final LayoutInflater mInflater;

    public CatVodAdapter(Context context, List<Category> list, OnRecyclerLisner onrecyclerlisner) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
        this.mOnRecyclerLisner = onrecyclerlisner;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 创建ViewHolder的实例，加载item布局文件
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_cat_vod, parent, false);
        return new ViewHolder(view, mOnRecyclerLisner);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // getItem returns null only when the list is null, and getItemCount is then 0, so no row
        // is ever bound in that case.
        final Category cat = getItem(position); // 获取数据
        // 绑定数据到ViewHolder的视图上
        holder.vodName.setText(cat.title);
        // 设置焦点变化监听器
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });
    }

    @Override
    public int getItemCount() {
        // 返回数据集的大小
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    public Category getItem(int position) {
        if (list != null) {
            return this.list.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are just row indexes, so they shift when rows are inserted or removed.
        return position;
    }

    /**
     * 这是一个内部类，用于在RecyclerView中逐项显示数据
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView vodName;// 视频名称
        OnRecyclerLisner onrecyclerlisner;// 事件接口

        /**
         * Each holder sets itself as its row's click listener once, at creation, so binding the
         * holder again adds no new listener.
         */
        ViewHolder(View view, OnRecyclerLisner onrecyclerlisner) {
            super(view);
            this.vodName = view.findViewById(R.id.vod_category_name);// 绑定类别名称布局
            this.onrecyclerlisner = onrecyclerlisner;// 绑定事件监听器
            view.setOnClickListener(this);// 监听点击事件
        }

        //点击事件
        @Override
        public void onClick(View view) {
            // 调用事件接口
            onrecyclerlisner.OnRecyclerVodClick(getAdapterPosition());
            // 设置动画效果
            Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.item_anim_scale_in);
            // Because fill-after is set, the row keeps its scaled-in size after the animation
            // ends, and each later click plays the same scale-in again from its start.
            view.startAnimation(anim);
            // 保持动画结束时的状态
            anim.setFillAfter(true);
        }
    }
}
