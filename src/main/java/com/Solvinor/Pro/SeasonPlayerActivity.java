/*
 * Plays one series episode full-screen with LibVLC. The stream link is built from a decoded server
 * address, the episode list and selected index held by SeriesPlayerActivity, and the shared hash
 * in Global. onStart creates the player and loads the episode, and onStop releases it; back does
 * the same release and then returns to SeriesPlayerActivity. One MediaPlayer event listener drives
 * the spinner, button icons, time labels and the 0–100 seek bar. The touch buttons, the seek bar
 * and the remote keys seek by turning a percentage of maxDuration into milliseconds, and
 * isChangingProgress tells position updates to leave the label alone during a seek.
 */
package com.Solvinor.Pro;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.Solvinor.model.Category;
import com.Solvinor.model.Global;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Swipes near the right edge change the music stream volume and swipes near the left edge change
 * window brightness, both through the inner GestureListener.
 */
public class SeasonPlayerActivity extends AppCompatActivity {

    private static final String TAG = "SeasonPlayerActivity";

    private LibVLC libvlc;
    private SurfaceHolder surfaceHolder;

    private static long back_pressed_time;

    /**
     * Delay in milliseconds before an errored episode is loaded again by the EncounteredError
     * branch.
     */
    private static long PERIOD = 2000;
    /**
     * Resume position in milliseconds. The Playing event seeks to it only when it is above zero
     * and the media is seekable, then resets it to 0, so it applies to a single start.
     */
    private long playTime = 0;
    /**
     * Last seek-bar percentage reached by a seek. onProgressChanged compares the new value with it
     * to choose which arrow icon to highlight.
     */
    private long currenttime = 0;

    private SimpleDateFormat dateFormat;
    private TextView textlog;
    /**
     * Aspect string passed to VLC on every visible PositionChanged tick. onKeyDown cycles it
     * through 16:9, 21:9 and 4:3.
     */
    private String ratio_aspect = "16:9";
    private View mVolumeBrightnessLayout;
    private ImageView mOperationBg, mOperationPercent;
    private GestureDetector mDetector;
    private AudioManager mAudioManager;
    /** 最大声音 */
    private int mMaxVolume;
    /** 当前声音 */
    private int mVolume = -1;
    /** 当前亮度 */
    private float mBrightness = -1f;
    private ImageView btnPlay, btnPrev, btnNext;
    private SurfaceView surfaceView;
    private ProgressBar pbLoading;
    private String themoviedb_id;
    private LinearLayout rlVideoControls;
    private TextView channel_name;
    private TextView txt_aspect_ratio;
    private TextView tvVideoCurrent;
    private TextView tvVideoDuration;
    private SeekBar  sbPlayerProgress;
    /**
     * True while a seek is in progress. PositionChanged then skips its label and bar updates so
     * they do not jump back to the old position before the seek lands.
     */
    private Boolean isChangingProgress = false;
    /**
     * Media length in whole seconds, set on Playing and reset to 0 on Opening. Every seek path
     * requires it to be above 0, so seeking is off until playback has started.
     */
    private long maxDuration = 0;
    private long showtime = 0;
    private int curntprogress;
    private MediaPlayer mediaPlayer = null;

    /**
     * Drops the first 10 characters of Global.SERVER_URL and Base64-decodes the rest, then drops
     * the first 10 characters of that result and decodes again. A shorter input or invalid Base64
     * throws while the field initialises, which stops the activity from being constructed.
     */
    String SERVER_URL = new String (Base64.decode (new String (Base64.decode (Global.SERVER_URL.substring (10), Base64.DEFAULT)).substring(10), Base64.DEFAULT));

    /**
     * Must run after onCreate, because it reads surfaceView, which is bound at the end of
     * onCreate. Any exception is only printed, so a failure here leaves mediaPlayer or libvlc
     * unset for later calls.
     */
    private void createPlayer() {
        try {
            ArrayList<String> options = new ArrayList<>();
            // These options select OpenSL ES audio output, keep pitch with audio time-stretch, and
            // turn on verbose logging.
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("-vvv");
            libvlc = new LibVLC(this, options);
            String sText = getResources().getString(R.string.app_name);
            // The same string, built as app name, "/3.5.5", device model and Android release, is
            // passed as both the player name and the HTTP user agent.
            libvlc.setUserAgent(sText + "/3.5.5 ( " + Build.MODEL + " / Android " + android.os.Build.VERSION.RELEASE + " )",
                                sText + "/3.5.5 ( " + Build.MODEL + " / Android " + android.os.Build.VERSION.RELEASE + " )");
            surfaceHolder = surfaceView.getHolder();
            mediaPlayer = new MediaPlayer(libvlc);
            // Sets a 32-bit RGBX surface format, and keeps the screen on for as long as this
            // surface is shown.
            surfaceHolder.setFormat(PixelFormat.RGBX_8888);
            surfaceHolder.setKeepScreenOn(true);

            mediaPlayer.setEventListener(new MediaPlayer.EventListener() {

                public void onEvent(MediaPlayer.Event event) {
                    switch (event.type) {
                        // A new media is starting, so the labels and bar are zeroed. maxDuration
                        // becomes 0, which disables every seek path until Playing supplies the
                        // real length.
                        case MediaPlayer.Event.Opening:
                            pbLoading.setVisibility(View.VISIBLE);
                            tvVideoCurrent.setText("00:00");
                            tvVideoDuration.setText("00:00");
                            sbPlayerProgress.setProgress(0);
                            isChangingProgress = false;
                            maxDuration = 0;

                            btnPlay.setImageResource(R.drawable.pause_bl);
                            btnPrev.setImageResource(R.drawable.player_previous);
                            btnNext.setImageResource(R.drawable.player_next);
                            break;
                        // The spinner is hidden as soon as buffering is reported, even though
                        // Opening showed it.
                        case MediaPlayer.Event.Buffering:
                            pbLoading.setVisibility(View.GONE);
                            break;
                        // A pending resume position is applied first; the duration label is then
                        // filled from getLength in milliseconds divided into seconds.
                        case MediaPlayer.Event.Playing:
                            if (playTime > 0) {
                                if (mediaPlayer.isSeekable()) {
                                    setPlayerTime (playTime);
                                }
                            }

                            pbLoading.setVisibility(View.GONE);
                            btnPlay.setImageResource(R.drawable.pause_bl);
                            btnPrev.setImageResource(R.drawable.player_previous);
                            btnNext.setImageResource(R.drawable.player_next);
                            sbPlayerProgress.setEnabled(true);
                            maxDuration = mediaPlayer.getLength() / 1000;
                            // Lengths of an hour or more get an hours field. For example,
                            // 5,025,000 ms gives 5025 s: 5025/3600 = 1, (5025%3600)/60 = 23 and
                            // 5025%60 = 45, so "1:23:45". A length of 754 s gives "12:34".
                            if (maxDuration >= 3600) {
                                tvVideoDuration.setText(String.format("%d:%02d:%02d", maxDuration / 3600, (maxDuration % 3600) / 60, (maxDuration % 60)));
                            } else {
                                tvVideoDuration.setText(String.format("%02d:%02d", maxDuration / 60, (maxDuration % 60)));
                            }
                            playTime = 0;
                            break;
                        // On pause the controls stay shown and the position is saved in showtime.
                        // getPlayerTime returns 0 once the player is no longer playing.
                        case MediaPlayer.Event.Paused:
                            btnPlay.setImageResource(R.drawable.play_bl);
                            btnPrev.setImageResource(R.drawable.player_previous);
                            btnNext.setImageResource(R.drawable.player_next);
                            rlVideoControls.setVisibility(View.VISIBLE);
                            showtime = getPlayerTime();
                            break;
                        case MediaPlayer.Event.Stopped:
                            pbLoading.setVisibility(View.GONE);
                            break;
                        // At the end of the episode the activity leaves through onBackPressed,
                        // which releases the player and opens the episode list.
                        case MediaPlayer.Event.EndReached:
                            btnPlay.setImageResource(R.drawable.play_bl);
                            btnPrev.setImageResource(R.drawable.player_previous);
                            btnNext.setImageResource(R.drawable.player_next);
                            onBackPressed ();
                            break;
                        case MediaPlayer.Event.EncounteredError:
                            pbLoading.setVisibility(View.VISIBLE);
                            // On error, the same episode is reloaded after PERIOD and the title
                            // and counters are reset. The spinner stays visible until a Buffering
                            // or Playing event hides it.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setupPlayer(true);
                                }
                            }, PERIOD);
                            break;

                        // Labels and bar are refreshed only while the controls are visible. The
                        // aspect ratio is also re-applied on each such tick.
                        case MediaPlayer.Event.PositionChanged:
                            if (rlVideoControls.getVisibility() == View.VISIBLE) {
                                mediaPlayer.setAspectRatio(ratio_aspect);
                                if (mediaPlayer != null && mediaPlayer.isPlaying() && !isChangingProgress) {
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    }, 5000);

                                    if (!isChangingProgress) {
                                        long currentPosition = mediaPlayer.getTime() / 1000;
                                        if (currentPosition >= 3600) {
                                            tvVideoCurrent.setText(String.format("%d:%02d:%02d", currentPosition / 3600, (currentPosition % 3600) / 60, (currentPosition % 60)));
                                        } else {
                                            tvVideoCurrent.setText(String.format("%02d:%02d", currentPosition / 60, (currentPosition % 60)));
                                        }

                                        // The percentage uses integer division. For example, 900 s
                                        // of a 3600 s episode gives 100*900/3600 = 25. The
                                        // maxDuration check avoids dividing by zero before
                                        // Playing.
                                        if (maxDuration > 0) {
                                            sbPlayerProgress.setProgress((int) (100 * currentPosition / maxDuration));
                                        }
                                    }

                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

            // The VLC output is tied to the surface view. When surfaces are created, the window
            // size is taken from the decor view so the video fits the full window.
            final IVLCVout vout = mediaPlayer.getVLCVout();

            vout.setVideoView(surfaceView);
            vout.addCallback(new IVLCVout.Callback() {
                @Override
                public void onSurfacesCreated(IVLCVout vlcVout) {
                    vout.setWindowSize(getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());
                }

                @Override
                public void onSurfacesDestroyed(IVLCVout vlcVout) {

                }
            });

            // Attaching comes last, after the view and callback are registered, so the callback
            // sees the surface creation.
            vout.attachViews();

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Order matters: the player is paused, its views are detached, and then the player is released
     * before the LibVLC instance it was built from. Errors are printed and swallowed.
     */
    private void destroyPlayer() {
        try {
            if (mediaPlayer != null) {
                stopPlayer();
                mediaPlayer.getVLCVout().detachViews();
                mediaPlayer.release();
                libvlc.release();
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The Media is built from the parsed URL and handed to the player. The local reference is
     * released at once, because the player now holds the media. The controls are hidden 7 s after
     * play is requested.
     */
    private void startPlayer(String url) {
        try {
            Media m = new Media(libvlc, Uri.parse(url));
            mediaPlayer.setMedia(m);
            m.release();

            mediaPlayer.play();

            final Handler handlerVed = new Handler();
            handlerVed.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rlVideoControls.setVisibility(View.GONE);
                }
            }, 7000);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Only pauses; it does not call stop. So after a stop the player state is whatever pause
     * leaves, which is what the later state checks see.
     */
    private void stopPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the position in milliseconds while playing, and 0 in any other state, including
     * paused.
     */
    private long getPlayerTime() {
        long currpos = 0;
        if (mediaPlayer.isPlaying()) {
            currpos = mediaPlayer.getTime();
        }
        return currpos;
    }

    /**
     * Takes milliseconds; every caller converts its seconds value by multiplying by 1000 before
     * calling.
     */
    private void setPlayerTime(long value) {
        mediaPlayer.setTime(value);
    }

    private void pausePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    private void resumePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.play();
        }
    }

    /**
     * Picks Global.movieList, serieAr or serieFr by mode. It returns null for an unknown mode or
     * when pos is past the end. A negative pos passes the size check, and get then throws.
     */
    private Category getCat (int type, int pos) {
        Category cat = null;

        if (type == Global.MODE_MOVIE) {
            if (Global.movieList.size() > pos)
                cat = Global.movieList.get(pos);
        } else if (type == Global.MODE_SERIEAR) {
            if (Global.serieAr.size() > pos)
                cat = Global.serieAr.get(pos);
        } else if (type == Global.MODE_SERIEFR) {
            if (Global.serieFr.size() > pos)
                cat = Global.serieFr.get(pos);
        }

        return cat;
    }

    /**
     * Loads the selected episode's link. When gotoBegin is true, it also resets the title, the
     * aspect label and the time display. Precondition: EpisodeSelected must be a valid index into
     * episodesList, otherwise get throws.
     */
    private void setupPlayer(Boolean gotoBegin) {
        // The current playback is paused before the new link is loaded, so the old media is not
        // left playing while the new one opens.
        stopPlayer ();

        if (gotoBegin) {
            channel_name.setText(SeriesPlayerActivity.episodesList.get(SeriesPlayerActivity.EpisodeSelected).title);
            txt_aspect_ratio.setText("Full Screen 16:9");
            sbPlayerProgress.setProgress(0);
            tvVideoCurrent.setText("00:00");
            tvVideoDuration.setText("00:00");
        }

        // The link is the decoded server address plus the selected episode id and Global.hash as
        // query parameters. The id and hash are concatenated without URL encoding.
        String url = SERVER_URL + "/android/serie?action=link&id=" + SeriesPlayerActivity.episodesList.get(SeriesPlayerActivity.EpisodeSelected).id + "&hash=" + Global.hash;

        startPlayer (url);
    }
    /**
     * Adds change to the volume and clamps it to 0..mMaxVolume before setting the music stream. It
     * then sizes the percent bar in proportion: for example, volume 10 of 15 on a 300 px full bar
     * gives 300*10/15 = 200 px.
     */
    private void onVolumeSlide(int change) {
        if (change != 0) {
            mVolume += change;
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
    }

    /**
     * Each step is 1% of brightness, clamped to 0.01..1 so the screen never goes fully dark. The
     * value starts at 0.5 from onCreate, not from the window's current brightness. For example,
     * 0.5 plus 3 steps gives 0.53, which is applied to the window and shown as a 159 px bar out of
     * 300.
     */
    private void onBrightnessSlide(int change) {
        if (change != 0) {
            mBrightness += (change * 0.01f);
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

    /**
     * Every touch goes to the gesture detector. Only the finger lift hides the volume and
     * brightness overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 隐藏
            mVolumeBrightnessLayout.setVisibility(View.INVISIBLE);
        }
        return mDetector.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Views are bound here, but the player is only built in onStart. The player-driven
        // listeners below therefore assume onStart has already run.
        setContentView(R.layout.season_player);

        textlog = findViewById (R.id.textlog);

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
        mBrightness = 0.5F;

        txt_aspect_ratio = findViewById (R.id.txt_aspect_ratio);
        channel_name = findViewById (R.id.channel_name);
        rlVideoControls = findViewById (R.id.rlPlayerContorls);
        tvVideoCurrent = findViewById (R.id.tvVideoCurrent);
        tvVideoDuration = findViewById (R.id.tvVideoDuration);
        sbPlayerProgress = findViewById (R.id.sbPlayerProgress);
        btnPlay = findViewById (R.id.btnPlay);
        btnPrev = findViewById (R.id.btnPrev);
        btnNext = findViewById (R.id.btnNext);
        pbLoading = findViewById (R.id.pbLoading);

        // The controls start hidden. Touches on them reset showtime and are consumed, so they do
        // not reach the gesture detector behind them.
        rlVideoControls.setVisibility(View.GONE);
        rlVideoControls.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showtime = 0;
                return true;
            }

        });

        // Acts on finger-down only. Playing media is paused. Otherwise, player state 4 resumes,
        // and any other state reloads the link without resetting the title or labels.
        btnPlay.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        if (mediaPlayer.isPlaying()) {
                            pausePlayer();
                        } else {
                            if (mediaPlayer.getPlayerState() == 4) {
                                resumePlayer();
                            } else {
                                setupPlayer(false);
                            }
                        }

                        break;
                }

                return true;
            }
        });

        // Steps back one percent, with a floor of 0, and only while playing, seekable and of known
        // length. For example, with maxDuration 3600 and the bar at 25, it moves to 24:
        // 3600*24/100 = 864 s, shown as "14:24", and the player seeks to 864000 ms.
        btnPrev.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        if (mediaPlayer.isPlaying() && mediaPlayer.isSeekable() && maxDuration > 0) {
                            isChangingProgress = true;
                            rlVideoControls.setVisibility(View.VISIBLE);
                            showtime = getPlayerTime() - 1000;
                            int curProgress = Math.max(0, sbPlayerProgress.getProgress() - 1);
                            sbPlayerProgress.setProgress(curProgress);
                            pbLoading.setVisibility(View.VISIBLE);
                            btnPrev.setImageResource(R.drawable.player_previous_fc);
                            btnNext.setImageResource(R.drawable.player_next);

                            long destinationPosition = maxDuration * curProgress / 100;


                            if (destinationPosition >= 3600) {
                                tvVideoCurrent.setText(String.format("%d:%02d:%02d", destinationPosition / 3600, (destinationPosition % 3600) / 60, (destinationPosition % 60)));
                            } else {
                                tvVideoCurrent.setText(String.format("%02d:%02d", destinationPosition / 60, (destinationPosition % 60)));
                            }

                            destinationPosition *= 1000;
                            setPlayerTime (destinationPosition);

                            currenttime = curProgress;

                            // After 3 s, position updates are allowed again and the arrow icon is
                            // restored. After 5 s, the controls are hidden.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isChangingProgress = false;
                                    btnPrev.setImageResource(R.drawable.player_previous);
                                }
                            }, 3000);


                            final Handler handlerVed = new Handler();
                            handlerVed.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rlVideoControls.setVisibility(View.GONE);
                                }
                            }, 5000);
                        }
                        break;
                }

                return true;
            }
        });

        // Steps forward one percent under the same conditions as btnPrev. For example, at 25 of a
        // 3600 s episode it moves to 26, which is 936 s, shown as "15:36" and sought as 936000 ms.
        btnNext.setOnTouchListener(new View.OnTouchListener() {

            int curProgress;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        if (mediaPlayer.isPlaying() && mediaPlayer.isSeekable() && maxDuration > 0) {
                            isChangingProgress = true;
                            rlVideoControls.setVisibility(View.VISIBLE);
                            showtime = getPlayerTime() + 1000;
                             curProgress = sbPlayerProgress.getProgress() + 1;
                            sbPlayerProgress.setProgress(curProgress);
                            pbLoading.setVisibility(View.VISIBLE);
                            btnPrev.setImageResource(R.drawable.player_previous);
                            btnNext.setImageResource(R.drawable.player_next_fc);

                            long destinationPosition = maxDuration * curProgress / 100;


                            if (destinationPosition >= 3600) {
                                tvVideoCurrent.setText(String.format("%d:%02d:%02d", destinationPosition / 3600, (destinationPosition % 3600) / 60, (destinationPosition % 60)));
                            } else {
                                tvVideoCurrent.setText(String.format("%02d:%02d", destinationPosition / 60, (destinationPosition % 60)));
                            }

                            destinationPosition *= 1000;
                            setPlayerTime (destinationPosition);

                            currenttime = curProgress;

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    isChangingProgress = false;
                                    btnNext.setImageResource(R.drawable.player_next);
                                }
                            }, 3000);


                            final Handler handlerVed = new Handler();
                            handlerVed.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rlVideoControls.setVisibility(View.GONE);
                                }
                            }, 5000);
                        }
                        break;
                }

                return true;
            }
        });

        // User moves below 100 seek as the bar moves, not only on release. For example, dragging
        // to 50 on a 1200 s episode shows "10:00" and seeks to 600000 ms. The arrow highlighted
        // depends on whether the new value is below or above currenttime.
        sbPlayerProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser && i < 100) {

                    if (i < currenttime) {
                        btnPrev.setImageResource(R.drawable.player_previous_fc);
                        btnNext.setImageResource(R.drawable.player_next);
                    }
                    if (i > currenttime) {
                        btnPrev.setImageResource(R.drawable.player_previous);
                        btnNext.setImageResource(R.drawable.player_next_fc);
                    }

                    long destinationPosition = maxDuration * i / 100;
                    if (destinationPosition >= 3600) {
                        tvVideoCurrent.setText(String.format("%d:%02d:%02d", destinationPosition / 3600, (destinationPosition % 3600) / 60, (destinationPosition % 60)));
                    } else {
                        tvVideoCurrent.setText(String.format("%02d:%02d", destinationPosition / 60, (destinationPosition % 60)));
                    }

                    pbLoading.setVisibility(View.VISIBLE);
                    destinationPosition *= 1000;
                    setPlayerTime(destinationPosition);

                    currenttime = i;



                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isChangingProgress = false;
                            btnPrev.setImageResource(R.drawable.player_previous);
                            btnNext.setImageResource(R.drawable.player_next);
                        }
                    }, 2000);
                }
            }

            // While the thumb is held, position ticks stop overwriting the label being dragged.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isChangingProgress = true;
            }

            // On release, the player seeks once more to the final bar value, here converted to
            // seconds as an int and then to milliseconds.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isChangingProgress = false;
                int curProgress = seekBar.getProgress ();
                int destinationPosition = (int) (maxDuration * curProgress / 100);
                seekBar.setProgress(curProgress);

                setPlayerTime(destinationPosition * 1000);
            }
        });


        // Bound last, before onStart's createPlayer reads it.
        surfaceView = findViewById(R.id.sfVideoPlayer);

        pbLoading.setVisibility(View.GONE);

        rlVideoControls.setVisibility(View.GONE);
    }

    /**
     * Runs each time the activity becomes visible. It builds a fresh player and loads the episode
     * from the start with labels reset, because onStop released the previous player.
     */
    protected void onStart() {
        super.onStart();

        createPlayer();
        setupPlayer (true);
    }

    /**
     * The player is paused and then fully released whenever the activity is hidden.
     */
    protected void onStop() {
        super.onStop();

        stopPlayer();
        destroyPlayer();

    }

    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Splits the screen by where a gesture starts: taps in the left two thirds show the controls,
     * and vertical scrolls in the outer quarters change volume or brightness.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onSingleTapUp(MotionEvent e) {

            float x = e.getX();

            DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();

            // A tap left of two thirds of the screen width shows the controls for 5 s. Returning
            // false leaves the tap unconsumed.
            if (x < dm.widthPixels * 2 / 3) {
                rlVideoControls.setVisibility(View.VISIBLE);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rlVideoControls.setVisibility(View.GONE);
                    }
                }, 5000);
            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            float mOldX = e1.getX();
            DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
            int windowWidth = dm.widthPixels;
            int windowHeight = dm.heightPixels;

            // Scrolls that start in the right quarter adjust volume. Half the screen height is
            // split into one step per volume level; for example, a height of 1080 with 15 levels
            // gives 36 px per step. The change is the difference between two step counts, so small
            // movements inside one step change nothing.
            if (mOldX > windowWidth * 3.0 / 4.0) {// 右侧滑动
                int moreStep = windowHeight / 2 / mMaxVolume;
                float distance = e2.getY() - e1.getY();
                int oriStep = (int) ((distance - (distanceY - distanceX)) / moreStep);
                int newStep = (int) (distance / moreStep);

                if (oriStep != newStep) {
                    SeasonPlayerActivity.this.onVolumeSlide(newStep - oriStep);
                }

                return true;
            } else if (mOldX < windowWidth / 4.0) {// 左侧滑动

                float distance = e2.getY() - e1.getY();
                int oriStep = (int) (((distance - (distanceY - distanceX)) * 200f) / windowHeight);
                int newStep = (int) ((distance * 200f) / windowHeight);

                if (oriStep != newStep) {
                    SeasonPlayerActivity.this.onBrightnessSlide(newStep - oriStep);
                }

                return true;
            }
            // Scrolls in the middle half are left to the default listener.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    @Override
    public void onBackPressed() {

        // Stops the player, opens the episode list activity and closes this one.
        stopPlayer ();
        destroyPlayer();

        // The flag in Global is cleared before returning to the episode list, and finish removes
        // this player from the back stack.
        Global.showcatlist = false;
        Intent intent = new Intent(this, SeriesPlayerActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Every key handled here returns true. Any other key returns false without reaching the
     * superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {

                onBackPressed ();

                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // Cycles the aspect ratio through 16:9, 21:9, 4:3 and back to 16:9, with a
                // matching label. Any other value stays unchanged.
                switch (ratio_aspect) {
                    case "21:9":
                        ratio_aspect = "4:3";
                        txt_aspect_ratio.setText ("Standard 4:3");
                        break;
                    case "16:9":
                        ratio_aspect = "21:9";
                        txt_aspect_ratio.setText("CinemaScope 21:9");
                        break;
                    case "4:3":
                        ratio_aspect = "16:9";
                        txt_aspect_ratio.setText("Full Screen 16:9");
                        break;
                    default:
                        break;
                }
                mediaPlayer.setAspectRatio(ratio_aspect);

                return true;
            // These keys are consumed so they have no effect in this player.
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return true;
            // Same one-percent backward step as btnPrev, applied on key-down only. Key repeats
            // each step one more percent.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mediaPlayer.isPlaying() && mediaPlayer.isSeekable() && maxDuration > 0) {
                        isChangingProgress = true;
                        rlVideoControls.setVisibility(View.VISIBLE);
                        showtime = getPlayerTime() - 1000;
                        int curProgress = Math.max(0, sbPlayerProgress.getProgress() - 1);
                        sbPlayerProgress.setProgress(curProgress);
                        pbLoading.setVisibility(View.VISIBLE);
                        btnPrev.setImageResource(R.drawable.player_previous_fc);
                        btnNext.setImageResource(R.drawable.player_next);

                        long destinationPosition = maxDuration * curProgress / 100;

                        if (destinationPosition >= 3600) {
                            tvVideoCurrent.setText(String.format("%d:%02d:%02d", destinationPosition / 3600, (destinationPosition % 3600) / 60, (destinationPosition % 60)));
                        } else {
                            tvVideoCurrent.setText(String.format("%02d:%02d", destinationPosition / 60, (destinationPosition % 60)));
                        }

                        destinationPosition *= 1000;
                        setPlayerTime (destinationPosition);

                        currenttime = curProgress;

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                isChangingProgress = false;
                                btnPrev.setImageResource(R.drawable.player_previous);
                            }
                        }, 3000);

                        final Handler handlerVed = new Handler();
                        handlerVed.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rlVideoControls.setVisibility(View.GONE);
                            }
                        }, 5000);
                    }
                }
                return true;
            // Same one-percent forward step as btnNext, applied on key-down only.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mediaPlayer.isPlaying() && mediaPlayer.isSeekable() && maxDuration > 0) {
                        isChangingProgress = true;
                        rlVideoControls.setVisibility(View.VISIBLE);
                        showtime = getPlayerTime() + 1000;
                        int curProgress = sbPlayerProgress.getProgress() + 1;
                        sbPlayerProgress.setProgress(curProgress);
                        pbLoading.setVisibility(View.VISIBLE);
                        btnPrev.setImageResource(R.drawable.player_previous);
                        btnNext.setImageResource(R.drawable.player_next_fc);

                        long destinationPosition = maxDuration * curProgress / 100;


                        if (destinationPosition >= 3600) {
                            tvVideoCurrent.setText(String.format("%d:%02d:%02d", destinationPosition / 3600, (destinationPosition % 3600) / 60, (destinationPosition % 60)));
                        } else {
                            tvVideoCurrent.setText(String.format("%02d:%02d", destinationPosition / 60, (destinationPosition % 60)));
                        }

                        destinationPosition *= 1000;
                        setPlayerTime (destinationPosition);

                        currenttime = curProgress;

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isChangingProgress = false;
                                btnNext.setImageResource(R.drawable.player_next);
                            }
                        }, 3000);


                        final Handler handlerVed = new Handler();
                        handlerVed.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rlVideoControls.setVisibility(View.GONE);
                            }
                        }, 5000);
                    }
                }
                return true;
            // Pausing shows the controls and moves focus to the play button. Resuming, or
            // reloading when the state is not 4, hides the controls after 3 s.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mediaPlayer.isPlaying()) {
                    pausePlayer();
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = getPlayerTime();
                    btnPlay.requestFocus();
                } else {
                    if (mediaPlayer.getPlayerState() == 4) {
                        resumePlayer();
                    } else {
                        setupPlayer(false);
                    }
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rlVideoControls.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (mediaPlayer.isPlaying()) {
                    pausePlayer();
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = getPlayerTime();
                    btnPlay.requestFocus();
                } else {
                    if (mediaPlayer.getPlayerState() == 4) {
                        resumePlayer();
                    } else {
                        setupPlayer(false);
                    }
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rlVideoControls.setVisibility(View.GONE);
                        }
                    }, 3000);
                }

                // Play/pause always shows the controls afterwards, even after a resume; the 3 s
                // timer posted above then hides them.
                rlVideoControls.setVisibility(View.VISIBLE);
                showtime = getPlayerTime();

                return true;
            // Stop only pauses, through stopPlayer, and only while media is playing.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (mediaPlayer.isPlaying()) {
                    stopPlayer();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!mediaPlayer.isPlaying()) {
                    if (mediaPlayer.getPlayerState() == 4) {
                        resumePlayer();
                    } else {
                        setupPlayer(false);
                    }
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rlVideoControls.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
                return true;
            // Pauses only when the player state is 3, and then shows the controls.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (mediaPlayer.getPlayerState() == 3) {
                    pausePlayer();
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = getPlayerTime();
                }
                return true;
        }

        return consumed;
    }

    /**
     * Key-down goes to onKeyDown. Releasing a seek key seeks again to the bar's current
     * percentage, clears isChangingProgress and shows the controls. The result is always false.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return onKeyDown (keyCode, event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {

                if (maxDuration > 0) {
                    isChangingProgress = false;
                    int curProgress = sbPlayerProgress.getProgress ();
                    int destinationPosition = (int) (maxDuration * curProgress / 100);
                    setPlayerTime(destinationPosition * 1000);
                    rlVideoControls.setVisibility(View.VISIBLE);
                    showtime = 0;
                }

            }
        }

        return false;
    }




    /**
     * The immersive full-screen flags are set again each time the window regains focus, for
     * example after a dialog closes. This hides the status and navigation bars again.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            int uiFlags =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        }
    }

}
