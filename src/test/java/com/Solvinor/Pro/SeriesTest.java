/*
 * Tests the series browser, SeriesPlayerActivity, and the episode player, SeasonPlayerActivity,
 * against a local server that serves CATALOGUE. The helpers chain. openSeries clicks bt_series on
 * the home screen and opens the intent it starts. openDrama then picks the first category and
 * waits until its first series' episodes fill the spinner. episode clicks that series and builds
 * the player from the started intent, waiting until its MediaPlayer plays. Each test starts from a
 * reset Global with Harness.loggedIn applied, and requests carry hash h1. Checks wait through
 * Harness.until because loaded data reaches the lists only after work posted to the main thread
 * has run.
 */
package com.Solvinor.Pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Solvinor.model.Category;
import com.Solvinor.model.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class SeriesTest {
    /**
     * Two categories: Drama with two series, and Comedy with one series that has no seasons.
     * Harbour Lights lists season 2 before season 1, and episode 9002 has an empty originalName.
     * This lets the tests see that seasons are sorted by number and that an episode falls back to
     * its name.
     */
    static final String CATALOGUE = "{'series':["
            + "{'id':10,'name':'Drama','series':["
            + "{'id':1001,'name':'Harbour Lights','genre':'Drama','cast':'Ann, Bob','date':'2024','director':'Cy','plot':'Boats.','cover':'c','seasons':["
            + "{'id':5002,'number':2,'episodes':[{'id':9003,'number':1,'name':'Episode 1','originalName':'Return','stream':'s'}]},"
            + "{'id':5001,'number':1,'episodes':[{'id':9001,'number':1,'name':'Episode 1','originalName':'Arrival','stream':'s'},"
            + "{'id':9002,'number':2,'name':'Episode 2','originalName':'','stream':'s'}]}]},"
            + "{'id':1002,'name':'Night Watch','genre':'Crime','seasons':[{'id':5003,'number':1,'episodes':[{'id':9004,'number':1,'name':'Start','stream':'s'}]}]}]},"
            + "{'id':11,'name':'Comedy','series':[{'id':1101,'name':'Office Hours','seasons':[]}]}]}";

    /**
     * Served anew in setUp and stopped in tearDown; requests records each path asked for, in
     * order.
     */
    CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        Harness.resetGlobal();
        server = Harness.serve(CATALOGUE);
        Harness.loggedIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the series screen the way the home screen does. */
    static SeriesPlayerActivity openSeries() {
        SettingActivity home = Robolectric.buildActivity(SettingActivity.class).setup().get();
        home.findViewById(R.id.bt_series).performClick();
        // getNextStartedActivity takes the intent off the home screen's queue, so later checks
        // there see only what starts after.
        return open(shadowOf(home).getNextStartedActivity());
    }

    static SeriesPlayerActivity open(Intent intent) {
        // Fails unless the intent targets SeriesPlayerActivity, then waits for both categories of
        // CATALOGUE to appear in cat_list, the sign that the category list has loaded.
        assertEquals(SeriesPlayerActivity.class.getName(), intent.getComponent().getClassName());
        SeriesPlayerActivity series = Robolectric.buildActivity(SeriesPlayerActivity.class, intent).setup().get();
        Harness.until(() -> ((RecyclerView) series.findViewById(R.id.cat_list)).getAdapter().getItemCount() == 2);
        return series;
    }

    static void click(SeriesPlayerActivity series, int list, int position) {
        RecyclerView view = series.findViewById(list);
        // A RecyclerView has no view holder for a position until that row is laid out and bound,
        // so the click waits for it.
        Harness.until(() -> view.findViewHolderForAdapterPosition(position) != null);
        view.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // An adapter not yet set gives an empty list rather than an error, so waits can poll this
        // before loading ends.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** Chooses the first category; its first series' details, seasons and episodes load. */
    static SeriesPlayerActivity openDrama() {
        SeriesPlayerActivity series = openSeries();
        click(series, R.id.cat_list, 0);
        // Two episodes means season 1 of Harbour Lights is selected, since season 2 has only one.
        Harness.until(() -> items(series.findViewById(R.id.spinnerEpisodes)).size() == 2);
        return series;
    }

    @Test
    public void seriesBrowserListsCategoriesSeriesDetailsSeasonsAndEpisodes() {
        SeriesPlayerActivity series = openDrama();
        assertEquals("Comedy", ((Category) itemAt(series, R.id.cat_list, 1)).title);
        assertEquals(2, ((RecyclerView) series.findViewById(R.id.chn_list)).getAdapter().getItemCount());
        // Choosing Drama asks for its series with pid 10.
        assertTrue(server.requests.contains("/android/serie?action=categories&pid=10&hash=h1"));
        assertEquals("Harbour Lights", text(series, R.id.vd_name));
        assertEquals("Drama", text(series, R.id.vd_genre));
        assertEquals("Ann, Bob", text(series, R.id.vd_actors));
        assertEquals("2024", text(series, R.id.vd_date));
        assertEquals("Cy", text(series, R.id.vd_Director));
        assertEquals("Boats.", text(series, R.id.vd_desc));
        // Seasons appear sorted by number although CATALOGUE lists season 2 first; episodes show
        // originalName, or name when originalName is empty.
        assertEquals(List.of("Season 1", "Season 2"), items(series.findViewById(R.id.spinnerSeason)));
        assertEquals(List.of("Arrival", "Episode 2"), items(series.findViewById(R.id.spinnerEpisodes)));
        // The cover for series 1002 is requested later than the rest, so it is waited for rather
        // than asserted at once.
        Harness.until(() -> server.requests.contains("/logo/cat/1002"));

        // Clicking the series whose details are already shown opens the episode player.
        click(series, R.id.chn_list, 0);
        assertEquals(SeasonPlayerActivity.class.getName(), shadowOf(series).getNextStartedActivity().getComponent().getClassName());
    }

    static Object itemAt(SeriesPlayerActivity series, int list, int position) {
        RecyclerView view = series.findViewById(list);
        Harness.until(() -> view.findViewHolderForAdapterPosition(position) != null);
        try {
            // RecyclerView.Adapter declares no getItem, so the adapter's own getItem(int) is found
            // by reflection; an adapter without one fails the test with the reflection error.
            return view.getAdapter().getClass().getMethod("getItem", int.class).invoke(view.getAdapter(), position);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anotherSeasonListsItsEpisodesAndAnotherSeriesShowsItsDetails() {
        SeriesPlayerActivity series = openDrama();
        ((Spinner) series.findViewById(R.id.spinnerSeason)).setSelection(1);
        Harness.until(() -> items(series.findViewById(R.id.spinnerEpisodes)).equals(List.of("Return")));

        // A series not yet shown is only selected: its details and episodes load and no activity
        // starts, unlike a click on the series already shown.
        click(series, R.id.chn_list, 1);
        Harness.until(() -> text(series, R.id.vd_genre).equals("Crime"));
        assertEquals("Night Watch", text(series, R.id.vd_name));
        Harness.until(() -> items(series.findViewById(R.id.spinnerEpisodes)).equals(List.of("Start")));
        assertEquals(null, shadowOf(series).getNextStartedActivity());
    }

    @Test
    public void searchFiltersTheSeriesByNameIgnoringCase() {
        SeriesPlayerActivity series = openDrama();
        RecyclerView list = series.findViewById(R.id.chn_list);
        ((EditText) series.findViewById(R.id.chn_search)).setText("WATCH");
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) series.findViewById(R.id.chn_search)).setText("");
        assertEquals(2, list.getAdapter().getItemCount());

        EditText search = series.findViewById(R.id.chn_search);
        // Key events dispatched to the field edit it as well, so keyboard input filters the list
        // the same way setText does.
        for (int code : new int[]{KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_G}) {
            search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        assertEquals("nig", search.getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aCategorysSeriesReachTheShownListOnlyOnTheUiThread() throws Exception {
        SeriesPlayerActivity series = openSeries();
        RecyclerView list = series.findViewById(R.id.chn_list);
        click(series, R.id.cat_list, 0);
        // Waits on the real clock for the category request, then 300 ms more without running the
        // main looper; the list must still be empty because the loaded series only reach it
        // through the main thread, which Harness.until then lets run.
        long end = System.currentTimeMillis() + 10000;
        while (!server.requests.contains("/android/serie?action=categories&pid=10&hash=h1") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        assertEquals(0, list.getAdapter().getItemCount());
        Harness.until(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void backAndTheHomeButtonInTheSeriesScreenOpenTheHomeScreen() {
        SeriesPlayerActivity series = openSeries();
        series.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back from the series screen opens the home screen.
        assertEquals(SettingActivity.class.getName(), shadowOf(series).getNextStartedActivity().getComponent().getClassName());

        // A fresh series screen is opened to check that the home button also leads to the home
        // screen.
        SeriesPlayerActivity again = openSeries();
        again.findViewById(R.id.bt_home).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    // The episode player

    static SeasonPlayerActivity openEpisode() {
        return episode().get();
    }

    /**
     * Returns the controller rather than the activity so a test can drive the lifecycle, such as
     * pause, stop, restart and resume.
     */
    static ActivityController<SeasonPlayerActivity> episode() {
        SeriesPlayerActivity series = openDrama();
        click(series, R.id.chn_list, 0);
        ActivityController<SeasonPlayerActivity> episode = Robolectric.buildActivity(SeasonPlayerActivity.class, shadowOf(series).getNextStartedActivity()).setup();
        Harness.until(() -> LiveTest.player(episode.get()).isPlaying());
        return episode;
    }

    static void key(SeasonPlayerActivity episode, int keyCode) {
        episode.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // An always-true condition is used only to let posted work, such as player events, run
        // before the caller checks anything.
        Harness.until(() -> true);
    }

    @Test
    public void episodePlayerPlaysTheChosenEpisodeAndBackReturnsToTheSeriesOfItsCategory() {
        SeasonPlayerActivity episode = openEpisode();
        // The player is given the link address of the first episode, 9001, on this server.
        assertEquals(server.address() + "/android/serie?action=link&id=9001&hash=h1", LiveTest.playing(episode));
        assertEquals("Arrival", text(episode, R.id.channel_name));
        key(episode, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // 4 is the player's paused state; DPAD_CENTER then resumes playback.
        assertEquals(4, LiveTest.player(episode).getPlayerState());
        key(episode, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(LiveTest.player(episode).isPlaying());

        // Back clears showcatlist, finishes the player and starts the series screen for the same
        // category.
        key(episode, KeyEvent.KEYCODE_BACK);
        assertFalse(Global.showcatlist);
        assertTrue(episode.isFinishing());
        // Requests are cleared so the next check proves the reopened screen asked for category 10
        // itself.
        server.requests.clear();
        SeriesPlayerActivity series = open(shadowOf(episode).getNextStartedActivity());
        Harness.until(() -> ((RecyclerView) series.findViewById(R.id.chn_list)).getAdapter().getItemCount() == 2);
        assertTrue(server.requests.contains("/android/serie?action=categories&pid=10&hash=h1"));
        // The reopened screen shows the series pane pop_channels and hides the category list
        // linearcatlist.
        assertEquals(View.VISIBLE, series.findViewById(R.id.pop_channels).getVisibility());
        assertEquals(View.GONE, series.findViewById(R.id.linearcatlist).getVisibility());
    }

    @Test
    public void theEndOfTheEpisodeReturnsToTheSeriesList() {
        SeasonPlayerActivity episode = openEpisode();
        // The end of the episode starts the series screen again with showcatlist off.
        LiveTest.player(episode).report(MediaPlayer.Event.EndReached);
        Harness.until(() -> shadowOf(episode).peekNextStartedActivity() != null);
        assertEquals(SeriesPlayerActivity.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Global.showcatlist);
    }

    @Test
    public void stoppingWhilePausedReleasesThePlayerAndTheReturnPlaysTheEpisodeAgain() {
        ActivityController<SeasonPlayerActivity> episode = episode();
        MediaPlayer first = LiveTest.player(episode.get());
        key(episode.get(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Pausing and then stopping the activity while paused releases its player.
        episode.pause().stop();
        // A released MediaPlayer throws IllegalStateException on play.
        assertThrows(IllegalStateException.class, first::play);
        // Restarting the activity makes a new player that plays the episode again.
        episode.restart().resume();
        Harness.until(() -> LiveTest.player(episode.get()).isPlaying());
    }

    @Test
    public void aPlaybackErrorReloadsTheEpisodeAfterAPause() {
        SeasonPlayerActivity episode = openEpisode();
        MediaPlayer player = LiveTest.player(episode);
        player.report(MediaPlayer.Event.EncounteredError);
        // idle runs the posted error event without moving the clock, so playback is stopped but
        // not yet reloaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        // After 2000 ms of main-looper time the episode has been loaded again and plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(player.isPlaying());
    }

    @Test
    public void upCyclesTheAspectRatioWithItsLabel() {
        SeasonPlayerActivity episode = openEpisode();
        MediaPlayer player = LiveTest.player(episode);
        // Starts at 16:9 labelled Full Screen; each DPAD_UP steps to 21:9, then 4:3, then back to
        // 16:9.
        assertEquals("Full Screen 16:9", text(episode, R.id.txt_aspect_ratio));
        key(episode, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("CinemaScope 21:9", text(episode, R.id.txt_aspect_ratio));
        assertEquals("21:9", player.getAspectRatio());
        key(episode, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Standard 4:3", text(episode, R.id.txt_aspect_ratio));
        assertEquals("4:3", player.getAspectRatio());
        key(episode, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("16:9", player.getAspectRatio());
    }

    @Test
    public void seekKeysButtonsAndBarMoveByOnePercentToTheRightMillisecond() {
        SeasonPlayerActivity episode = openEpisode();
        MediaPlayer player = LiveTest.player(episode);
        key(episode, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Before a length and seekability are reported, a seek leaves the time at 0.
        assertEquals(0, player.getTime());

        // The length 3725000 ms is shown as 1:02:05. One percent of it, 37250 ms, moves the time
        // in whole seconds, 37000 ms, so right and then fast-forward reach 74000 (01:14), and left
        // returns to 37000.
        player.setLength(3725000);
        player.setSeekable(true);
        player.report(MediaPlayer.Event.Playing);
        Harness.until(() -> text(episode, R.id.tvVideoDuration).equals("1:02:05"));
        key(episode, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(episode, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(74000, player.getTime());
        assertEquals("01:14", text(episode, R.id.tvVideoCurrent));
        key(episode, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(37000, player.getTime());

        long now = SystemClock.uptimeMillis();
        // A touch down on btnNext or btnPrev seeks by the same step without waiting for the finger
        // to lift.
        episode.findViewById(R.id.btnNext).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(74000, player.getTime());
        episode.findViewById(R.id.btnPrev).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(37000, player.getTime());

        SeekBar bar = episode.findViewById(R.id.sbPlayerProgress);
        bar.setProgress(50);
        // Progress 50 is read as half of the length: half of 3725000 is 1862500, which lands at
        // 1862000 in whole seconds.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(1862000, player.getTime());
    }
}
