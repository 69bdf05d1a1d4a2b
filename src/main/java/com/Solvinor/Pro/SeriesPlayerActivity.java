/*
 * Lets the user browse series on a remote-controlled screen: a category list, the series in the
 * chosen category, a detail panel for one series, and spinners for its seasons and episodes.
 * SeriesCatTask fills the categories at start. A category click runs SerieslistTask, which fills
 * the series list and then selects the first row through OnRecyclerClick. That first selection
 * starts SerieinfoTask and SeasonslistTask. Choosing a season starts EpisodesCatTask. A second
 * click on the series already shown opens SeasonPlayerActivity. Selections pass to other screens
 * through static fields on Global and on this class, and the search field filters the visible
 * series list.
 */
package com.Solvinor.Pro;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.Solvinor.adapter.CatVodAdapter;
import com.Solvinor.adapter.RecycleAdapter;
import com.Solvinor.model.Category;
import com.Solvinor.model.Channel;
import com.Solvinor.model.Global;
import com.Solvinor.model.SeriesFav;
import com.Solvinor.netutil.JsonUtils;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OnRecyclerVodClick takes a position into catItems, and OnRecyclerClick takes a position into
 * chnItems; both are passed as listeners to the two adapters created in onCreate.
 */
public class SeriesPlayerActivity extends AppCompatActivity implements RecycleAdapter.OnRecyclerLisner, CatVodAdapter.OnRecyclerLisner {

   
    /**
     * Detail panel for one series. OnRecyclerClick and SerieslistTask blank these fields,
     * SerieinfoTask fills them, and OnRecyclerClick reads ds_vod_name to tell a repeat click from
     * a new one.
     */
    private TextView ds_vod_name, ds_vod_desc, ds_vod_actors,
            ds_vod_genre, ds_vod_director,
            ds_vod_year, ds_vod_rate;
    private ImageView ds_vod_imge;

    private static final String TAG = "SeriesPlayerActivity";
    private ArrayList<SeriesFav> series_favlist = new ArrayList<>();
    private SeriesFav seriesfav = new SeriesFav();

    private LinearLayout Linearcatlist;
    private LinearLayout bt_home;


    private RadioGroup listMain;
    private RecyclerView listCat;
    private RecyclerView listChn;
    private RecyclerView recylistchn;


    private Category selCatmv;
    private Channel selChn;
    /**
     * Written by SeriesCatTask on its background thread and shown through catAdapter;
     * selCatmvIdxMv indexes into it.
     */
    private List<Category> catItems = new ArrayList<>();
    private CatVodAdapter catAdapter;

    /**
     * chnItems is what the series list shows and what row positions index; chnitemsfull keeps the
     * full unfiltered list so the search field can rebuild chnItems from it on every edit.
     */
    private List<Channel> chnItems = new ArrayList<>();
    private List<Channel> chnitemsfull = new ArrayList<>();
    private RecycleAdapter recChnAdapter;
    private RecycleAdapter chnAdapter;
    private Category playCat;
    private Channel playChn;
    private int playCatIdx, playChnIdx;
    /**
     * selCatmvIdxMv is the chosen index into catItems; selChnIdxMv is the series row that
     * SerieslistTask clicks automatically once its list loads, reset to 0 afterwards.
     */
    private int selCatmvIdxMv, selChnIdxMv;
    private int playMode;
    private int selModeMv;
    private Boolean FirstStart;
    /**
     * Strips the first ten characters of Global.SERVER_URL and Base64-decodes the rest, then
     * strips ten characters from that result and decodes again; every request URL below starts
     * with this value.
     */
    String SERVER_URL = (new String(Base64.decode(new String(Base64.decode(Global.SERVER_URL.substring(10), 0)).substring(10), 0)));
    private TextView textlog;
    private EditText chn_search;
    private LinearLayout search_tlbar;
    private LinearLayout linear_search;
    private FrameLayout frm_search;
    private ImageView clr_search;
    private LinearLayout popupwin;
    private LinearLayout pop_channels;
    private TextView txtDate, txtTitle, txtTime;
    private LinearLayout popmessage;
    private LinearLayout popmessageno;
    private LinearLayout popmessageyes;
    private LinearLayout info_page;
    private LinearLayout info_back_bt;

    private static long back_pressed_time;
    private static long PERIOD = 2000;
    private ProgressBar pbLoading;
    /**
     * Drive the clock in txtTime; created in onResume and removed and nulled in onPause, so the
     * tick only runs while the activity is in the foreground.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * One-based season number chosen in spinnerSeason; EpisodesCatTask keeps only episodes whose
     * "sz" equals it. EpisodeSelected is the zero-based spinner position, reset to 0 on every
     * season change.
     */
    static int Seasonid=1;
    static int EpisodeSelected=0;
    private Spinner spinnerSeason;
    private Spinner spinnerEpisodes;

 
    private long playTime = 0;
    private long currenttime = 0;
    private SimpleDateFormat dateFormat;

    private GestureDetector mDetector;
    /**
     * mVolume stays in 0..mMaxVolume and mBrightness in 0.01..1 once a slide has clamped them;
     * both start from onCreate, with brightness at 0.5.
     */
    private int mMaxVolume, mVolume = -1;
    private float mBrightness = -1f;
    private AudioManager mAudioManager;
    private View mVolumeBrightnessLayout;
    private ImageView mOperationBg;
    private ImageView mOperationPercent;
    FrameLayout frameSpinnerSeason;
    /**
     * Static and shared: each task clears and refills its list on a background thread, then hands
     * the same list object to an ArrayAdapter in onPostExecute.
     */
    public static List<Channel> seasonsList = new ArrayList<>();
    public static List<Category> episodesList = new ArrayList<>();
    /**
     * Starts at -1, the value of RecyclerView.NO_POSITION, so setLastSelectedFocusitem does
     * nothing until a series row has had focus.
     */
    private int lastFocusedPosition = -1;
    /**
     * Sixty thousand milliseconds, the delay between clock refreshes.
     */
    private final Long ONE_MINUTE = 60 * 1000L;



    /**
     * Turns vertical drags that start at the screen edges into volume steps (right quarter) or
     * brightness steps (left quarter); drags elsewhere go to the default handling.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only the start point of the drag chooses the side, so the finger may cross the
            // screen afterwards and keep changing the same setting.
            float oldX = e1.getX();
            DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            if (oldX > screenWidth * 3.0 / 4.0) { //  按下点在屏幕右1/4
                // Half the screen height is split into one step per volume level. With a height of
                // 1080 and mMaxVolume 15, averageY is 540 / 15 = 36 px. If dd is 80 (step 2) and
                // tta is 70 (step 1), index is 1 and the volume rises by one.
                int margin = screenHeight / 2;
                int averageY = margin / mMaxVolume;
                float tta = e2.getY() - e1.getY() - (distanceY - distanceX);
                float dd = e2.getY() - e1.getY();
                int ttaA = (int) (tta / averageY);
                int ddA = (int) (dd / averageY);
                // A change is sent only when the two offsets fall into different steps, so small
                // movements inside one 36 px band change nothing.
                if (ttaA != ddA) {
                    int index = ddA - ttaA;
                    onVolumeSlide(index);
                }
                return true;
            } else if (oldX < screenWidth / 4.0) {  //  按下点在屏幕左1/4
                float dd = e2.getY() - e1.getY();
                float tta = dd - (distanceY - distanceX);
                // The drag is scaled to 200 units per screen height. With a height of 1000, dd 30
                // gives 6 and tta 25 gives 5, so index is 1 and brightness changes by 0.01.
                int pro = 200;
                int ttaA = (int) (tta * pro / screenHeight);
                int ddA = (int) (dd * pro / screenHeight);
                if (ttaA != ddA) {
                    int index = ddA - ttaA;
                    onBrightnessSlide(index);
                }
                return true;
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Adds index to mVolume, clamps it to 0..mMaxVolume, and sets the music stream with no flags.
     * It then sizes the bar to the same share of operation_full: for example, volume 5 of 15 on a
     * 300 px bar gives 100 px.
     */
    private void onVolumeSlide(int index) {
        if (index == 0) return;
        mVolume += index;
        if (mVolume > mMaxVolume) {
            mVolume = mMaxVolume;
        } else if (mVolume < 0) {
            mVolume = 0;
        }
        mOperationBg.setImageResource(R.drawable.video_volumn_bg);
        mVolumeBrightnessLayout.setVisibility(View.VISIBLE);

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
        ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
        lp.width = findViewById(R.id.operation_full).getLayoutParams().width * mVolume / mMaxVolume;
        mOperationPercent.setLayoutParams(lp);
    }

    /**
     * Each step changes brightness by 0.01, clamped to 0.01..1, and applies it to this window only
     * through its layout params. The bar width is operation_full's width times the brightness, so
     * 0.5 on 300 px gives 150.
     */
    private void onBrightnessSlide(int index) {
        if (index == 0) return;
        mBrightness += index * 0.01f;
        if (mBrightness > 1) {
            mBrightness = 1;
        } else if (mBrightness < 0.01f) {
            mBrightness = 0.01f;
        }

        mOperationBg.setImageResource(R.drawable.video_brightness_bg);
        mVolumeBrightnessLayout.setVisibility(View.VISIBLE);


        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = mBrightness;
        getWindow().setAttributes(params);
        ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
        lp.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * mBrightness);
        mOperationPercent.setLayoutParams(lp);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serie_player);
        txtTitle = findViewById(R.id.app_name);
        txtTitle.setText("Series");
        TextView txtTitle2 = findViewById(R.id.txtTitle2);
        txtTitle2.setText("Series");
        frameSpinnerSeason = findViewById(R.id.frameSpinnerSeason);
        findViewById(R.id.frameSpinnerSeason).setVisibility(View.VISIBLE);
        findViewById(R.id.frameSpinnerEpisodes).setVisibility(View.VISIBLE);
        spinnerSeason = findViewById(R.id.spinnerSeason);
        spinnerEpisodes = findViewById(R.id.spinnerEpisodes);

        // The spinner position is zero-based while seasons are numbered from 1, so position 0
        // becomes Seasonid 1. The episode spinner is emptied before the refetch so an old season's
        // episodes are not shown meanwhile. Android calls this listener for the initial selection
        // when SeasonslistTask sets the adapter, so season 1's episodes load without user input.
        spinnerSeason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Seasonid = position+1;
                EpisodeSelected = 0;
                spinnerEpisodes.setAdapter(null);
                EpisodesCatTask mytask = new EpisodesCatTask();
                mytask.execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerEpisodes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                EpisodeSelected=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        chn_search = findViewById(R.id.chn_search);
        frm_search = findViewById(R.id.frm_search);
        clr_search = findViewById(R.id.clr_search);
        linear_search = findViewById(R.id.linear_search);


        ds_vod_name = findViewById(R.id.vd_name);
        ds_vod_desc = findViewById(R.id.vd_desc);
        ds_vod_actors = findViewById(R.id.vd_actors);
        ds_vod_genre = findViewById(R.id.vd_genre);
        ds_vod_director = findViewById(R.id.vd_Director);
        ds_vod_year = findViewById(R.id.vd_date);
        ds_vod_rate = findViewById(R.id.vd_rate);
        ds_vod_imge = findViewById(R.id.dett_imge);
       

        txtDate = findViewById(R.id.date);
        txtTime = findViewById(R.id.txtTime);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMM yyyy");
        String currentDateandTime = sdf.format(new Date());
        txtDate.setText(currentDateandTime);
        textlog = findViewById(R.id.textlog);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDetector = new GestureDetector(this, new GestureListener());
        dateFormat = new SimpleDateFormat("HH:mm");
        mVolumeBrightnessLayout = findViewById(R.id.operation_volume_brightness);
        mOperationPercent = findViewById(R.id.operation_percent);
        mOperationBg = findViewById(R.id.operation_bg);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mBrightness = 0.5f;
        search_tlbar = findViewById(R.id.search_tlbar);

        popupwin = findViewById(R.id.popupwin);

        popmessage = findViewById(R.id.pop_message);
        popmessageyes = findViewById(R.id.pop_message_yes);
        popmessageno = findViewById(R.id.pop_message_no);

        popupwin.setVisibility(View.GONE);
        pop_channels = findViewById(R.id.pop_channels);
        listMain = findViewById(R.id.main_list);
        listCat = findViewById(R.id.cat_list);
        listChn = findViewById(R.id.chn_list);
        // DPAD down from a spinner goes back to the series list, first scrolling to and focusing
        // the row that last had focus, then asking for focus on listChn through
        // SettingActivity.mRequestFocus.
        spinnerSeason.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.d(TAG, "onKey: " + keyCode);
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            setLastSelectedFocusitem(lastFocusedPosition);
                            SettingActivity.mRequestFocus(listChn);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        spinnerEpisodes.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.d(TAG, "onKey: " + keyCode);
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            setLastSelectedFocusitem(lastFocusedPosition);
                            SettingActivity.mRequestFocus(listChn);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        // Each attached row gets a focus listener that records its adapter position, as read when
        // the view attached, into lastFocusedPosition; the spinners' DPAD-down handlers use that
        // value.
        listChn.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                int position = listChn.getChildAdapterPosition(view);
                if (position != RecyclerView.NO_POSITION) {
                    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                lastFocusedPosition = position;
                                Log.d(TAG, "lastFocusedPosition: " + lastFocusedPosition);
                            }
                        }
                    });
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
        Linearcatlist = findViewById(R.id.linearcatlist);
        bt_home = findViewById(R.id.bt_home);
        // These lookups use the same ids as popmessageno and popmessage, so info_back_bt and
        // info_page are the same views under other names.
        info_back_bt = findViewById(R.id.pop_message_no);
        info_page = findViewById(R.id.pop_message);
        pbLoading = findViewById(R.id.pbLoading);
        popmessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popmessageno.requestFocus();
            }
        });

        Linearcatlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listCat.requestFocus();
            }
        });


        // Confirming the exit prompt calls onStop directly, finishes, and then ends the whole
        // process with System.exit.
        popmessageyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStop();
                finish();
                System.exit(0);
            }
        });
        popmessageno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popmessage.setVisibility(View.GONE);
            }
        });



        // With the remote, left moves from "no" to "yes", and either left or right moves from
        // "yes" back to "no"; other keys are not consumed.
        popmessageno.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyvalue, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyvalue) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            popmessageyes.requestFocus();
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }
        });

        popmessageyes.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyvalue, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyvalue) {

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            popmessageno.requestFocus();
                            return true;

                        default:
                            return false;
                    }
                }
                return false;
            }
        });


        // info_back_bt is the same view as popmessageno, so this listener replaces the one set on
        // it above. A click on that button opens SettingActivity and finishes this screen.
        info_back_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SeriesPlayerActivity.this, SettingActivity.class));
                finish();
            }
        });

        // setFillAfter keeps the scaled size after the animation ends, so the home button stays
        // enlarged while it has focus.
        bt_home.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Animation zoomIn = AnimationUtils.loadAnimation(bt_home.getContext(),
                            R.anim.home_item_scale_in);
                    bt_home.startAnimation(zoomIn);
                    zoomIn.setFillAfter(true);

                } else {
                    Animation zoomOut = AnimationUtils.loadAnimation(bt_home.getContext(),
                            R.anim.home_item_scale_out);
                    bt_home.startAnimation(zoomOut);
                    zoomOut.setFillAfter(true);

                }
            }
        });

        pop_channels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Linearcatlist.setVisibility(View.GONE);
            }
        });
        bt_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SeriesPlayerActivity.this, SettingActivity.class));
                finish();
            }
        });
        pbLoading.setVisibility(View.GONE);
        popupwin.setVisibility(View.GONE);
        // The category request starts before the adapter is attached; the adapter only needs to
        // exist by the time onPostExecute calls notifyDataSetChanged.
        selModeMv = 1;
        SeriesCatTask seriesTask = new SeriesCatTask();
        seriesTask.execute();
        catAdapter = new CatVodAdapter(this, catItems, this);
        listCat.setAdapter(catAdapter);
        // The animation is looked up by resource name at run time; the same name-based lookup is
        // repeated for each list animation below.
        LayoutAnimationController catanimation = AnimationUtils.loadLayoutAnimation(this,
                getResources().getIdentifier("layout_animation_from_left", "anim", getPackageName()));
        listCat.setLayoutAnimation(catanimation);
        listCat.scheduleLayoutAnimation();
        final Handler handler_cat = new Handler();
        handler_cat.postDelayed(new Runnable() {
            @Override
            public void run() {
                listCat.requestFocus();
            }
        }, 1000);
        chnAdapter = new RecycleAdapter(this, chnItems, this);
        listChn.setAdapter(chnAdapter);
        // selChnIdxMv is still its default 0 here.
        Global.poschn = selChnIdxMv;
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(this,
                getResources().getIdentifier("layout_animation_from_right", "anim", getPackageName()));
        listChn.setLayoutAnimation(animation);
        FirstStart = true;

        if (series_favlist== null)
            selCatmvIdxMv = 1;
        // When Global.showcatlist is false, the category panel stays as laid out and the series
        // list for the category stored in Global.playcat_p is loaded again. AsyncTask.execute runs
        // tasks one after another on a single background thread, so this task reads catItems only
        // after SeriesCatTask has filled it. The flag is then set back to true for the next entry.
        if (Global.showcatlist==true) {
            Linearcatlist.setVisibility(View.VISIBLE);
            pop_channels.setVisibility(View.GONE);
        } else {
            pop_channels.setVisibility(View.VISIBLE);
            selCatmvIdxMv = Global.playcat_p;
            SerieslistTask seriesctTask=new SerieslistTask();
            seriesctTask.execute();
        }
        Global.showcatlist=true;
        Global.mode_serie=true;
        // The clear button turns red while focused and white otherwise.
        clr_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clr_search.setImageTintList(ColorStateList.valueOf(Color.RED));
                } else {
                    clr_search.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                }
            }

        });

        // Returns true for every event, so no key reaches other handlers while this button has
        // focus. Up is swallowed, centre clears the search and returns to the field, down goes to
        // the episode spinner, and left goes back to the field.
        clr_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyvalue, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyvalue) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (chn_search.length() > 0)
                                frm_search.setVisibility(View.VISIBLE);
                            chn_search.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (chn_search.length() > 0)
                                frm_search.setVisibility(View.VISIBLE);
                            SettingActivity.mRequestFocus(spinnerEpisodes);

                            return true;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            chn_search.setText("");
                            chn_search.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (chn_search.length() > 0)
                                frm_search.setVisibility(View.VISIBLE);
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

        // On focus the search row replays its slide-in animation and the soft keyboard is
        // requested. On losing focus, the clear frame is shown if there is text; otherwise the
        // animation is set again.
        chn_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LayoutAnimationController animationsearch = AnimationUtils.loadLayoutAnimation(linear_search.getContext()
                            , getResources().getIdentifier("layout_animation_from_right", "anim", getPackageName()));
                    linear_search.setLayoutAnimation(animationsearch);
                    openKeyBoard(chn_search);
                } else {
                    if (chn_search.length() > 0)
                        frm_search.setVisibility(View.VISIBLE);
                    else {
                        LayoutAnimationController animationsearch = AnimationUtils.loadLayoutAnimation(linear_search.getContext()
                                , getResources().getIdentifier("layout_animation_from_right", "anim", getPackageName()));
                        linear_search.setLayoutAnimation(animationsearch);
                    }
                }
            }
        });

        // Navigation keys are consumed here: up does nothing, down jumps to the episode spinner,
        // and right moves to the clear button only when there is text to clear.
        chn_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyvalue, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyvalue) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (chn_search.length() > 0)
                                frm_search.setVisibility(View.VISIBLE);

                            SettingActivity.mRequestFocus(spinnerEpisodes);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (chn_search.length() > 0) {
                                frm_search.setVisibility(View.VISIBLE);
                                clr_search.requestFocus();
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (chn_search.length() > 0)
                                frm_search.setVisibility(View.VISIBLE);
                            return true;

                    }
                }
                // Every other key event goes on to the field, so typed and deleted characters reach
                // it.
                return false;
            }
        });

        chn_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Global.search = String.valueOf(s);
                if (chnitemsfull.size() > 0) {
                    chnItems.clear();
                    for (int i = 0; i < chnitemsfull.size(); i++) {
                        if (chnitemsfull.get(i).title.toLowerCase().contains(s.toString().toLowerCase()))
                            chnItems.add(chnitemsfull.get(i));
                    }
                } else
                    selCatmv = null;
                LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(listChn.getContext(),
                        getResources().getIdentifier("layout_animation_from_right", "anim", getPackageName()));
                listChn.setLayoutAnimation(animation);
                chnAdapter.notifyDataSetChanged();
                listChn.scheduleLayoutAnimation();

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


    }

    /**
     * Asks the input method service to show the soft keyboard for the given view, with no flags.
     */
    private void openKeyBoard(View chn_search) {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(chn_search, 0);
    }



    /**
     * Scrolls the series list so the row exists, then focuses it on the next message-loop pass. If
     * the row still has no view holder then, focus is left where it is.
     */
    private void setLastSelectedFocusitem(int lastFocusedPosition) {
        if (lastFocusedPosition != RecyclerView.NO_POSITION) {
            listChn.scrollToPosition(lastFocusedPosition);
            Log.d(TAG, "setLastSelectedFocusitem: " + lastFocusedPosition);
            // The view holder only exists after the scroll has been laid out
            listChn.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder viewHolder = listChn.findViewHolderForAdapterPosition(lastFocusedPosition);
                    if (viewHolder != null) {
                        Log.d(TAG, "setLastSelectedFocusitem 2: " + lastFocusedPosition);

                        viewHolder.itemView.requestFocus();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupHandler();
    }

    /**
     * The pending tick is removed before the references are nulled; the runnable reads handler
     * when it reposts, so it must not run after this point.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
        handler = null;
        runnable = null;
    }

    /**
     * Posts the first tick immediately and each tick posts the next one a minute later, so the
     * clock shows the time right away and then updates once per minute.
     */
    private void setupHandler() {
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                txtTime.setText(dateFormat.format(new Date()));
                handler.postDelayed(runnable, ONE_MINUTE);
            }
        };
        handler.post(runnable);
    }

    /**
     * Runs each time the screen becomes visible, so popupwin, hidden in onCreate, is shown again
     * here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Global.MODE_list = 1;
        Global.Cat_replay = false;
        popupwin.setVisibility(View.VISIBLE);

    }



    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only hides popupwin when it is visible; this method does not call super, so it never closes
     * the activity itself.
     */
    @Override
    public void onBackPressed() {
        if (popupwin.getVisibility() == View.VISIBLE) {
            popupwin.setVisibility(View.GONE);
            return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // True here means the key is consumed. Left, centre, down, right and
        // their media counterparts are consumed only while popupwin is hidden. While it is
        // visible, they fall through to the focused view.
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                handled = true;
                if (popupwin.getVisibility() == View.VISIBLE) {
                    handled = false;
                    break;
                }

                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                handled = true;
                if (popupwin.getVisibility() == View.VISIBLE) {
                    handled = false;
                    break;
                }

                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = true;
                if (popupwin.getVisibility() == View.VISIBLE) {
                    handled = false;
                    break;
                }

                break;


            // Back is always consumed. With popupwin visible and the category panel shown, it
            // leaves for SettingActivity. With the category panel hidden, it brings the panel back
            // and, a second later, hides the series panel (when Global.showcatlist is set) and
            // focuses the categories.
            case KeyEvent.KEYCODE_BACK: {

                if (popupwin.getVisibility() == View.VISIBLE) {
                    if (Linearcatlist.getVisibility() == View.VISIBLE) {
                        startActivity(new Intent(SeriesPlayerActivity.this, SettingActivity.class));
                        finish();

                    } else {
                        Linearcatlist.setVisibility(View.VISIBLE);
                        LayoutAnimationController catanimation = AnimationUtils.loadLayoutAnimation(this,
                                getResources().getIdentifier("layout_animation_from_right", "anim", getPackageName()));
                        listCat.setLayoutAnimation(catanimation);
                        catAdapter.notifyDataSetChanged();
                        listCat.scheduleLayoutAnimation();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Global.showcatlist==true)
                                    pop_channels.setVisibility(View.GONE);

                                listCat.requestFocus();
                            }
                        }, 1000);

                    }

                }
                handled = true;
                break;
            }

        }

        if (handled) {

            return true;
        }
        return false;
    }

    /**
     * Stores the chosen row and category in Global for SeasonPlayerActivity. A click on the series
     * whose name is already in the panel opens that screen, unless Global.RecyclerOnscroll is set.
     * Any other click resets the panel and fetches details and seasons. The title is written at
     * once so that a second click matches it; SerieinfoTask later overwrites it with the server's
     * "nm", so both names must agree for the repeat click to open.
     */
    @Override
    public void OnRecyclerClick(int position) {
        Global.poschn = position;
        Global.playcat_p = selCatmvIdxMv;
        Global.serie_id = chnItems.get(position).id;
        playChn = chnItems.get(position);
        Log.d(TAG, "OnRecyclerClick: "+playChn.title);
        if (ds_vod_name.getText().toString().equals(playChn.title)) {
            if (!Global.RecyclerOnscroll) {
                startActivity(new Intent(SeriesPlayerActivity.this,SeasonPlayerActivity.class));
                finish();
            }

        } else {
            ds_vod_genre.setText("");
            ds_vod_actors.setText("");
            ds_vod_year.setText("");
            ds_vod_director.setText("");
            ds_vod_name.setText("");
            ds_vod_desc.setText("");
            ds_vod_rate.setText("");
            spinnerEpisodes.setAdapter(null);
            spinnerSeason.setAdapter(null);

            // Loading an empty path clears the poster until SerieinfoTask loads the new one.
            Glide.with(ds_vod_imge).load( "").into(ds_vod_imge);
            ds_vod_name.setText(playChn.title);
            SerieinfoTask myTask = new SerieinfoTask();
            myTask.execute();


            SeasonslistTask seasonslistTask = new SeasonslistTask();
            seasonslistTask.execute();

        }

    }
    /**
     * The old series are cleared and the adapter notified at once, so stale rows vanish while the
     * progress bar shows. selChnIdxMv is reset after execute but before onPostExecute, which runs
     * later on the UI thread, so the first row is the one clicked automatically.
     */
    @Override
    public void OnRecyclerVodClick(int position) {
        chnitemsfull.clear();
        chnItems.clear();
        chnAdapter.notifyDataSetChanged();
        selCatmvIdxMv = position;
        pbLoading.setVisibility((View.VISIBLE));
        Linearcatlist.setVisibility(View.GONE);
        pop_channels.setVisibility(View.VISIBLE);
        SerieslistTask serielisttask = new SerieslistTask();
        serielisttask.execute();
        selChnIdxMv = 0;
    }
    /**
     * Requests details for Global.serie_id and keeps only the first object of the returned array.
     * Any network or parse failure returns false and leaves the panel as OnRecyclerClick left it.
     * On success each field is filled in order, so a missing key stops filling at that point.
     */
    class SerieinfoTask extends AsyncTask<String, String, Boolean> {
        JSONArray objarray;
        JSONObject objChannel;

        protected Boolean doInBackground(String... args) {
            String Ret = "";
            String Url = SERVER_URL + "/android/serie?action=infoSerie&id=" + Global.serie_id + "&hash=" + Global.hash;
            Ret = JsonUtils.getJsonString(Url);

            try {
                objarray = new JSONArray(Ret);
                objChannel = objarray.getJSONObject(0);
                return true;
            } catch (Exception e) {

            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    ds_vod_genre.setText(objChannel.getString("genre"));
                    ds_vod_actors.setText(objChannel.getString("cast"));
                    ds_vod_year.setText(objChannel.getString("date"));
                    ds_vod_director.setText(objChannel.getString("director"));

                    ds_vod_desc.setText(objChannel.getString("plot"));
                    ds_vod_rate.setText("8.3/10");
                    Glide.with(ds_vod_imge).load( "").into(ds_vod_imge);

                    Log.d(TAG, "onPostExecute: "+objChannel.getString("cover"));
                    // The poster comes from the logo path built from the series id, not from the
                    // "cover" value that is only logged.
                    Glide.with(ds_vod_imge).load(SERVER_URL + "/logo/cat/" + Global.serie_id).into(ds_vod_imge);
                    ds_vod_name.setText(objChannel.getString("nm"));


                } catch (Exception e) {

                }
            }
        }
    }
    /**
     * Builds one entry per object in the reply, with the server's id and a label numbered by array
     * order ("Season 1", "Season 2", and so on). The list is cleared before parsing, so a failure
     * part-way leaves only the seasons read so far.
     */
    class SeasonslistTask extends AsyncTask<String, String, Boolean> {
        JSONArray objarray;
        int selct;


        protected Boolean doInBackground(String... args) {
            String Ret = "";
            String Url = SERVER_URL + "/android/serie?action=infoSeason&pid=" + Global.serie_id + "&hash=" + Global.hash;
            selct = selCatmvIdxMv;

            Ret = JsonUtils.getJsonString(Url);
            try {
                objarray = new JSONArray(Ret);
                seasonsList.clear();
                for (int i = 0; i < objarray.length(); i++) {
                    JSONObject objChannel = objarray.getJSONObject(i);
                    Channel season = new Channel();
                    season.id =objChannel.getInt("id");
                    season.title = "Season " + String.valueOf(i+1);
                    seasonsList.add(season);
                }
                return true;
            } catch (Exception e) {

            }
            return false;
        }

        /**
         * The adapter is set whatever the result, so a failed request shows an empty or partial
         * season spinner rather than the previous series' seasons.
         */
        protected void onPostExecute(Boolean result) {
            ArrayAdapter<Channel> adapter = new ArrayAdapter<>(SeriesPlayerActivity.this, R.layout.item_spinner_season, R.id.txt, seasonsList);
            spinnerSeason.setAdapter(adapter);
        }
    }

    /**
     * Loads the series of catItems[selCatmvIdxMv] using the same "categories" action as
     * SeriesCatTask, with that category's id as pid. Nothing is requested when catItems is still
     * empty, and the task then returns false.
     */
    private class SerieslistTask extends AsyncTask<String, String, Boolean> {

        JSONArray objarray;
        int selct;
        // Read in the background; the shown lists take it in onPostExecute, on the UI thread.
        List<Channel> series = new ArrayList<>();

        protected Boolean doInBackground(String... args) {
            String Ret = "";
            if (catItems.size() > 0) {
                String Url = SERVER_URL + "/android/serie?action=categories&pid=" + catItems.get(selCatmvIdxMv).id + "&hash=" + Global.hash;

                selct = selCatmvIdxMv;

                Ret = JsonUtils.getJsonString(Url);
                try {
                    objarray = new JSONArray(Ret);

                    for (int i = 0; i < objarray.length(); i++) {
                        JSONObject objChannel = objarray.getJSONObject(i);
                        Channel serie = new Channel();
                        serie.id = objChannel.getInt("id");
                        serie.title = objChannel.getString("nm");
                        series.add(serie);
                    }
                    return true;
                } catch (Exception e) {

                }
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {


            // Both lists are replaced only here on the UI thread, so the adapter never sees a list
            // changed from the background thread.
            if (result) {
                try {
                    chnitemsfull.clear();
                    chnItems.clear();
                    chnItems.addAll(series);
                    chnitemsfull.addAll(chnItems);

                    LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(listChn.getContext(),
                            getResources().getIdentifier("layout_animation_from_right", "anim", getPackageName()));
                    listChn.setLayoutAnimation(animation);
                    listChn.scheduleLayoutAnimation();
                    chnAdapter.notifyDataSetChanged();

                    // When the category panel is visible, focus goes back to the categories.
                    // Otherwise the series list gets focus half a second later and hides the
                    // progress bar then.
                    if (Linearcatlist.getVisibility() == View.VISIBLE) {
                        if (Global.showcatlist) {
                            FirstStart = false;
                            listCat.requestFocus();
                        }
                        pbLoading.setVisibility((View.GONE));
                    } else {
                        final Handler handler_chn = new Handler();
                        handler_chn.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listChn.requestFocus();
                                pbLoading.setVisibility((View.GONE));

                            }
                        }, 500); // value in milliseconds
                    }
                    pbLoading.setVisibility((View.GONE));

                    ds_vod_genre.setText("");
                    ds_vod_actors.setText("");
                    ds_vod_year.setText("");
                    ds_vod_director.setText("");
                    ds_vod_name.setText("");
                    ds_vod_desc.setText("");
                    ds_vod_rate.setText("");

                    Glide.with(ds_vod_imge).load( "").into(ds_vod_imge);

                    // Selects the first loaded series (selChnIdxMv is 0), which fills the panel
                    // and loads its seasons. With an empty reply, chnItems.get throws and the
                    // catch absorbs it, leaving the panel blank.
                    OnRecyclerClick(selChnIdxMv);
                    selChnIdxMv = 0;

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Requests the top-level categories (pid=0) and rebuilds catItems from the "id" and "nm" of
     * each object. catItems is cleared before parsing, so a failure part-way leaves the categories
     * read so far.
     */
    class SeriesCatTask extends AsyncTask<String, String, Boolean> {
        JSONArray objarray;


        protected Boolean doInBackground(String... args) {
            String Ret = "";
            boolean res = false;
            String Url = SERVER_URL + "/android/serie?action=categories&pid=0&hash=" + Global.hash;


            Ret = JsonUtils.getJsonString(Url);

            try {
                objarray = new JSONArray(Ret);

                catItems.clear();
                Category seriescat = new Category();

                for (int i = 0; i < objarray.length(); i++) {
                    JSONObject objChannel = objarray.getJSONObject(i);
                    seriescat = new Category();
                    seriescat.id = objChannel.getInt("id");
                    seriescat.title = objChannel.getString("nm");
                    catItems.add(seriescat);
                }
                res = true;

            } catch (Exception e) {
                e.printStackTrace();
                res = false;
            }


            return res;
        }

        /**
         * Redraws the category list and focuses it only when parsing succeeded.
         */
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    catAdapter.notifyDataSetChanged();
                    listCat.requestFocus();


                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Requests every episode of Global.serie_id and keeps those whose "sz" equals Seasonid as read
     * at fetch time. The "ep" number goes into infoTime, and the title is "onm" unless that is
     * empty, in which case it is "nm".
     */
    private class EpisodesCatTask extends AsyncTask<String, String, Boolean> {
        JSONArray objarray;


        protected Boolean doInBackground(String... args) {
            String Ret = "";
            boolean res = false;
            String Url = SERVER_URL + "/android/serie?action=infoEpisode&pid=" + Global.serie_id + "&hash=" + Global.hash;


            Ret = JsonUtils.getJsonString(Url);

            try {
                objarray = new JSONArray(Ret);

                episodesList.clear();
                Category episode = new Category();

                for (int i = 0; i < objarray.length(); i++) {
                    JSONObject objeps = objarray.getJSONObject(i);
                    if (Seasonid==objeps.getInt("sz"))
                    {
                        episode = new Category();
                        episode.id =objeps.getInt("id");
                        episode.infoTime =objeps.getInt("ep");
                        if(objeps.getString("onm").isEmpty())
                        {
                            episode.title = objeps.getString("nm");
                        }
                        else
                        {
                            episode.title = objeps.getString("onm");

                        }

                        episodesList.add(episode);
                    }

                }


                res = true;

            } catch (Exception e) {

                res = false;
            }


            return res;
        }

        /**
         * The adapter is set even after a failure, so the spinner shows whatever episodesList
         * holds, possibly nothing.
         */
        protected void onPostExecute(Boolean result) {
            ArrayAdapter<Category> adapter = new ArrayAdapter<>(SeriesPlayerActivity.this, R.layout.item_spinner_season, R.id.txt, episodesList);
            spinnerEpisodes.setAdapter(adapter);
        }
    }
}
