/*
 * Stand-in for LibVLC's Media: keeps the address it is to play.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** The player keeps its own reference; nothing native is held here to free. */
    public void release() {
    }

    /** The current video track's size and codec, as the player reports them. */
    public static class VideoTrack {
        public int height;
        public int width;
        public String codec;
    }
}
