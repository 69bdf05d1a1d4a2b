/*
 * Shows a season's items in a RecyclerView with an index label and a title, and highlights the
 * focused row for D-pad navigation. onBindViewHolder fills the text and installs a focus listener.
 * On focus it raises the row and scales it in; on blur it lowers the row and scales it out, and
 * each animation holds its end state. Clicks go through the ViewHolder to OnRecyclerLisner with
 * the adapter position, and then the scale-in plays again.
 */
package com.Solvinor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.Solvinor.Pro.R;
import com.Solvinor.model.Channel;

import java.util.List;

public class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.ViewHolder> {
    public interface OnRecyclerLisner{
        void OnRecyclerClick(int position);
    }
    private OnRecyclerLisner mOnRecyclerLisner;
    private List<Channel> list;
    private final LayoutInflater mInflater;
    public SeasonAdapter(Context context, List<Channel> list, OnRecyclerLisner onrecyclerlisner) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
        this.mOnRecyclerLisner = onrecyclerlisner;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 创建ViewHolder的实例，加载item布局文件
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.season_item_recycle, parent, false);
        return new ViewHolder(view, mOnRecyclerLisner);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Channel Chn = getItem(position); // 获取数据
        // 绑定数据到ViewHolder的视图上
        if (Chn.id != 0) {
            holder.chposition.setText(String.valueOf(Chn.id)); // 设置位置
        }

        holder.vodName.setText(Chn.title);
        // A tap goes to the ViewHolder's onClick, which reports it once, with getAdapterPosition().

        // 设置焦点变化监听器
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Elevation 1 on focus draws the row above its neighbours so the enlarged view
                // overlaps them, and 0 on blur puts it back level.
                if (b){
                    holder.itemView.setElevation(1);
                    Animation anim = AnimationUtils.loadAnimation(holder.itemView.getContext(),
                            R.anim.item_anim_scale_in);
                    holder.itemView.startAnimation(anim);
                    // Fill-after keeps the scaled-up size for as long as focus stays, until the
                    // scale-out animation replaces it on blur.
                    anim.setFillAfter(true);
                }else {
                    holder.itemView.setElevation(0);
                    Animation anim = AnimationUtils.loadAnimation(holder.itemView.getContext(),
                            R.anim.item_anim_scale_out);
                    holder.itemView.startAnimation(anim);
                    anim.setFillAfter(true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    public Channel getItem(int position) {
        if (list != null) {
            return list.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are row indexes, so they change when items are added or removed.
        return position;
    }

    /**
     * 这是一个内部类，用于在RecyclerView中逐项显示数据
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView vod_img;//视频图像
        TextView chposition;//视频列表位置
        TextView vodName;//视频名称
        OnRecyclerLisner onrecyclerlisner;//事件接口

        /**
         * The click listener is set once when the holder is created, whereas the focus listener is
         * set again on every bind.
         */
        ViewHolder(View view, OnRecyclerLisner onrecyclerlisner) {
            super(view);
            chposition = view.findViewById(R.id.vod_idx);//绑定视频列表位置
            vodName = view.findViewById(R.id.vod_name);//绑定视频标题
            this.onrecyclerlisner = onrecyclerlisner;//绑定事件接口
            view.setOnClickListener(this);//监听点击事件
        }


        @Override
        public void onClick(View view) {
            // 调用事件接口
            onrecyclerlisner.OnRecyclerClick(getAdapterPosition());
            // 设置点击动画效果
            Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.item_anim_scale_in);
            view.startAnimation(anim);
            anim.setFillAfter(true);
        }
    }
}
