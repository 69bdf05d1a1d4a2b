/*
 * Stand-in for LibVLC's LibVLC: the real library drives native Android decoders that no JVM can
 * load. It holds the options and the user agent and decodes nothing.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final List<String> options;
    private String userAgent;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void setUserAgent(String name, String http) {
        this.userAgent = http;
    }

    /** Nothing native is held here to free. */
    public void release() {
    }
}
