package com.Solvinor.Pro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.Solvinor.model.Global;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CatalogueServer;

/** What the tests and the start share: the server stand-in, the device's network, the clock, the app's state. */
class Harness {
    static final long NOW = System.currentTimeMillis() / 1000;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in on a catalogue and points the app at it before any screen is built. */
    static CatalogueServer serve(File catalogue) throws IOException {
        CatalogueServer server = new CatalogueServer(catalogue);
        Global.SERVER_URL = server.wrappedAddress();
        return server;
    }

    static CatalogueServer serve(String catalogueJson) throws IOException {
        File file = File.createTempFile("catalogue", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), catalogueJson.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return serve(file);
    }

    /** A connected network that has internet and is validated, as a TV box has. */
    static void validatedNetwork(boolean validated) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** What a successful login leaves; the login itself stays closed. */
    static void loggedIn() {
        Global.spGlobal = context().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        Global.edGlobal = Global.spGlobal.edit();
        Global.code = "1234567890";
        Global.hash = "h1";
        Global.mac = "00:1A:79:12:34:56";
        Global.msg = "";
    }

    /** Global is the process' shared state: each test starts from the values the app starts with. */
    static void resetGlobal() {
        Global.Start_Activity = false;
        Global.MODE_FAV = 0;
        Global.showcatlist = true;
        Global.playcat_p = 0;
        Global.liveList.clear();
        Global.spGlobal = null;
        Global.edGlobal = null;
        Global.code = null;
        Global.search = "";
    }

    /**
     * Runs the main looper, a frame at a time, until the condition holds: the app's tasks work on
     * real threads, and lists lay out their rows in frames.
     */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The texts that the screen shows. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
