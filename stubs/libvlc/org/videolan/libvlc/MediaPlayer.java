/*
 * Stand-in for LibVLC's MediaPlayer: no stream is opened or decoded. It keeps the media and the
 * state (3 playing, 4 paused), reports Opening and Playing on play and Paused on pause to its
 * listener on the main thread, and keeps time, length, seekability and aspect ratio. A test may set
 * what a real device would report: setLength, setSeekable, and report(EndReached / EncounteredError
 * / PositionChanged ...). As with the native player, a released one can no longer load or play.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    private static final int STATE_NOTHING = 0, STATE_STOPPED = 5, STATE_ENDED = 6, STATE_ERROR = 7;

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int PositionChanged = 0x10c;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private int state = STATE_NOTHING;
    private long time, length;
    private boolean seekable;
    private String aspectRatio;
    private boolean released;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        checkNotReleased();
        this.media = media;
        time = 0;
        state = STATE_NOTHING;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        checkNotReleased();
        if (media == null) {
            return;
        }
        if (state != STATE_PAUSED) {
            report(Event.Opening);
        }
        state = STATE_PLAYING;
        report(Event.Playing);
    }

    public void pause() {
        if (state == STATE_PLAYING) {
            state = STATE_PAUSED;
            report(Event.Paused);
        }
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public int getPlayerState() {
        return state;
    }

    public boolean isSeekable() {
        return seekable;
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setAspectRatio(String aspect) {
        this.aspectRatio = aspect;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    /** No track is decoded here, so there is none to report. */
    public int getVideoTrack() {
        return -1;
    }

    public int getAudioTrack() {
        return -1;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public void release() {
        listener = null;
        state = STATE_NOTHING;
        released = true;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("the player is released");
        }
    }

    /** Sends an event to the listener on the main thread, as the native player does. */
    public void report(final int type) {
        if (type == Event.EndReached) {
            state = STATE_ENDED;
        } else if (type == Event.EncounteredError) {
            state = STATE_ERROR;
        } else if (type == Event.Stopped) {
            state = STATE_STOPPED;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(new Event(type));
                }
            }
        });
    }

    private class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView view;

        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        public void attachViews() {
            for (Callback callback : callbacks) {
                callback.onSurfacesCreated(this);
            }
        }

        public void detachViews() {
            for (Callback callback : callbacks) {
                callback.onSurfacesDestroyed(this);
            }
            view = null;
        }

        public void setWindowSize(int width, int height) {
        }
    }
}
