/*
 * Plays the channels in Global.liveList through libVLC on a full-screen SurfaceView and lays a
 * popup over the video with category and channel grids, a search field, favourites editing, an EPG
 * bar and seek controls. onCreate binds the views and listeners, restores the saved category,
 * channel and position from Global.spGlobal and builds the player. onStart reloads the favourites
 * JSON, rebuilds category 0 from it and starts the saved channel. onStop saves the played position
 * and favourites and releases the player. The sel* indices track what the popup shows, the play*
 * indices track what is playing, and setupPlayer(true) copies the first into the second. The
 * favourites edit mode lives in the shared Global.MODE_FAV and is read by the click listeners, the
 * back key, taps and the confirmation dialog, while two AsyncTasks fetch EPG JSON and write it
 * into Channel objects.
 */
package com.Solvinor.Pro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Solvinor.adapter.CategoryAdapter;
import com.Solvinor.adapter.ChannelAdapter;
import com.Solvinor.model.Category;
import com.Solvinor.model.Channel;
import com.Solvinor.model.Favorite;
import com.Solvinor.model.Global;
import com.Solvinor.netutil.JsonUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Implementing View.OnKeyListener lets the seek bar send its key events to onKey, which passes
 * presses on to onKeyDown and applies the pending seek when a seek key is released.
 */
public class PlayerActivity extends Activity implements View.OnKeyListener {
    private static final String TAG = "PlayerActivity";
    private static long back_pressed_time;
    /**
     * Delay in milliseconds before playback is retried after a libVLC error, here four seconds.
     */
    private static long PERIOD = 4000L;
    private Boolean FirstStart;
    /**
     * Aspect ratio handed to the player on every Opening event; onStart reads it from the "aspect"
     * preference and falls back to "auto".
     */
    private String aspect_ratio;
    // Favorites and the category/channel lists shown in the popup
    private ArrayList<Favorite> favlist = new ArrayList<>();
    /**
     * Scratch object, replaced by a new Favorite for each channel the confirmation handler adds to
     * favlist.
     */
    private Favorite favorite = new Favorite();
    /**
     * Backing lists of catAdapter and chnAdapter. The code changes them in place and then calls
     * notifyDataSetChanged, rather than assigning new lists, so the grids follow every change.
     */
    private List<Category> catItems = new ArrayList<>();
    /**
     * chnItems is also the list setupPlayer takes playChnIdx from, so a search filter or a
     * category switch changes which channel an index refers to.
     */
    private List<Channel> chnItems = new ArrayList<>();
    private CategoryAdapter catAdapter;
    private ChannelAdapter chnAdapter;

    // Played and selected category, played channel
    private Category playCat, selCat;
    private Channel playChn;
    private LinearLayout bt_home, bt_search;
    private LinearLayout popmessage, popmessageyes, popmessageno;
    public LinearLayout def_lay;
    public LinearLayout def_rad;
    private LinearLayout popup_message, popup_message_body;
    private LinearLayout pop_channels;
    private TextView popup_message_text,popup_message_title;
    private ImageView popup_message_icon;
    private LinearLayout popupwin;
    private TextView popmessageinfo;

    /**
     * Number of channel cells visible at once, measured 200 ms after setPopupwinVisible lays the
     * grid out.
     */
    private int chnvisibleitems;

    private SurfaceView surfaceView;
    private RadioGroup listMain;
    private GridView listCat, listChn;
    private LinearLayout linearlistcat, linearlistchn,linear_search, epg_bar;
    private FrameLayout frm_search;
    private EditText chn_search;
    private TextView popmessageyestext, popmessagenotext, popmessagetext;
    private ImageView clr_search;
    private ImageView channel_icon, radio_icon;
    private TextView channel_name, package_name, radio_name, current_time,epg_current_dec,epg_next_dec, cat_name;
    private ProgressBar epg_progressbar;
    private TextView epg_current, epg_next, epg_start_current, epg_start_next;
    private TextView video_resolution, video_bitrate;
    private RadioButton btnLive;

    /**
     * Playback position in milliseconds restored from preferences. The Playing event seeks to it
     * only for a seekable, non-live stream, then resets it to 0 so later channels start at the
     * beginning.
     */
    private long playTime = 0;

    private ImageView mOperationBg;
    private ImageView mOperationPercent;
    private View mVolumeBrightnessLayout;
    private AudioManager mAudioManager;
    private GestureDetector mDetector;

    /**
     * 最大声音
     */
    private int mMaxVolume;
    /**
     * 当前声音
     */
    private int mVolume = -1;
    /**
     * 当前亮度
     */
    private float mBrightness = -1f;

    private LinearLayout rlVideoControls;
    private TextView tvVideoDuration;
    private TextView tvVideoCurrent;
    private SeekBar sbPlayerProgress;
    private ProgressBar pbLoading;
    private SurfaceHolder surfaceHolder;

    /**
     * True while the seek bar is being dragged or stepped with keys; while it is set,
     * PositionChanged leaves the time label and seek bar alone so the user's pending position is
     * not overwritten.
     */
    private Boolean isChangingProgress = false;
    /**
     * Stream length in whole seconds from getLength() / 1000. At 0 (unknown length) the seek keys
     * and key-release seeks do nothing and the seek bar is not advanced.
     */
    private long maxDuration = 0;
    private long chrono = 0;
    private TextView txtbuffer,textlog;
    /**
     * Player time in milliseconds at which the controls were last shown. At 0 the next
     * PositionChanged records the current time, and the controls hide once playback passes this
     * value by 5000 ms.
     */
    private long showtime = 0;
    private SimpleDateFormat dateFormat;
    /**
     * play* describe the channel on screen and sel* what the popup has highlighted. Both index
     * into Global.liveList and chnItems, and the modes are compared with Global.MODE_LIVE.
     */
    private int playCatIdx, playChnIdx, playMode, selCatIdx, selChnIdx, selMode;
    private MediaPlayer mediaPlayer = null;
	private LibVLC libvlc;
    /**
     * Built from Global.SERVER_URL by dropping its first ten characters, Base64-decoding the rest,
     * dropping ten more characters and decoding again. Every logo, stream and EPG URL below starts
     * with this value.
     */
    String SERVER_URL = new String(Base64.decode(new String(Base64.decode(Global.SERVER_URL.substring(10), Base64.DEFAULT)).substring(10), Base64.DEFAULT));


    /**
     * Finds every view, wires the touch, key, focus and text listeners, restores the saved
     * selection, builds the player and attaches the adapters. Playback itself starts in onStart,
     * which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        favlist = new ArrayList<>();
        setContentView(R.layout.activity_player);
        textlog = findViewById(R.id.textlog);
        popup_message = findViewById(R.id.popupmessage);
        popup_message_icon = findViewById(R.id.popupmessageicon);
        popup_message_text = findViewById(R.id.popupmessagetext);
        popup_message_title = findViewById(R.id.popupmessagetitle);
        popup_message_body = findViewById(R.id.popupmessagebody);
        mDetector = new GestureDetector(this, new GestureListener());
        dateFormat = new SimpleDateFormat("HH:mm");
        txtbuffer = findViewById(R.id.txtBuff);
        mVolumeBrightnessLayout = findViewById(R.id.operation_volume_brightness);
        mOperationPercent = findViewById(R.id.operation_percent);
        mOperationBg = findViewById(R.id.operation_bg);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Brightness starts at the midpoint, so the first left-edge drag adjusts from 0.5 rather
        // than from the window's real brightness.
        mBrightness = .5f;
        bt_home = findViewById(R.id.bt_home);
        bt_search = findViewById(R.id.bt_search);
        cat_name = findViewById(R.id.cat_name);
        chn_search = findViewById(R.id.chn_search);
        clr_search = findViewById(R.id.clr_search);
        frm_search = findViewById(R.id.frm_search);
        linear_search = findViewById(R.id.linear_search);
        popupwin = findViewById(R.id.popupwin);
        popmessage = findViewById(R.id.pop_message);
        popmessageyes = findViewById(R.id.pop_message_yes);
        popmessageyestext = findViewById(R.id.pop_message_yes_text);
        popmessagenotext = findViewById(R.id.pop_message_no_text);
        popmessageno = findViewById(R.id.pop_message_no);
        popmessageinfo = findViewById(R.id.pop_message_info);
        popmessagetext = findViewById(R.id.pop_message_text);
        popupwin.setVisibility(View.GONE);
        pop_channels = findViewById(R.id.pop_channels);
        listMain = findViewById(R.id.main_list);
        listCat = findViewById(R.id.cat_list);
        linearlistcat = findViewById(R.id.Linear_cat_list);
        listChn = findViewById(R.id.chn_list);
        linearlistchn = findViewById(R.id.Linear_chn_list);
        pop_channels.setVisibility(View.VISIBLE);
        channel_icon = findViewById(R.id.channel_icon);
        radio_icon = findViewById(R.id.radio_icon);
        channel_name = findViewById(R.id.channel_name);
        radio_name = findViewById(R.id.radio_name);
        package_name = findViewById(R.id.package_name);
        current_time = findViewById(R.id.current_time);
        video_resolution = findViewById(R.id.video_resolution);
        video_bitrate = findViewById(R.id.video_bitrate);
        epg_bar = findViewById(R.id.epg_bar);
        epg_progressbar = findViewById(R.id.epg_progressbar);
        epg_start_current = findViewById(R.id.epg_start_current);
        epg_start_next = findViewById(R.id.epg_start_next);
        epg_current = findViewById(R.id.epg_current);
        epg_next = findViewById(R.id.epg_next);
        epg_current_dec = findViewById(R.id.epg_current_dec);
        epg_next_dec = findViewById(R.id.epg_next_dec);
        rlVideoControls = findViewById(R.id.rlPlayerContorls);
        tvVideoCurrent = findViewById(R.id.tvVideoCurrent);
        tvVideoDuration = findViewById(R.id.tvVideoDuration);
        sbPlayerProgress = findViewById(R.id.sbPlayerProgress);
        pbLoading = findViewById(R.id.pbLoading);
        def_lay = findViewById(R.id.def_lay);
        def_rad = findViewById(R.id.def_rad);
        rlVideoControls.setVisibility(View.GONE);

        rlVideoControls.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the controls sets showtime to 0, so the five-second hide timer starts
                // again from the next position event. Returning true keeps the touch from reaching
                // views underneath.
                showtime = 0;
                return true;
            }

        });

        sbPlayerProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isChangingProgress = false;
                int progress = seekBar.getProgress();
                // The bar runs from 0 to 100 and maxDuration is in seconds, so the target is a
                // share of the length, converted to milliseconds for setPlayerTime. For example,
                // 600 s at progress 25 gives 150 s, a seek to 150000 ms. The int cast limits the
                // target to about 24 days.
                int seekPos = (int) (maxDuration * progress / 100);
                seekBar.setProgress(progress);

                setPlayerTime(seekPos * 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isChangingProgress = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

        });

        // Key events on the focused seek bar reach onKey, which handles stepping on key down and
        // seeking on key up.
        sbPlayerProgress.setOnKeyListener(this);
        surfaceView = findViewById(R.id.sfVideoPlayer);

        btnLive = findViewById(R.id.btnLive);
        btnLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Live button reloads the category grid from Global.liveList, selects category
                // 0 and marks the playing channel only when that category is the one being played.
                // The item listeners are attached again here because this handler is where the
                // grids are reset.
                listCat.setOnItemClickListener(catItemListener);
                listChn.setOnItemClickListener(chnItemListener);
                pop_channels.setVisibility(View.VISIBLE);
                selMode = Global.MODE_LIVE;
                catItems.clear();
                catItems.addAll(Global.liveList);
                catAdapter.notifyDataSetChanged();
                selCatIdx = 0;
                if (Global.liveList.size() > 0) {
                    selCat = Global.liveList.get(selCatIdx);
                } else {
                    selCat = null;
                }
                selChnIdx = 0;
                listCat.setItemChecked(selCatIdx, true);

                // Only when the popup shows the category that is playing is the playing channel
                // marked in the channel grid.
                if ((playMode == selMode) && (playCatIdx == selCatIdx)) {
                    listChn.setItemChecked(playChnIdx, true);
                } else {
                    listChn.setItemChecked(-1, true);
                }

                listCat.smoothScrollToPositionFromTop(selCatIdx, 0, 100);
                listCat.setSelection(selCatIdx);
                listCat.requestFocus();
            }
        });
        listChn.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Resources res = getResources();
                // Mode 3 reorders the shown list. Each channel marked fav == 1 is taken out and
                // put back at the long-pressed position as an unmarked copy holding only id and
                // title, so EPG text on the moved item is lost. For example, [A, B*, C, D] pressed
                // at 3 becomes [A, C, D, B].
                if (Global.MODE_FAV == 3) {
                    if (favlist != null && !favlist.isEmpty()) {
                        // Move every marked channel to the long-clicked position;
                        // index 0 is skipped after a restart and handled below
                        for (int i = 0; i < chnItems.size(); i++) {
                            if (chnItems.get(i).fav == 1) {
                                Channel chnFav = new Channel();
                                chnFav.id = chnItems.get(i).id;
                                chnFav.title = chnItems.get(i).title;
                                chnFav.fav = 0;
                                chnItems.remove(i);
                                chnItems.add(position,chnFav);
                                i = 0;
                            }
                        }
                        if (chnItems.get(0).fav == 1) {
                            Channel chnFav = new Channel();
                            chnFav.id = chnItems.get(0).id;
                            chnFav.title = chnItems.get(0).title;
                            chnFav.fav = 0;
                            chnItems.remove(0);
                            chnItems.add(position,chnFav);
                        }
                        chnAdapter.notifyDataSetChanged();
                        listChn.setSelection(selChnIdx);
                        listChn.requestFocus();
                    }
                    return true;
                } else if (selCatIdx == 0) {
                    popmessage.setVisibility(View.VISIBLE);
                    popmessageinfo.setText(res.getString(R.string.favedit));
                    popmessagetext.setText(res.getString(R.string.seledm));
                    popmessageyestext.setText(res.getString(R.string.Move));
                    popmessagenotext.setText(res.getString(R.string.dell));
                    popmessageno.requestFocus();
                    return true;
                } else {
                    // In any other category, each channel already in favlist is replaced by a copy
                    // marked fav = 1 before add mode 1 begins, so existing favourites show as
                    // ticked. The inner loop stops at the first id match, one scan of chnItems per
                    // favourite.
                    if (favlist != null && !favlist.isEmpty()) {
                        for (int i = 0; i < favlist.size(); i++) {
                            int ichannel = 0;
                            while (ichannel < chnItems.size()) {
                                if (favlist.get(i).chnid == chnItems.get(ichannel).id) {
                                    Channel chnFav = new Channel();
                                    chnFav.id = chnItems.get(ichannel).id;
                                    chnFav.title = chnItems.get(ichannel).title;
                                    chnFav.current = chnItems.get(ichannel).current;
                                    chnFav.fav = 1;
                                    chnItems.set(ichannel, chnFav);
                                    break;
                                } else {
                                    ichannel += 1;
                                }
                            }
                        }
                    }
                    Global.MODE_FAV = 1;
                    chnAdapter.notifyDataSetChanged();
                    listChn.setSelection(selChnIdx);
                    listChn.requestFocus();
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        bt_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Animation homeItemIn = AnimationUtils.loadAnimation(bt_search.getContext(), R.anim.home_item_scale_in);
                    bt_search.startAnimation(homeItemIn);
                    homeItemIn.setFillAfter(true);
                } else {
                    // While the search field holds text the button keeps its enlarged state
                    // instead of scaling back down.
                    if (chn_search.length() > 0) {
                        return;
                    }
                    Animation homeItemOut = AnimationUtils.loadAnimation(bt_search.getContext(), R.anim.home_item_scale_out);
                    bt_search.startAnimation(homeItemOut);
                    homeItemOut.setFillAfter(true);
                }
            }
        });

        bt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frm_search.setVisibility(View.VISIBLE);
                linear_search.setVisibility(View.VISIBLE);
                chn_search.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(chn_search, 0);
            }
        });

        bt_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Up-type keys are swallowed. Down-type keys hide the search strip when the query
                // is empty and move focus to the channel grid, Left moves focus to the home
                // button, Right keeps focus here, and Enter opens the field with the soft
                // keyboard.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_CHANNEL_UP:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_CHANNEL_DOWN:
                            if (chn_search.length() > 0) {
                                linear_search.setVisibility(View.VISIBLE);
                                frm_search.setVisibility(View.VISIBLE);
                            } else {
                                frm_search.setVisibility(View.GONE);
                                linear_search.setVisibility(View.GONE);
                            }
                            listChn.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (chn_search.length() > 0) {
                                frm_search.setVisibility(View.VISIBLE);
                            } else {
                                frm_search.setVisibility(View.GONE);
                            }
                            bt_home.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            bt_search.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            frm_search.setVisibility(View.VISIBLE);
                            linear_search.setVisibility(View.VISIBLE);
                            chn_search.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(chn_search, 0);
                            return true;
                    }
                }
                return false;
            }
        });
        clr_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clr_search.setBackgroundResource(R.drawable.clr_search_sel);
                } else {
                    clr_search.setBackgroundResource(R.drawable.clr_search);
                }
            }
        });

        // This listener returns true for every key and every action, including key-up and unlisted
        // keys, so the activity sees no keys while the clear button has focus.
        clr_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_CHANNEL_UP:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_CHANNEL_DOWN:
                            if (chn_search.length() > 0) {
                                frm_search.setVisibility(View.VISIBLE);
                            } else {
                                frm_search.setVisibility(View.GONE);
                                linear_search.setVisibility(View.GONE);
                            }
                            listChn.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (chn_search.length() > 0) {
                                frm_search.setVisibility(View.VISIBLE);
                            } else {
                                frm_search.setVisibility(View.GONE);
                                linear_search.setVisibility(View.GONE);
                            }
                            chn_search.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (chn_search.length() > 0) {
                                frm_search.setVisibility(View.VISIBLE);
                                linear_search.setVisibility(View.VISIBLE);
                            } else {
                                frm_search.setVisibility(View.GONE);
                                linear_search.setVisibility(View.GONE);
                            }
                            bt_search.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            // Clearing the text fires the TextWatcher, and the empty query matches
                            // every title, so the channel grid refills with the whole selected
                            // category.
                            chn_search.setText("");
                            chn_search.requestFocus();
                            return true;
                    }
                }
                return true;
            }
        });


        clr_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chn_search.setText("");
                chn_search.requestFocus();
            }
        });

        chn_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The layout animation is looked up by name at run time. getIdentifier returns
                    // 0 when no such resource exists.
                    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(PlayerActivity.this, getResources().getIdentifier("layout_animation_from_right", "anim", getPackageName()));
                    linear_search.setLayoutAnimation(controller);
                } else {
                    // The strip and its frame stay visible after focus leaves while a query is
                    // still typed, so the filtered list keeps showing what it was filtered by.
                    if (chn_search.length() > 0) {
                        frm_search.setVisibility(View.VISIBLE);
                        linear_search.setVisibility(View.VISIBLE);
                    } else {
                        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(PlayerActivity.this, getResources().getIdentifier("layout_animation_from_right", "anim", getPackageName()));
                        linear_search.setLayoutAnimation(controller);
                        frm_search.setVisibility(View.GONE);
                        linear_search.setVisibility(View.GONE);
                    }
                }
            }
        });


        chn_search.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_CHANNEL_UP:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_CHANNEL_DOWN:
                            if(chn_search.length() > 0){
                                linear_search.setVisibility(View.VISIBLE);
                                frm_search.setVisibility(View.VISIBLE);
                            }else{
                                linear_search.setVisibility(View.GONE);
                                frm_search.setVisibility(View.GONE);
                            }
                            listChn.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if(chn_search.length() > 0){
                                linear_search.setVisibility(View.VISIBLE);
                                frm_search.setVisibility(View.VISIBLE);
                            }else{
                                frm_search.setVisibility(View.GONE);
                                linear_search.setVisibility(View.GONE);
                            }
                            bt_home.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if(chn_search.length() > 0){
                                frm_search.setVisibility(View.VISIBLE);
                                linear_search.setVisibility(View.VISIBLE);
                                clr_search.requestFocus();
                            }else{
                                frm_search.setVisibility(View.GONE);
                                linear_search.setVisibility(View.GONE);
                                bt_search.requestFocus();
                            }
                            return true;
                    }
                }
                // Every other key event goes on to the field, so typed and deleted characters reach
                // it.
                return false;
            }
        });


        chn_search.addTextChangedListener(new TextWatcher() {
            // Unused scratch list kept by the watcher; the filter writes straight into chnItems.
            private List<Channel> chnSearch= new ArrayList<>();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is also kept in Global.search.
                Global.search = String.valueOf(s);
                if(Global.liveList.size() > 0){
                    chnItems.clear();
                    // Rebuilds chnItems as the channels of the selected category whose titles
                    // contain the query, ignoring case. For example, "one" keeps "BBC One" and
                    // "ONE HD". The entries are the same Channel objects as in Global.liveList, so
                    // EPG fields written to them show in both places.
                    for(int i = 0; i < Global.liveList.get(selCatIdx).pChannels.size(); i++){
                        if(Global.liveList.get(selCatIdx).pChannels.get(i).title.toLowerCase().contains(s.toString().toLowerCase())) {
                            chnItems.add(Global.liveList.get(selCatIdx).pChannels.get(i));
                        }
                    }
                }else{
                    selCat = null;
                }
                // The layout animation is set before notifyDataSetChanged and started afterwards,
                // so the filtered rows slide in.
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(PlayerActivity.this, getResources().getIdentifier("layout_animation_from_right", "anim", getPackageName()));
                listChn.setLayoutAnimation(controller);
                chnAdapter.notifyDataSetChanged();
                listChn.scheduleLayoutAnimation();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        bt_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses playback before going to the settings screen. finish() then ends this
                // activity, and its onStop releases the player.
                stopPlayer();
                PlayerActivity.this.startActivity(new Intent(PlayerActivity.this, SettingActivity.class));
                PlayerActivity.this.finish();
            }
        });
        popmessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popmessageno.requestFocus();
            }
        });
        popmessageyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources res = getResources();
                // The yes button has three roles chosen by its current label and the mode. With
                // the Move label it enters move mode 3 and keeps the list. With any edit mode
                // active it commits the marks into favlist. Otherwise it exits the app.
                if (popmessageyestext.getText().toString().equals(res.getString(R.string.Move))) {
                    Global.MODE_FAV = 3;
                    chnAdapter.notifyDataSetChanged();
                    popmessage.setVisibility(View.GONE);
                    listChn.requestFocus();
                    return;
                }
                if (Global.MODE_FAV != 0) {
                    if (favlist == null) {
                        favlist = new ArrayList<>();
                    }
                    if (Global.MODE_FAV == 1) {
                        // The favourites from the shown category become exactly its marked channels
                        for (int i = 0; i < chnItems.size(); i++) {
                            int ifav = 0;
                            // A linear search for this channel's id in favlist. If ifav reaches
                            // favlist.size(), the channel is not a favourite yet. A newly marked
                            // channel is appended, and an unmarked one that was a favourite is
                            // removed.
                            while (ifav < favlist.size() && favlist.get(ifav).chnid != chnItems.get(i).id) {
                                ifav += 1;
                            }
                            if (chnItems.get(i).fav == 1 && ifav == favlist.size()) {
                                favorite = new Favorite();
                                favorite.title = chnItems.get(i).title;
                                favorite.chnid = chnItems.get(i).id;
                                // The favourite records which category it was added from, taken
                                // from the currently selected category.
                                favorite.catid = selCat.id;
                                favlist.add(favorite);
                            } else if (chnItems.get(i).fav == 0 && ifav < favlist.size()) {
                                favlist.remove(ifav);
                            }
                        }
                    } else {
                        // Delete drops the marked channels; move keeps the order of the shown list
                        ArrayList<Favorite> kept = new ArrayList<>();
                        // Rebuilds favlist in the order of the shown list. Move mode 3 keeps every
                        // listed favourite in its new position, while delete mode 2 keeps only
                        // those left unmarked.
                        for (int i = 0; i < chnItems.size(); i++) {
                            for (int ifav = 0; ifav < favlist.size(); ifav++) {
                                if (favlist.get(ifav).chnid == chnItems.get(i).id && (Global.MODE_FAV == 3 || chnItems.get(i).fav == 0)) {
                                    kept.add(favlist.get(ifav));
                                    break;
                                }
                            }
                        }
                        // Favourites that a search hides from the list stay as they are
                        for (int ifav = 0; ifav < favlist.size(); ifav++) {
                            int i = 0;
                            while (i < chnItems.size() && chnItems.get(i).id != favlist.get(ifav).chnid) {
                                i += 1;
                            }
                            if (i == chnItems.size()) {
                                kept.add(favlist.get(ifav));
                            }
                        }
                        favlist = kept;
                    }
                    // After a commit the mode goes back to 0, category 0 is rebuilt from favlist,
                    // and chnItems is reloaded from the selected category. When category 0 is
                    // selected, the grid shows the edited favourites at once.
                    Global.MODE_FAV = 0;
                    setFavCategory();
                    chnItems.clear();
                    chnItems.addAll(Global.liveList.get(selCatIdx).pChannels);
                    chnAdapter.notifyDataSetChanged();
                    popmessage.setVisibility(View.GONE);
                    listChn.requestFocus();
                    return;
                }
                // Exit path: calling onStop saves the position and favourites and releases the
                // player before the activity finishes and the process ends.
                PlayerActivity.this.onStop();
                PlayerActivity.this.finish();
                System.exit(0);
            }
        });
        popmessageno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources res = getResources();
                // A "no" label cancels any edit mode by setting 0, and a "dell" label starts
                // delete mode 2. With any other label, "no" just closes the dialog.
                if (popmessagenotext.getText().toString().equals(res.getString(R.string.no))) {
                    Global.MODE_FAV = 0;
                    chnAdapter.notifyDataSetChanged();
                }
                if (popmessagenotext.getText().toString().equals(res.getString(R.string.dell))) {
                    Global.MODE_FAV = 2;
                    chnAdapter.notifyDataSetChanged();
                }
                popmessage.setVisibility(View.GONE);
                // When the popup is open, focus returns to the playing channel in the grid.
                if (popupwin.getVisibility() == View.VISIBLE) {
                    listChn.smoothScrollToPositionFromTop(playChnIdx, 0,100);
                    listChn.setSelection(playChnIdx);
                    listChn.requestFocus();
                }
            }
        });
        // Left moves focus to yes and Right is swallowed, so focus stays inside the dialog. Enter
        // applies the same label checks as the click listener but does not move focus back to the
        // channel grid.
        popmessageno.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Resources res = getResources();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            popmessageyes.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            return true;
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            if (popmessagenotext.getText().toString().equals(res.getString(R.string.no))) {
                                Global.MODE_FAV = 0;
                                chnAdapter.notifyDataSetChanged();
                            }
                            if (popmessagenotext.getText().toString().equals(res.getString(R.string.dell))) {
                                Global.MODE_FAV = 2;
                                chnAdapter.notifyDataSetChanged();
                            }
                            popmessage.setVisibility(View.GONE);
                            return true;
                    }
                }
                return false;
            }
        });

        popmessageyes.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Left is swallowed and Right moves to the no button. Enter is not handled here,
                // so the button's click listener runs it.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            popmessageno.requestFocus();
                            return true;
                    }
                }
				return false;
            }
        });



        bt_home.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Animation homeItemIn = AnimationUtils.loadAnimation(bt_home.getContext(), R.anim.home_item_scale_in);
                    bt_home.startAnimation(homeItemIn);
                    homeItemIn.setFillAfter(true);
                } else {
                    Animation homeItemOut = AnimationUtils.loadAnimation(bt_home.getContext(), R.anim.home_item_scale_out);
                    bt_home.startAnimation(homeItemOut);
                    homeItemOut.setFillAfter(true);
                }
            }
        });
        bt_home.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Right moves focus into whichever grid is showing; the channel grid takes
                // priority when its container is visible.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (linearlistchn.getVisibility() == View.VISIBLE) {
                                listChn.clearFocus();
                                listChn.requestFocus();
                                listChn.requestFocusFromTouch();
                            } else {
                                listCat.clearFocus();
                                listCat.requestFocus();
                                listCat.requestFocusFromTouch();
                            }
                            return true;
                    }
                }
				return false;
            }
        });
        listCat.setOnItemClickListener(catItemListener);
        listCat.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Left from the category grid leaves for the settings screen, as the home
                        // button does. Right is swallowed, so focus does not leave the grid.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            stopPlayer();
                            PlayerActivity.this.startActivity(new Intent(PlayerActivity.this, SettingActivity.class));
                            PlayerActivity.this.finish();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            return true;
                    }
                }
				return false;
            }
        });

        listChn.setOnItemClickListener(chnItemListener);
        listChn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Back returns from the channel grid to the category grid with the
                        // selected category highlighted. Because it is consumed here, the
                        // activity's own Back handling does not run.
                        case KeyEvent.KEYCODE_BACK:
                            listCat.setVisibility(View.VISIBLE);
                            linearlistcat.setVisibility(View.VISIBLE);
                            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(PlayerActivity.this, getResources().getIdentifier("layout_animation_from_left", "anim", getPackageName()));
                            pop_channels.setLayoutAnimation(controller);
                            listChn.setVisibility(View.GONE);
                            linearlistchn.setVisibility(View.GONE);
                            listCat.clearFocus();
                            listCat.setSelection(selCatIdx);
                            listCat.requestFocus();
                            listCat.requestFocusFromTouch();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            SettingActivity.mRequestFocus(bt_home);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Right jumps a page by selecting the last visible cell. From the last
                            // channel, focus moves to the search button.
                            if (listChn.getSelectedItemPosition() == (chnItems.size()-1)) {
                                bt_search.requestFocus();
                            }
                            listChn.smoothScrollToPositionFromTop(listChn.getLastVisiblePosition(),0,100);
                            listChn.setSelection(listChn.getLastVisiblePosition());
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Up from the first channel moves focus to the search button. Other
                            // positions fall through so the grid moves its selection.
                            if (listChn.getSelectedItemPosition() == 0) {
                                SettingActivity.mRequestFocus(bt_search);
                                return true;
                            }
                            break;
                    }
                }
				return false;
            }
        });
        pbLoading.setVisibility(View.GONE);
        popupwin.setVisibility(View.GONE);
        rlVideoControls.setVisibility(View.GONE);
        listCat.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        listChn.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        // Startup selection. Without stored preferences, category 1 and channel 0 are written as
        // defaults, with an empty favourites list.
        selMode = Global.MODE_LIVE;
        if (Global.spGlobal == null) {
            selCatIdx = 1;
            selChnIdx = 0;
            playTime = 0;
            Global.edGlobal.putInt("player_cat", 1);
            Global.edGlobal.putInt("player_chn", playChnIdx);
            Global.edGlobal.putLong("player_time", playTime);
            Gson gson = new Gson();
            String json = gson.toJson(favlist);
            Global.edGlobal.putString("fav_list", json);
            Global.edGlobal.apply();
        }

        // Restores the last played category, channel and position saved by onStop, with category 1
        // and channel 0 as defaults.
        selCatIdx = Global.spGlobal.getInt("player_cat", 1);
        selChnIdx = Global.spGlobal.getInt("player_chn", 0);
        playTime = Global.spGlobal.getLong("player_time", 0);

        createPlayer();

        // getCat returns null when the saved index is past the end of Global.liveList, for example
        // after the list shrank, so the selection falls back to category 1, channel 0.
        selCat = getCat(selMode, selCatIdx);
        if (selCat == null) {
            selCatIdx = 1;
            selChnIdx = 0;
            selMode = Global.MODE_LIVE;
            selCat = getCat(selMode, selCatIdx);
        }
        // Copying the selection into the play indices makes onStart's setPopupwinVisible and
        // setupPlayer resume the saved channel.
        playCatIdx = selCatIdx;
        playChnIdx = selChnIdx;
        catItems.clear();
        if (selMode == Global.MODE_LIVE) {
            btnLive.setChecked(true);
            catItems.addAll(Global.liveList);
        }
        
        FirstStart = true;
        // The adapters are created last, over lists that are already filled, so the grids start
        // with the live categories.
        catAdapter = new CategoryAdapter(this, catItems);
        listCat.setAdapter(catAdapter);
        chnAdapter = new ChannelAdapter(this, chnItems);
        listChn.setAdapter(chnAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop released the player; it is built again here when the screen returns.
        if (mediaPlayer == null) {
            createPlayer();
        }
        // Favourites are read back from the JSON saved by onStop. Gson returns null for a null
        // string, so favlist can be null here, and every later use checks for that.
        Gson gson = new Gson();
        String json = Global.spGlobal.getString("fav_list", null);
        Type type = new TypeToken<ArrayList<Favorite>>() {
        }.getType();
        if (favlist != null) {
            favlist.clear();
        }
        favlist = gson.fromJson(json, type);
        // Category 0 must be rebuilt before setPopupwinVisible reads it and before setupPlayer may
        // pick a channel from it.
        setFavCategory();
        aspect_ratio = "auto";
        if (Global.spGlobal != null) {
            aspect_ratio = Global.spGlobal.getString("aspect", "auto");
        }
        // setPopupwinVisible(false) copies the play indices into sel and refills chnItems,
        // synchronously through EpgCatTask.onPreExecute or from category 0. That gives
        // setupPlayer(true) a list to take the channel from.
        setPopupwinVisible(false);
        setupPlayer(true);
        Handler hander = new Handler();

        // Global.msg is shown four seconds after the screen starts and hidden three seconds after
        // that. The banner stays hidden when Global.code contains the run of sixteen ones tested
        // below.
        hander.postDelayed(new Runnable() {

            @Override
            public void run() {
                PlayerActivity.this.popup_message_text.setText(Global.msg);
                if (Global.code.contains("1111111111111111"))
                    PlayerActivity.this.popup_message.setVisibility(View.GONE);
                else
                    PlayerActivity.this.popup_message.setVisibility(View.VISIBLE);
                LayoutAnimationController animationbar = AnimationUtils.loadLayoutAnimation(PlayerActivity.this, PlayerActivity.this.getResources().getIdentifier("layout_animation_from_right", "anim", PlayerActivity.this.getPackageName()));
                PlayerActivity.this.popup_message.setLayoutAnimation(animationbar);
                Handler hide = new Handler();
                hide.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlayerActivity.this.popup_message.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        }, 4000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // getPlayerTime returns 0 unless the player is playing, so a paused stream is saved with
        // position 0. The play indices are saved, not the popup selection.
        playTime = getPlayerTime();
        Global.edGlobal.putInt("player_mode", playMode);
        Global.edGlobal.putInt("player_cat", playCatIdx);
        Global.edGlobal.putInt("player_chn", playChnIdx);
        Global.edGlobal.putLong("player_time", playTime);
        Gson gson = new Gson();
        String json = gson.toJson(favlist);
        Global.edGlobal.putString("fav_list", json);
        Global.edGlobal.apply();
        // The player is released here and built again in onStart.
        stopPlayer();
        destroyPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Resources res = getResources();
        // With the popup open, Back closes it and shows the controls. Otherwise the exit dialog is
        // offered, and only while the player is playing: the controls are hidden first if shown,
        // and the info line is set to the exit text only when they were already hidden.
        if (popupwin.getVisibility() == View.VISIBLE) {
            rlVideoControls.setVisibility(View.VISIBLE);
            popupwin.setVisibility(View.GONE);
        }
        else
        {
            if (mediaPlayer.isPlaying()) {
                if (rlVideoControls.getVisibility() == View.VISIBLE){
                    rlVideoControls.setVisibility(View.INVISIBLE);
                    popupwin.setVisibility(View.GONE);
                }else{
                    popmessageinfo.setText(res.getString(R.string.exit));
                }
                popmessagetext.setText(res.getString(R.string.exmess));
                popmessageyestext.setText(res.getString(R.string.yes));
                popmessage.setVisibility(View.VISIBLE);
                popmessageno.requestFocus();
            }
        }

    }


	/**
	 * Builds a LibVLC instance and MediaPlayer, attaches the SurfaceView for video and registers
	 * the event listener that drives all playback UI. Any exception is printed and swallowed,
	 * which can leave mediaPlayer null.
	 */
	private void createPlayer() {
		try {
			ArrayList<String> options = new ArrayList<String>();
			// Options: OpenSL ES audio output, audio time stretching, verbose logging, HTTP
			// reconnect, no live caching and a 200 ms network buffer.
			options.add("--aout=opensles");
			options.add("--audio-time-stretch"); // time stretching
			options.add("-vvv"); // verbosity
			options.add("--http-reconnect");
			options.add("--live-caching=0");
			options.add("--network-caching=200");

			libvlc = new LibVLC(this, options);
			String sText = getResources().getString(R.string.app_name);
			// The same user-agent text, made of the app name, device model and Android release, is
			// passed as both name and HTTP value.
			libvlc.setUserAgent(sText + "/3.5.5 ( " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " )", sText  + "/3.5.5 ( " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " )");
			surfaceHolder = surfaceView.getHolder();
			mediaPlayer = new MediaPlayer(libvlc);
			surfaceHolder.setFormat(PixelFormat.RGBX_8888);
			surfaceHolder.setKeepScreenOn(true);
			mediaPlayer.setEventListener(new MediaPlayer.EventListener() {

				@Override
				public void onEvent(MediaPlayer.Event event) {
					switch (event.type) {
						// Opening resets the time labels, seek bar and length before the new
						// stream reports its own, and applies the chosen aspect ratio.
						case MediaPlayer.Event.Opening:
                            pbLoading.setVisibility(View.VISIBLE);
                            mediaPlayer.setAspectRatio(aspect_ratio);
							tvVideoCurrent.setText("00:00");
							tvVideoDuration.setText("00:00");
							sbPlayerProgress.setProgress(0);
							isChangingProgress = false;
							maxDuration = 0;
							break;
						case MediaPlayer.Event.Playing:

                            // A position saved by onStop is restored only for seekable, non-live
                            // playback. Clearing playTime below keeps later channels from jumping
                            // to it.
                            if (playTime > 0 && playMode != Global.MODE_LIVE && mediaPlayer.isSeekable()) {
                                    setPlayerTime(playTime);
                            }
                            pbLoading.setVisibility(View.GONE);
                            def_lay.setVisibility(View.GONE);
                            def_rad.setVisibility(View.GONE);
                            sbPlayerProgress.setEnabled(true);
                            // Length in whole seconds, shown as H:MM:SS from one hour up and MM:SS
                            // below. For example, 3725 s shows "1:02:05" and 125 s shows "02:05".
                            maxDuration = mediaPlayer.getLength() / 1000;
                            if (maxDuration >= 3600) {
                                tvVideoDuration.setText(String.format("%d:%02d:%02d",
                                        maxDuration / 3600, (maxDuration % 3600) / 60, (maxDuration % 60)));
                            } else {
                                tvVideoDuration.setText(String.format("%02d:%02d",
                                        maxDuration / 60, (maxDuration % 60)));
                            }
                            playTime = 0;
                            break;
						case MediaPlayer.Event.Stopped:
                            pbLoading.setVisibility(View.GONE);
                            // On Stopped the controls come back unless the popup is open. In live
                            // mode the loading spinner is shown again.
                            if (popupwin.getVisibility() != View.VISIBLE) {
                                rlVideoControls.setVisibility(View.VISIBLE);
                                if (selMode == Global.MODE_LIVE) {
                                    pbLoading.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
						case MediaPlayer.Event.EndReached:
							// At the end of a stream the selected channel is set up again, which
							// restarts it.
							setupPlayer(true);
							break;
						case MediaPlayer.Event.EncounteredError:
							// On an error the placeholder layout is shown and, after PERIOD (4 s),
							// setupPlayer(false) retries the same playCat and playChnIdx. Each
							// error schedules one retry.
							def_lay.setVisibility(View.VISIBLE);
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									setupPlayer(false);
								}
							}, PERIOD);
							break;
						case MediaPlayer.Event.PositionChanged:
                            // Position updates refresh the overlay only while the controls are
                            // visible: clock, video size and codec, the radio placeholder for
                            // audio-only streams, the hide timer, EPG progress and the seek bar.
                            if (rlVideoControls.getVisibility() == View.VISIBLE) {
                                current_time.setText(dateFormat.format(new Date(System.currentTimeMillis())));
                                if(mediaPlayer.getVideoTrack() != - 1)
                                {
                                    video_resolution.setText(String.valueOf(mediaPlayer.getCurrentVideoTrack().width) + "x" + String.valueOf(mediaPlayer.getCurrentVideoTrack().height));
                                    video_bitrate.setText(String.valueOf(mediaPlayer.getCurrentVideoTrack().codec));
                                }
                                // No video track but an audio track means a radio stream, so the
                                // radio placeholder is shown.
                                if(mediaPlayer.getVideoTrack() == - 1 && mediaPlayer.getAudioTrack() != - 1)
                                {
                                    def_rad.setVisibility(View.VISIBLE);
                                }
                                if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                                    return;
                                }
                                // Hide the controls 5 seconds after they were shown
                                if (showtime < mediaPlayer.getTime()) {
                                    if(showtime == 0)
                                    {
                                        showtime = mediaPlayer.getTime();
                                    }
                                    else if(showtime + 5000 < mediaPlayer.getTime())
                                    {
                                        rlVideoControls.setVisibility(View.GONE);
                                        return;
                                    }
                                }
                                // EPG progress for type-0 categories uses Unix seconds. For
                                // example, start 1000, end 4600 and now 2800 gives 100 × 1800 /
                                // 3600 = 50. Once the programme has ended, the bar is zeroed and
                                // an EpgTask is started to fetch the next one.
                                if (epg_bar.getVisibility() == View.VISIBLE) {
                                    if (playCat.type == 0) {
                                        if (playChn.start_current > 0 && playChn.end_current > 0) {
                                            long now = System.currentTimeMillis() / 1000;
                                            int oldProgress = epg_progressbar.getProgress();
                                            if (now <= playChn.start_current) {
                                                if (oldProgress != 0) {
                                                    epg_progressbar.setProgress(0);
                                                }
                                            } else if (now >= playChn.end_current) {
                                                if (oldProgress != 0) {
                                                    epg_progressbar.setProgress(0);
                                                }
                                                new EpgTask().execute();
                                            } else {
                                                long t = playChn.end_current - playChn.start_current;
                                                if (t > 0) {
                                                    int newProgress = (int) (100 * (now - playChn.start_current) / t);
                                                    if (oldProgress != newProgress) {
                                                        epg_progressbar.setProgress(newProgress);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // The current time uses the same format as the length, and the bar
                                // shows the percentage played. For example, 90 s of 600 gives 15.
                                if (!isChangingProgress) {
                                    long seconds = mediaPlayer.getTime() / 1000;
                                    if (seconds >= 3600) {
                                        tvVideoCurrent.setText(String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60)));
                                    } else {
                                        tvVideoCurrent.setText(String.format("%02d:%02d", seconds / 60, (seconds % 60)));
                                    }
                                    if (maxDuration > 0) {
                                        sbPlayerProgress.setProgress((int) (seconds * 100 / maxDuration));
                                    }
                                }
                            }
                            break;
						default:
							break;
					}
				}
			});

			// The video output draws into the SurfaceView. Once the surfaces exist, the window
			// size is set to the decor view's size so the picture fills the screen.
			final IVLCVout vout = mediaPlayer.getVLCVout();
			vout.setVideoView(surfaceView);
			vout.addCallback(new IVLCVout.Callback() {
				@Override
				public void onSurfacesCreated(IVLCVout vlcVout) {
					vout.setWindowSize(getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());
				}
				@Override
				public void onSurfacesDestroyed(IVLCVout vlcVout) {}
			});
			vout.attachViews();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases in order: pause, detach the views, release the player, then the LibVLC instance.
	 * Setting mediaPlayer to null lets onStart see that it must build a new player.
	 */
	private void destroyPlayer() {
		if (mediaPlayer != null)
        {
            stopPlayer();
            mediaPlayer.getVLCVout().detachViews();
            mediaPlayer.release();
            libvlc.release();
            mediaPlayer = null;
        }
	}

	private void startPlayer(String url) {
		try {
			// Releasing the local Media right after setMedia follows libVLC's reference counting,
			// since the player keeps the media it was given. Exceptions are printed and swallowed.
			Media m = new Media(libvlc, Uri.parse(url));
			mediaPlayer.setMedia(m);
			m.release();
			mediaPlayer.play();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void stopPlayer()
    {

        // Stopping here only pauses, so the current media stays loaded and can resume.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
        }
    }

    private long getPlayerTime()
    {
        // Returns the playback time in milliseconds, or 0 whenever the player is not playing.
        long pos = 0;
        if (mediaPlayer.isPlaying())
        {
            pos = mediaPlayer.getTime();
        }
        return pos;
    }

    private void setPlayerTime(long time)
    {
        mediaPlayer.setTime(time);
    }

    private void pausePlayer() {
        if (mediaPlayer != null)
        {
            mediaPlayer.pause();
        }
    }

    private void resumePlayer() {
        if (mediaPlayer != null)
        {
            mediaPlayer.play();
        }
    }

    /**
     * Only live mode has categories. A mode other than MODE_LIVE, or an index past the end of
     * Global.liveList, gives null.
     */
    private Category getCat(int mode, int idx) {
        Category cat = null;
        if (mode == Global.MODE_LIVE && Global.liveList.size() > idx) {
            cat = Global.liveList.get(idx);
        }
        return cat;
    }

    private AdapterView.OnItemClickListener catItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A click on the played category keeps the played channel highlighted; any other
            // category opens at channel 0.
            selChnIdx = playChnIdx;
            selCatIdx = playCatIdx;
            if (playCatIdx != position) {
                selChnIdx = 0;
                selCatIdx = position;
            }

            // execute() runs EpgCatTask.onPreExecute at once on this thread, so selCat and
            // chnItems are already updated for the new index before the request. The loop below
            // clears and refills chnItems from the same category.
            if (selCat != null) {
                EpgCatTask getEpgCat = new EpgCatTask();
                getEpgCat.execute();
            }
            chnItems.clear();

            if (Global.liveList.size() > selCatIdx) {
                selCat = Global.liveList.get(selCatIdx);
                chnItems.addAll(selCat.pChannels);
            } else {
                selCat = null;
            }
            listChn.setVisibility(View.VISIBLE);
            linearlistchn.setVisibility(View.VISIBLE);
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(PlayerActivity.this, getResources().getIdentifier("layout_animation_from_left", "anim", getPackageName()));
            pop_channels.setLayoutAnimation(controller);
            listCat.setVisibility(View.GONE);
            // selCat is dereferenced here, so the click assumes the position is inside
            // Global.liveList.
            cat_name.setText(selCat.title);
            linearlistcat.setVisibility(View.GONE);
            if (playMode == selMode && playCatIdx == position) {
                listChn.setItemChecked(playChnIdx, true);
            } else {
                listChn.setItemChecked(-1, true);
            }
            listChn.smoothScrollToPositionFromTop(selChnIdx, 0,100);
            listChn.setSelection(selChnIdx);

            SettingActivity.mRequestFocus(listChn);
        }

    };

    private AdapterView.OnItemClickListener chnItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In any edit mode a click toggles the channel's mark between 0 and 1 on a copy that
            // keeps id, title and current programme, instead of playing it.
            if (Global.MODE_FAV != 0) {
                Channel chnFav = new Channel();
                chnFav.id = chnItems.get(position).id;
                chnFav.title = chnItems.get(position).title;
                chnFav.current = chnItems.get(position).current;
                switch (chnItems.get(position).fav) {
                    case 0:
                        chnFav.fav = 1;
                        break;
                    case 1:
                        chnFav.fav = 0;
                        break;
                }
                chnItems.set(position, chnFav);
                chnAdapter.notifyDataSetChanged();
                return;
            }
            selChnIdx = position;

            selCat = getCat(selMode, selCatIdx);

            // Clicking the channel already playing just closes the popup and shows the controls.
            // Any other channel becomes the played one through setupPlayer(true).
            if (playMode == selMode && playCatIdx == selCatIdx && playChnIdx == selChnIdx) {
                popupwin.setVisibility(View.GONE);
                rlVideoControls.setVisibility(View.VISIBLE);
                showtime = getPlayerTime();
            } else {
                setupPlayer(true);
                rlVideoControls.setVisibility(View.GONE);
            }

        }

    };

    /**
     * Category 0 lists favlist's channels, in favlist's order.
     */
    private void setFavCategory() {
        // Each favourite becomes a new Channel with only id and title, so category 0 starts with
        // no EPG or start and end times. A null favlist leaves category 0 empty.
        if (Global.liveList.size() > 0) {
            Global.liveList.get(0).pChannels.clear();
            if (favlist != null) {
                for (int i = 0; i < favlist.size(); i++) {
                    Channel chnFav = new Channel();
                    chnFav.id = favlist.get(i).chnid;
                    chnFav.title = favlist.get(i).title;
                    Global.liveList.get(0).pChannels.add(chnFav);
                }
            }
        }
    }

    /**
     * Starts a channel. With all true, the popup selection becomes the played category and
     * channel; with false, playChnIdx is replayed in the current playCat. Either way the channel
     * comes from chnItems, so playback fails silently when the index is past the shown list.
     */
    private void setupPlayer(Boolean all) {
        Category cat;

        stopPlayer();

        // Category lookup goes through live mode. If it fails, setupPlayer returns after the
        // pause, and nothing is played.
        if (all) {
            cat = getCat(Global.MODE_LIVE, selCatIdx);
            selCat = cat;
            if (selCat == null) {
                return;
            }
            playCat = cat;

            playMode = selMode;
            playCatIdx = selCatIdx;
            playChnIdx = selChnIdx;
        } else {
            // A retry before anything has played has no category to use, so it does nothing.
            if (playCat == null) {
                return;
            }
        }

        if (chnItems.size() > playChnIdx) {
            playChn = chnItems.get(playChnIdx);
        } else {
            return;
        }

        cat_name.setText(playCat.title);
        package_name.setText(playCat.title);
        channel_name.setText(playChn.title);
        radio_name.setText(playChn.title);
        sbPlayerProgress.setProgress(0);
        tvVideoCurrent.setText("00:00");
        tvVideoDuration.setText("00:00");

        // Logos and stream links are addressed by the channel id, and the stream request also
        // carries Global.hash.
        String img = SERVER_URL + "/logo/chn/" + playChn.id;
        String text = SERVER_URL + "/android/live?action=link&id=" + playChn.id + "&hash=" + Global.hash;

        startPlayer(text);
        Glide.with(this).load(img).into(channel_icon);
        Glide.with(this).load(img).into(radio_icon);
        // Type-0 categories have EPG. The fields are blanked and infoTime is reset so EpgTask
        // sends a fresh request instead of keeping the previous channel's cache.
        if (playCat.type == 0) {
            epg_bar.setVisibility(View.VISIBLE);
            epg_current.setText("");
            epg_next.setText("");
            epg_current_dec.setText("");
            epg_next_dec.setText("");
            epg_start_current.setText("");
            epg_start_next.setText("");
            playChn.infoTime = 0L;
            new EpgTask().execute();
        }
    }


    private void onVolumeSlide(int delta) {

        // Volume moves by delta steps, limited to 0..mMaxVolume. The indicator width is that share
        // of the full bar: a 300 px bar at volume 5 of 15 gives 100 px.
        if (delta != 0) {
            mVolume += delta;
            if (mVolume > mMaxVolume) {
                mVolume = mMaxVolume;
            } else if (mVolume < 0) {
                mVolume = 0;
            }
            mOperationBg.setImageResource(R.drawable.video_volumn_bg);
            mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
            // 变更进度条
            ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
            lp.width = findViewById(R.id.operation_full).getLayoutParams().width * mVolume / mMaxVolume;
            mOperationPercent.setLayoutParams(lp);
        }
    }

    private void onBrightnessSlide(int delta) {
        if (delta != 0) {
            // Each step is one percent of brightness, limited to 0.01..1 so the screen never goes
            // fully dark. The indicator width follows the same share of the full bar.
            mBrightness += delta * 0.01f;
            if (mBrightness > 1) {
                mBrightness = 1;
            } else if (mBrightness < 0.01f) {
                mBrightness = 0.01f;
            }
            mOperationBg.setImageResource(R.drawable.video_brightness_bg);
            mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams lpa = getWindow().getAttributes();
            lpa.screenBrightness = mBrightness;
            getWindow().setAttributes(lpa);
            ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
            lp.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * mBrightness);
            mOperationPercent.setLayoutParams(lp);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting the finger hides the volume and brightness indicator. Every event then goes to
        // the gesture detector.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                mVolumeBrightnessLayout.setVisibility(View.INVISIBLE);
                break;
        }
        return mDetector.onTouchEvent(event);
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        Resources res = getResources();

        /**
         * 滑动
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float
                distanceX, float distanceY) {
            // Drags starting in the right quarter of the screen change volume and drags in the
            // left quarter change brightness; the middle half goes to the default handling. next
            // is the vertical offset from the drag start. A change is applied only when the offset
            // crosses a step boundary, and a downward drag, where next grows, raises the value.
            float mOldX = e1.getX();
            DisplayMetrics disp = PlayerActivity.this.getBaseContext().getResources().getDisplayMetrics();
            int windowWidth = disp.widthPixels;
            int windowHeight = disp.heightPixels;
            if (mOldX > windowWidth * 3.0 / 4.0) {
                // Right quarter: volume, one step per half screen height / max volume
                int step = windowHeight / 2 / mMaxVolume;
                float next = e2.getY() - e1.getY();
                float prev = next - (distanceY - distanceX);
                int n1 = (int) (prev / step);
                int n2 = (int) (next / step);
                if (n1 != n2) {
                    onVolumeSlide(n2 - n1);
                }
                return true;
            }
            if (mOldX < windowWidth / 4.0) {
                // Left quarter: brightness
                float next = e2.getY() - e1.getY();
                // Brightness uses 200 steps per screen height, each worth 0.01, so a drag over
                // half the height moves brightness by 1.0.
                int n1 = (int) ((next - (distanceY - distanceX)) * 200.0f / windowHeight);
                int n2 = (int) (200.0f * next / windowHeight);
                if (n1 != n2) {
                    onBrightnessSlide(n2 - n1);
                }
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * 抬起
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // With the popup open, a tap anywhere either asks to confirm the active edit mode or
            // closes the popup and shows the controls. With the popup closed, the left two thirds
            // opens it and the right third shows or hides the controls.
            float x = e.getX();
            DisplayMetrics disp = PlayerActivity.this.getBaseContext().getResources().getDisplayMetrics();
            if(x < disp.widthPixels * 2 / 3) {
                if (popupwin.getVisibility() == View.VISIBLE) {
                    if (Global.MODE_FAV == 1) {
                        popmessageinfo.setText(res.getString(R.string.addfav));
                        popmessagetext.setText(res.getString(R.string.addsfav));
                        popmessageyestext.setText(res.getString(R.string.yes));
                        popmessagenotext.setText(res.getString(R.string.no));
                        popmessage.setVisibility(View.VISIBLE);
                        popmessageno.requestFocus();
                        return true;
                    } else if (Global.MODE_FAV == 2) {
                        popmessageinfo.setText(res.getString(R.string.dellchn));
                        popmessagetext.setText(res.getString(R.string.dellschn));
                        popmessageyestext.setText(res.getString(R.string.yes));
                        popmessagenotext.setText(res.getString(R.string.no));
                        popmessage.setVisibility(View.VISIBLE);
                        popmessageno.requestFocus();
                        return true;
                    } else if (Global.MODE_FAV == 3) {
                        popmessageinfo.setText(res.getString(R.string.movchn));
                        popmessagetext.setText(res.getString(R.string.movschn));
                        popmessageyestext.setText(res.getString(R.string.yes));
                        popmessagenotext.setText(res.getString(R.string.no));
                        popmessage.setVisibility(View.VISIBLE);
                        popmessageno.requestFocus();
                        return true;
                    }
                    popupwin.setVisibility(View.GONE);
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = getPlayerTime();
                } else {
                    setPopupwinVisible(false);
                }
            }else{
                if (popupwin.getVisibility() == View.VISIBLE) {
                    if (Global.MODE_FAV == 1) {
                        popmessageinfo.setText(res.getString(R.string.addfav));
                        popmessagetext.setText(res.getString(R.string.addsfav));
                        popmessageyestext.setText(res.getString(R.string.yes));
                        popmessagenotext.setText(res.getString(R.string.no));
                        popmessage.setVisibility(View.VISIBLE);
                        popmessageno.requestFocus();
                        return true;
                    } else if (Global.MODE_FAV == 2) {
                        popmessageinfo.setText(res.getString(R.string.dellchn));
                        popmessagetext.setText(res.getString(R.string.dellschn));
                        popmessageyestext.setText(res.getString(R.string.yes));
                        popmessagenotext.setText(res.getString(R.string.no));
                        popmessage.setVisibility(View.VISIBLE);
                        popmessageno.requestFocus();
                        return true;
                    } else if (Global.MODE_FAV == 3) {
                        popmessageinfo.setText(res.getString(R.string.movchn));
                        popmessagetext.setText(res.getString(R.string.movschn));
                        popmessageyestext.setText(res.getString(R.string.yes));
                        popmessagenotext.setText(res.getString(R.string.no));
                        popmessage.setVisibility(View.VISIBLE);
                        popmessageno.requestFocus();
                        return true;
                    }
                    popupwin.setVisibility(View.GONE);
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = getPlayerTime();
                } else {
                    if (rlVideoControls.getVisibility() == View.VISIBLE) {
                        rlVideoControls.setVisibility(View.GONE);
                    } else {
                        rlVideoControls.setVisibility(View.VISIBLE);
                        showtime = getPlayerTime();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Opens the channel popup. If all is true or a query is typed, it shows the current channel
     * list as is. Otherwise the selection is reset to the playing channel and the list is
     * reloaded, from category 0 for favourites or through EpgCatTask for any other category.
     */
    private void setPopupwinVisible(boolean all) {
        rlVideoControls.setVisibility(View.GONE);

        if (chn_search.length() > 0 || all == true) {
            pop_channels.setVisibility(View.VISIBLE);
            linearlistchn.setVisibility(View.VISIBLE);
            linearlistcat.setVisibility(View.GONE);
            listChn.setVisibility(View.VISIBLE);
            listChn.smoothScrollToPositionFromTop(selChnIdx, 0,100);
            listChn.setSelection(selChnIdx);
            popupwin.setVisibility(View.VISIBLE);
            SettingActivity.mRequestFocus(listChn);
            return;
        }
        // The popup opens at the playing category and channel, not at whatever was browsed last.
        selMode = Global.MODE_LIVE;
        selCatIdx = playCatIdx;
        selChnIdx = playChnIdx;

        pop_channels.setVisibility(View.VISIBLE);
        listMain.requestFocus();

        // Category 0 holds favlist's channels (setFavCategory), each with only id and title, so no
        // EPG text is shown for it until one is fetched.
        if (selCatIdx == 0)
        {
            chnItems.clear();
            if (favlist != null && !favlist.isEmpty())
            {
                chnItems.addAll(Global.liveList.get(0).pChannels);
                chnAdapter.notifyDataSetChanged();
                selChnIdx = playChnIdx;
            }
        }else{
            if (selCat != null) {
                EpgCatTask getEpgCat = new EpgCatTask();
                getEpgCat.execute();
                cat_name.setText(selCat.title);
            }
        }

        chnAdapter.notifyDataSetChanged();

        listCat.setItemChecked(selCatIdx, true);
        listChn.setItemChecked(selChnIdx, true);
        popupwin.setVisibility(View.VISIBLE);
        // With no favourites loaded and category 0 playing, the category grid is shown instead of
        // an empty channel grid.
        if(favlist == null && selCatIdx == 0)
        {
            listChn.setVisibility(View.GONE);
            linearlistchn.setVisibility(View.GONE);
            listCat.setVisibility(View.VISIBLE);
            linearlistcat.setVisibility(View.VISIBLE);
        }
        else
        {
            listCat.setVisibility(View.GONE);
            linearlistcat.setVisibility(View.GONE);
            linearlistchn.setVisibility(View.VISIBLE);
            listChn.setVisibility(View.VISIBLE);
        }

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(PlayerActivity.this, getResources().getIdentifier("layout_animation_from_left", "anim", getPackageName()));
        pop_channels.setLayoutAnimation(controller);

        listChn.smoothScrollToPositionFromTop(selChnIdx, 0,100);
        listChn.setSelection(selChnIdx);
        listChn.requestFocus();
        Handler handler = new Handler();
        // The count is taken 200 ms later so the grid has been laid out and its visible range is
        // known.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                chnvisibleitems = listChn.getLastVisiblePosition() - listChn.getFirstVisiblePosition();
            }
        }, 200);
    }

    /**
     * Loads the current and next programme for the playing channel into that Channel object and
     * then fills the EPG bar. Each execution captures the channel first, so a reply for a channel
     * no longer playing is not shown.
     */
    class EpgTask extends AsyncTask<String, String, Boolean> {
        JSONObject objRes;
        Channel chn;

        @Override
        protected void onPreExecute() {
            // Runs on the calling thread before the request and fixes which channel this task
            // serves.
            chn = playChn;
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            // Cached data is kept while the current programme has not ended. Without an end time,
            // it is kept for 300 seconds after the last request. For example, infoTime 1000 and no
            // end time skip requests until now reaches 1300.
            long now = System.currentTimeMillis() / 1000;
            // Skip the request while the cached programme info is still current
            if (chn.infoTime > 0) {
                if (chn.end_current > 0) {
                    if (chn.end_current > now) {
                        return true;
                    }
                } else if (chn.infoTime + 300 > now) {
                    return true;
                }
            }
            // infoTime is set before the request, so a failed request also counts as recent for
            // the 300-second rule.
            chn.infoTime = now;
            String url = SERVER_URL + "/android/epg?chn=" + chn.id + "&hash=" + Global.hash;

            String Ret = JsonUtils.getJsonString(url);
            try {
                objRes = new JSONObject(Ret);

                // The reply holds tC, sC, eC and dC for the current programme and optionally tN,
                // sN, eN and dN for the next, with times in Unix seconds. A missing programme is
                // recorded as a start of 0, which the display treats as no data.
                if (objRes.has("tC")) {
                    chn.current = objRes.getString("tC");
                    chn.start_current = objRes.getLong("sC");
                    chn.end_current = objRes.getLong("eC");
                    chn.desc_current = objRes.getString("dC");
                    if (objRes.has("tN")) {
                        chn.next = objRes.getString("tN");
                        chn.start_next = objRes.getLong("sN");
                        chn.end_next = objRes.getLong("eN");
                        chn.desc_next = objRes.getString("dN");
                    } else {
                        chn.start_next = (long) 0;
                    }
                } else {
                    chn.start_current = (long) 0;
                    chn.start_next = (long) 0;
                }
            } catch (Exception ex) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The display is updated only if the request succeeded and the same Channel object is
            // still playing.
            if ((result == true) && (chn == playChn)) {
                current_time.setText(dateFormat.format(new Date(System.currentTimeMillis())));
                if (chn.start_current > 0) {
                    epg_current.setText(chn.current);
                    epg_current_dec.setText(chn.desc_current);
                    // EPG times are in seconds and Date takes milliseconds, hence the factor 1000.
                    epg_start_current.setText(dateFormat.format(new Date(chn.start_current * 1000)));
                    if (chn.start_next > 0) {
                        epg_next.setText(chn.next);
                        epg_next_dec.setText(chn.desc_next);
                        epg_start_next.setText(dateFormat.format(new Date(chn.start_next * 1000)));
                    }
                    long now = System.currentTimeMillis() / 1000;
                    if (chn.start_current > 0 && chn.end_current > 0) {
                        if (now <= chn.start_current) {
                            // Unlike the position handler, a finished programme shows a full bar
                            // here.
                            epg_progressbar.setProgress(0);
                        } else if (now >= chn.end_current) {
                            epg_progressbar.setProgress(100);
                        } else {
                            long t = chn.end_current - chn.start_current;
                            if (t > 0) {
                                epg_progressbar.setProgress((int) (100 * (now - chn.start_current) / t));
                            }
                        }
                    }
                    epg_bar.setVisibility(View.VISIBLE);
                } else {
                    epg_bar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fetches current-programme titles and times for every channel of the selected category and
     * writes them into the matching entries of chnItems, then refreshes the grid and restores the
     * selection.
     */
    class EpgCatTask extends AsyncTask<String, String, Boolean> {
        Category cat;
        String Ret;

        @Override
        protected void onPreExecute() {
            cat = null;

            // Runs at once inside execute(), on the calling thread, so callers can rely on selCat
            // and chnItems being updated for selCatIdx as soon as execute() returns.
            if (Global.liveList.size() > selCatIdx) {
                chnItems.clear();
                selCat = Global.liveList.get(selCatIdx);
                chnItems.addAll(selCat.pChannels);
            }

        }

        @Override
        protected Boolean doInBackground(final String... args) {
            // Runs on a worker thread and reads selCat as it is at that moment. The try block
            // catches nothing, so this step returns true even when the request returned no data.
            String url = SERVER_URL + "/android/epg?cat=" + selCat.id + "&hash=" + Global.hash;
            Ret = JsonUtils.getJsonString(url);
            try {
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // We have the result, display it.
            try {
                // Channels are matched in order, the search continues from the last match
                int ichannel = 0;
                // One pass over both lists. For example, reply ids [5, 9] against list ids [3, 5,
                // 7, 9] match 5 at index 1, then resume from index 1 and match 9 at index 3. A
                // reply id found earlier in the list than the last match is skipped. Parse errors
                // are ignored and the grid is refreshed anyway.
                JSONArray objArray = new JSONArray(Ret);
                int index = 0;
                while (index < objArray.length()) {
                    JSONObject objChannel = objArray.getJSONObject(index);
                    if (objChannel.has("tC")) {
                        int id = objChannel.getInt("id");
                        while (ichannel < chnItems.size()) {
                            Channel chn = chnItems.get(ichannel);
                            if (chn.id == id) {
                                chn.current = objChannel.getString("tC");
                                chn.start_current = objChannel.getLong("sC");
                                chn.end_current = objChannel.getLong("eC");
                                chnItems.set(ichannel,chn);
                                break;
                            } else {
                                ichannel += 1;
                            }
                        }
                    }
                    index += 1;
                }
            } catch (Exception ex) {
            }
            listChn.smoothScrollToPositionFromTop(selChnIdx, 0, 100);
            listChn.setSelection(selChnIdx);
            listChn.requestFocus();
            chnAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles remote and keyboard keys for playback. Left and Right step the seek bar, Up and Down
     * change channel, the media keys control play and pause, Back is routed to the edit dialog or
     * onBackPressed, and Enter opens the popup. Keys not listed return false for the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Resources res = getResources();
        switch (keyCode) {
            default:
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Each press moves the seek bar back one percent and updates the label without
                // seeking; onKey applies the seek when the key is released. For example, 600 s at
                // 40 becomes 39, shown as "03:54". Setting showtime one second back shortens the
                // hide delay to about four seconds.
                if (mediaPlayer.isPlaying() && mediaPlayer.isSeekable() && maxDuration > 0) {
                    isChangingProgress = true;
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = getPlayerTime()-1*1000;
                    int p = Math.max(0, sbPlayerProgress.getProgress() - 1);
                    sbPlayerProgress.setProgress(p);
                    long t = maxDuration * p / 100;
                    if (t >= 3600) {
                        tvVideoCurrent.setText(String.format("%d:%02d:%02d",
                                t / 3600, (t % 3600) / 60, (t % 60)));
                    } else {
                        tvVideoCurrent.setText(String.format("%02d:%02d",
                                t / 60, (t % 60)));
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Forward mirrors the Left step without the lower clamp, and a later showtime
                // keeps the controls for about six seconds. Unlike Left, this case breaks and
                // returns false, so the default handling also sees the key.
                if (mediaPlayer.isPlaying() && mediaPlayer.isSeekable() && maxDuration > 0) {
                    isChangingProgress = true;
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = getPlayerTime()+1*1000;
                    int p = sbPlayerProgress.getProgress() + 1;
                    sbPlayerProgress.setProgress(p);
                    long t = maxDuration * p / 100;
                    if (t >= 3600) {
                        tvVideoCurrent.setText(String.format("%d:%02d:%02d",
                                t / 3600, (t % 3600) / 60, (t % 60)));
                    } else {
                        tvVideoCurrent.setText(String.format("%02d:%02d",
                                t / 60, (t % 60)));
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
                // Channel keys are ignored while the popup or dialog is open, so there they move
                // within the grid instead. Otherwise the next channel of chnItems plays, and the
                // last channel does not wrap.
                if (popupwin.getVisibility() == View.VISIBLE) break;
                if (popmessage.getVisibility() == View.VISIBLE) break;
                if (selChnIdx + 1 < chnItems.size()) {
                    playChnIdx = ++selChnIdx;
                    setupPlayer(false);
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = getPlayerTime();
                }
                return true;
            // stopPlayer only pauses, so the stream stays loaded.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (mediaPlayer.isPlaying()) {
                    stopPlayer();
                }
                return true;
            // State 4 is libVLC's Paused state, which is resumed. From any other state the channel
            // is set up again.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!mediaPlayer.isPlaying()) {
                    if (mediaPlayer.getPlayerState() == 4) {
                        resumePlayer();
                    } else {
                        setupPlayer(false);
                    }
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = getPlayerTime();
                }
                return true;
            // Pause acts only in state 3, libVLC's Playing state.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (mediaPlayer.getPlayerState() == 3) {
                    pausePlayer();
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = getPlayerTime();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (popupwin.getVisibility() == View.VISIBLE) break;
                if (popmessage.getVisibility() == View.VISIBLE) break;
                // Moves to the previous channel of the shown list. Channel 0 is the lower bound
                // and there is no wrap-around.
                if (selChnIdx > 0) {
                    playChnIdx = --selChnIdx;
                    setupPlayer(false);
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = getPlayerTime();
                }
                return true;
            // Toggles between pause and resume, and restarts the channel when the player is neither
            // playing nor paused.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (mediaPlayer.isPlaying()) {
                    pausePlayer();
                } else {
                    if (mediaPlayer.getPlayerState()  == 4) {
                        resumePlayer();
                    } else {
                        setupPlayer(false);
                    }
                }
                rlVideoControls.setVisibility(View.VISIBLE);
                showtime = getPlayerTime();
                return true;
            // While a favourites edit mode is active, a confirmation prompt for that mode is shown
            // instead of the exit handling.
            case KeyEvent.KEYCODE_BACK:
                if (selMode != Global.MODE_LIVE) {
                    popmessage.setVisibility(View.GONE);
                    setPopupwinVisible(false);
                } else if (popmessage.getVisibility() == View.VISIBLE) {
                    popmessage.setVisibility(View.GONE);
                    return true;
                }
                if (Global.MODE_FAV == 1) {
                    popmessageinfo.setText(res.getString(R.string.addfav));
                    popmessagetext.setText(res.getString(R.string.addsfav));
                    popmessageyestext.setText(res.getString(R.string.yes));
                    popmessagenotext.setText(res.getString(R.string.no));
                    popmessage.setVisibility(View.VISIBLE);
                    popmessageno.requestFocus();
                    return true;
                } else if (Global.MODE_FAV == 2) {
                    popmessageinfo.setText(res.getString(R.string.dellchn));
                    popmessagetext.setText(res.getString(R.string.dellschn));
                    popmessageyestext.setText(res.getString(R.string.yes));
                    popmessagenotext.setText(res.getString(R.string.no));
                    popmessage.setVisibility(View.VISIBLE);
                    popmessageno.requestFocus();
                    return true;
                } else if (Global.MODE_FAV == 3) {
                    popmessageinfo.setText(res.getString(R.string.movchn));
                    popmessagetext.setText(res.getString(R.string.movschn));
                    popmessageyestext.setText(res.getString(R.string.yes));
                    popmessagenotext.setText(res.getString(R.string.no));
                    popmessage.setVisibility(View.VISIBLE);
                    popmessageno.requestFocus();
                    return true;
                }
                onBackPressed();
                return true;
            // Opens the popup straight on the channel list, keeping the current list contents.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (popupwin.getVisibility() != View.VISIBLE) {
                    setPopupwinVisible(true);
                }
                return true;
        }
        return false;
    }


    /**
     * Presses go to onKeyDown. Releasing a seek key commits the position built up by the presses:
     * progress 25 of 600 s seeks to 150000 ms, and showtime 0 restarts the hide timer. Returning
     * false leaves the event to the seek bar as well.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return onKeyDown(keyCode, event);
        }
        if(event.getAction() == KeyEvent.ACTION_UP){
            switch(keyCode){
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (maxDuration > 0) {
                        isChangingProgress = false;
                        int progress = sbPlayerProgress.getProgress();
                        int seekPos = (int) (maxDuration * progress / 100);
                        setPlayerTime(seekPos * 1000);
                        rlVideoControls.setVisibility(View.VISIBLE);
                        showtime = 0;
                    }
                    break;
            }
        }
        return false;
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The immersive full-screen flags are applied again each time the window regains focus, so
        // the bars stay hidden after a dialog or the soft keyboard has shown them.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
