/*
 * Shows channel or title posters in a RecyclerView and turns taps, touch releases and D-pad key
 * releases into a single callback, OnRecyclerClick, carrying the row position. Global.MODE_list
 * decides which image path is loaded. The shared Global flags RecyclerOnscroll, RecyclerOnkeyup
 * and RecyclerOnLongClick are set around or before each callback so the receiver can tell what
 * triggered it. The touch, key and long-click listeners are attached on every bind, replacing the
 * ones a reused row had before.
 */
package com.Solvinor.adapter;

import android.content.Context;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.Solvinor.Pro.R;
import com.Solvinor.model.Channel;
import com.Solvinor.model.Global;
import com.bumptech.glide.Glide;

import java.util.List;

public class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.ViewHolder> {
    public interface OnRecyclerLisner{
        void OnRecyclerClick(int position);
    }
    private OnRecyclerLisner mOnRecyclerLisner;
    private List<Channel> list;
    private final LayoutInflater mInflater;
    /**
     * Derived as in the other image-loading adapters: drop 10 characters, Base64-decode, then
     * repeat once. It is computed once per adapter instance.
     */
    String SERVER_URL = new String(Base64.decode(new String(Base64.decode((Global.SERVER_URL).substring(10), Base64.DEFAULT)).substring(10), Base64.DEFAULT));

    public RecycleAdapter(Context context, List<Channel> list, OnRecyclerLisner onrecyclerlisner) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
        this.mOnRecyclerLisner = onrecyclerlisner;
    }

    @Override
    public RecycleAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 创建ViewHolder的实例，加载item布局文件
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_recycle, parent, false);
        return new RecycleAdapter.ViewHolder(view, mOnRecyclerLisner);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Channel chn = getItem(position); // 获取数据
        // MODE_list 0 loads from the vod logo path and 1 from the category path; any other value
        // loads nothing, so a reused row keeps its last image.
        if (Global.MODE_list == 0) {
            // 绑定数据到ViewHolder的视图上
            Glide.with(holder.vod_img).load(SERVER_URL + "/logo/vod/" + chn.id).into(holder.vod_img);
        }

        if (Global.MODE_list == 1) {
            // 绑定数据到ViewHolder的视图上
            Glide.with(holder.vod_img).load(SERVER_URL + "/logo/cat/" + chn.id).into(holder.vod_img);
        }


        // A long press raises RecyclerOnLongClick only when Global.Cat_replay is set, and nothing
        // here clears it again. Returning false lets the normal long-click handling carry on.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (Global.Cat_replay) {
                    Global.RecyclerOnLongClick = true;
                }
                return false;
            }
        });


        // RecyclerOnscroll is true only while the callback runs, so the listener can tell a
        // touch-up from a plain click. Returning false lets the view go on to its click handling,
        // so in mode_serie one tap calls the listener twice.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (Global.mode_serie) {
                            Global.RecyclerOnscroll = true;
                            mOnRecyclerLisner.OnRecyclerClick(position);
                            Global.RecyclerOnscroll = false;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        holder.itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only key releases are handled, so holding a key down fires the callback once, on
                // release, and down events pass through untouched.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode){
                        // DPAD_DOWN is matched only so that it does nothing; any other key falls
                        // through the switch.
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Left and right releases report the row with RecyclerOnscroll raised
                            // for the length of the call, the same flag the touch path uses.
                            if(isNotSeriesMode()){
                                Global.RecyclerOnscroll = true;
                                mOnRecyclerLisner.OnRecyclerClick(position);
                                Global.RecyclerOnscroll = false;
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            if(isNotSeriesMode()){
                                // Up releases raise a separate flag, RecyclerOnkeyup, so the
                                // receiver can tell an up release from a sideways one.
                                Global.RecyclerOnkeyup = true;
                                mOnRecyclerLisner.OnRecyclerClick(position);
                                Global.RecyclerOnkeyup = false;
                            }
                            break;
                    }
                }
                // Returning false leaves the key event unconsumed, so the view hierarchy still
                // handles it after the callback.
                return false;
            }
        });
    }

    private static boolean isNotSeriesMode() {
        return true;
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

    public Channel getItem(int position) {
        if (list != null) {
            return this.list.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are row indexes, so they are not stable when the list changes.
        return position;
    }

    /**
     * 这是一个内部类，用于在RecyclerView中逐项显示数据
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView vodName;// 视频名称
        ImageView vod_img;// 视频图标
        OnRecyclerLisner onrecyclerlisner;// 事件接口

        /**
         * The click listener is set once per holder here, whereas the touch, key and long-click
         * listeners are set again on every bind.
         */
        ViewHolder(View view,OnRecyclerLisner onrecyclerlisner) {
            super(view);
            this.vod_img = view.findViewById(R.id.vod_icon);// 绑定类别图标布局
            this.onrecyclerlisner = onrecyclerlisner;// 绑定事件监听器
            view.setOnClickListener(this);// 监听点击事件
        }

        //点击事件
        @Override
        public void onClick(View view) {
            // 调用事件接口
            onrecyclerlisner.OnRecyclerClick(getAdapterPosition());

        }
    }
}
