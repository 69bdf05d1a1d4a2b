/*
 * Robolectric tests of the home screen and of three list adapters. Each test resets Global and
 * serves an empty catalogue, so requests such as logo loads reach a server and show up in
 * server.requests. The home tests click the screen's buttons and settings, then read the started
 * intent or the "user_info" file. The adapter test builds rows on the home activity's context,
 * checks the bound texts and taps a season row.
 */
package com.Solvinor.Pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Solvinor.adapter.EpisodeAdapter;
import com.Solvinor.adapter.SeasonAdapter;
import com.Solvinor.adapter.VodAdapter;
import com.Solvinor.model.Category;
import com.Solvinor.model.Channel;
import com.Solvinor.model.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        Harness.resetGlobal();
        server = Harness.serve("{}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void liveTvLogsInAgainForThePlayerAndSeriesOpensTheSeriesScreen() {
        // setup() takes the activity through create, start and resume, so onCreate has attached
        // every listener before the click.
        SettingActivity home = Robolectric.buildActivity(SettingActivity.class).setup().get();
        home.findViewById(R.id.bt_live).performClick();
        assertTrue(Global.Start_Activity);
        // getNextStartedActivity removes the intent it returns from the shadow's queue.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The Live TV click finished the first screen, so the Series button is tried on a new
        // instance.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        again.findViewById(R.id.bt_series).performClick();
        assertEquals(SeriesPlayerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsLandInUserInfoUnderTheNamesTheirReadersUse() {
        SettingActivity home = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // performClick toggles each box from its stored false, and its listener writes true.
        home.findViewById(R.id.cb_autostart).performClick();
        home.findViewById(R.id.cb_playerstart).performClick();
        Spinner aspect = home.findViewById(R.id.sp_aspect);
        // Index 3 of R.array.aspect_ratios is expected to be 4:3. The spinner reports a selection
        // to its listener only once the main looper runs, hence the idle step before reading.
        aspect.setSelection(3);
        Harness.until(() -> true);
        SharedPreferences prefs = Harness.context().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("autostart", false));
        assertTrue(prefs.getBoolean("playerstart", false));
        assertEquals("4:3", prefs.getString("aspect", "auto"));
    }

    @Test
    public void vodEpisodeAndSeasonAdaptersBindAnItemIntoTheirRows() {
        SettingActivity context = Robolectric.buildActivity(SettingActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(context);
        Channel channel = new Channel();
        channel.id = 42;
        channel.title = "Film";
        // VodAdapter numbers rows from 1, so position 0 shows 1. Binding a row loads the logo by
        // channel id, which the server sees as /logo/vod/42.
        View vod = new VodAdapter(context, Collections.singletonList(channel)).getView(0, null, parent);
        assertEquals("1", ((TextView) vod.findViewById(R.id.vod_index)).getText().toString());
        assertEquals("Film", ((TextView) vod.findViewById(R.id.vod_name)).getText().toString());
        Harness.until(() -> server.requests.contains("/logo/vod/42"));

        Category episode = new Category();
        episode.id = 9;
        episode.title = "Pilot";
        // The episode row's position text comes from infoTime, 3, not from the list position 0.
        episode.infoTime = 3;
        View row = new EpisodeAdapter(context, Collections.singletonList(episode)).getView(0, null, parent);
        assertEquals("3", ((TextView) row.findViewById(R.id.tv_ep_position)).getText().toString());
        assertEquals("Pilot", ((TextView) row.findViewById(R.id.tv_ep_name)).getText().toString());

        // A one-element array lets the callback lambda count taps, since a lambda can only capture
        // effectively final locals.
        @SuppressWarnings({"rawtypes", "unchecked"})
        int[] taps = {0};
        RecyclerView.Adapter seasons = new SeasonAdapter(context, Collections.singletonList(channel), position -> taps[0]++);
        // createViewHolder and bindViewHolder are the public entry points that run the adapter's
        // onCreateViewHolder and onBindViewHolder.
        RecyclerView.ViewHolder holder = seasons.createViewHolder(parent, 0);
        seasons.bindViewHolder(holder, 0);
        // Unlike VodAdapter, the season row shows the channel id, 42, in vod_idx.
        assertEquals("42", ((TextView) holder.itemView.findViewById(R.id.vod_idx)).getText().toString());
        assertEquals("Film", ((TextView) holder.itemView.findViewById(R.id.vod_name)).getText().toString());

        // The row is attached to the activity's window before the touch. The tap is a DOWN and an
        // UP at the same point and time.
        context.addContentView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(holder.itemView);
        long now = SystemClock.uptimeMillis();
        holder.itemView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        holder.itemView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // A View posts its click after ACTION_UP, so the looper must run. The extra idle step then
        // checks that one tap is counted only once.
        Harness.until(() -> taps[0] > 0);
        Harness.until(() -> true);
        assertEquals(1, taps[0]);
    }
}
