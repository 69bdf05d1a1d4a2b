/*
 * Stand-in for LibVLC's video output interface: the views it is given are kept, nothing is drawn.
 */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void addCallback(Callback callback);

    void attachViews();

    void detachViews();

    void setWindowSize(int width, int height);
}
