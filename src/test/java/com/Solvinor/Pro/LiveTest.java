/*
 * Robolectric tests of the live TV player, reached as the app reaches it: LoginActivity, with
 * Start_Activity set, starts PlayerActivity. CATALOGUE gives two categories, News with 101 to 103
 * and Sport with 201, and sets programme times relative to Harness.NOW. The static helpers open
 * the player and wait until its libvlc MediaPlayer plays, read that player by reflection, and send
 * keys through onKeyDown; FavouritesTest uses them too. The tests cover restoring from
 * "user_info", the EPG, the category and channel popup, channel and media keys, search, the exit
 * question and saving on stop.
 */
package com.Solvinor.Pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Solvinor.model.Channel;
import com.Solvinor.model.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

import java.lang.reflect.Field;

import standin.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Harness.serve turns the single quotes into double quotes. Times are in seconds: Now Show on
     * 101 started 600 s ago and runs 1200 s, with Next Show right after it. 102's only programme
     * ended an hour ago, and 103 has none.
     */
    static final String CATALOGUE = "{'live':["
            + "{'id':1,'name':'News','channels':["
            + "{'id':101,'name':'World News','stream':'http://localhost/s/101','programmes':["
            + "{'title':'Now Show','desc':'On now','start':" + (Harness.NOW - 600) + ",'end':" + (Harness.NOW + 600) + "},"
            + "{'title':'Next Show','desc':'Later','start':" + (Harness.NOW + 600) + ",'end':" + (Harness.NOW + 1800) + "}]},"
            + "{'id':102,'name':'City News','stream':'http://localhost/s/102','programmes':["
            + "{'title':'Old Show','start':" + (Harness.NOW - 7200) + ",'end':" + (Harness.NOW - 3600) + "}]},"
            + "{'id':103,'name':'Weather','stream':'http://localhost/s/103'}]},"
            + "{'id':2,'name':'Sport','channels':[{'id':201,'name':'Sport One','stream':'http://localhost/s/201'}]}]}";

    CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        Harness.resetGlobal();
        server = Harness.serve(CATALOGUE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Reaches the live player as the app does: after login, with Start_Activity set. */
    static ActivityController<PlayerActivity> openLive() {
        // Waiting for isPlaying also waits out the channel lookup, up to the 10 s limit of
        // Harness.until.
        ActivityController<PlayerActivity> controller = startLive();
        Harness.until(() -> player(controller.get()).isPlaying());
        return controller;
    }

    static ActivityController<PlayerActivity> startLive() {
        // Only create() runs for the login screen. loggedIn then sets what a login would leave,
        // and nextActivity is called directly.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        Harness.loggedIn();
        Global.Start_Activity = true;
        login.nextActivity();
        // The start can come after background work, so the test polls with peek, which leaves the
        // intent queued, and only then takes it.
        Harness.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        // Building the player from the started intent passes along whatever the login put in it.
        return Robolectric.buildActivity(PlayerActivity.class, next).setup();
    }

    static MediaPlayer player(Object activity) {
        try {
            // getDeclaredField searches only the runtime class itself, so the field must be
            // declared there and not inherited.
            Field field = activity.getClass().getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String playing(Object activity) {
        return player(activity).getMedia().getUri().toString();
    }

    String link(int id) {
        // The played URI is the server's link action for the channel id, with the hash h1 from
        // loggedIn, not the catalogue's stream field.
        return server.address() + "/android/live?action=link&id=" + id + "&hash=h1";
    }

    static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void key(PlayerActivity activity, int keyCode) {
        // onKeyDown is called directly, bypassing focus and key dispatch, and one idle step lets
        // any posted work finish.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Harness.until(() -> true);
    }

    static void closePopup(PlayerActivity activity) {
        // The popup is showing after the player opens, and Back must hide it.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.popupwin).getVisibility());
    }

    @Test
    public void liveTvPlaysTheRestoredChannelWithItsEpg() {
        // An aspect saved before opening must reach the player. With no saved channel, the player
        // starts on the first category's first channel, 101.
        Harness.context().getSharedPreferences("user_info", 0).edit().putString("aspect", "21:9").commit();
        PlayerActivity activity = openLive().get();
        assertEquals(link(101), playing(activity));
        assertEquals("21:9", player(activity).getAspectRatio());
        assertEquals("World News", text(activity, R.id.channel_name));
        assertEquals("News", text(activity, R.id.cat_name));
        // The EPG arrives asynchronously, so the test waits for the next title before it checks
        // the current one.
        Harness.until(() -> text(activity, R.id.epg_next).equals("Next Show"));
        assertEquals("Now Show", text(activity, R.id.epg_current));
        assertEquals("On now", text(activity, R.id.epg_current_dec));
        // Progress is the percent of the programme that has gone. For example, 610 s into its 1200
        // s gives 100 * 610 / 1200 = 50. The delta of 1 covers a second that ticks between the two
        // reads.
        long elapsed = System.currentTimeMillis() / 1000 - (Harness.NOW - 600);
        assertEquals(100 * elapsed / 1200, ((ProgressBar) activity.findViewById(R.id.epg_progressbar)).getProgress(), 1);
        Harness.until(() -> server.requests.contains("/logo/chn/101"));
    }

    @Test
    public void savedCategoryAndChannelAreRestoredAndAMissingOneFallsBack() {
        // player_cat counts positions in the category grid, where 0 is favourites, so 2 with
        // channel 0 plays 201. Category 9 and channel 4 do not exist, so the player falls back to
        // 101.
        Harness.context().getSharedPreferences("user_info", 0).edit().putInt("player_cat", 2).putInt("player_chn", 0).commit();
        assertEquals(link(201), playing(openLive().get()));

        Harness.context().getSharedPreferences("user_info", 0).edit().putInt("player_cat", 9).putInt("player_chn", 4).commit();
        assertEquals(link(101), playing(openLive().get()));
    }

    @Test
    public void popupListsCategoriesAndChannelsWithTheirProgrammesAndPlaysTheChosenOne() {
        PlayerActivity activity = openLive().get();
        GridView categories = activity.findViewById(R.id.cat_list);
        GridView channels = activity.findViewById(R.id.chn_list);
        // The grid has three categories though the catalogue has two: index 0 is favourites, so
        // Sport sits at 2.
        assertEquals(3, categories.getAdapter().getCount());
        assertEquals("Sport", categories.getAdapter().getItem(2).toString());

        // Back in the channel grid brings up the category grid, and showing it also loads the
        // category logos.
        channels.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, categories.getVisibility());
        Harness.until(() -> server.requests.contains("/logo/cat/1") && server.requests.contains("/file/00000.png"));

        // Picking News hides the categories. The channels' current programmes are filled in later,
        // so the test waits for 101's.
        categories.performItemClick(null, 1, 1);
        assertEquals(View.GONE, categories.getVisibility());
        Harness.until(() -> "Now Show".equals(((Channel) channels.getAdapter().getItem(0)).current));
        assertEquals(3, channels.getAdapter().getCount());

        channels.performItemClick(null, 1, 1);
        assertEquals(link(102), playing(activity));
        assertEquals("City News", text(activity, R.id.channel_name));

        // A click on the channel that is already playing closes the popup and shows the controls
        // instead of starting it again.
        channels.performItemClick(null, 1, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.popupwin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPlayerContorls).getVisibility());
    }

    @Test
    public void aChannelWithNothingOnNowShowsNoProgramme() {
        PlayerActivity activity = openLive().get();
        closePopup(activity);
        // UP moves from 101 to 102. The test waits for 102's EPG request and one more step for its
        // reply; since that channel's only programme has ended, both fields stay empty.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        Harness.until(() -> server.requests.stream().anyMatch(r -> r.startsWith("/android/epg?chn=102")));
        Harness.until(() -> true);
        assertEquals("", text(activity, R.id.epg_current));
        assertEquals("", text(activity, R.id.epg_next));
    }

    @Test
    public void channelKeysPlayTheNextAndPreviousChannelAndStopAtTheEnds() {
        PlayerActivity activity = openLive().get();
        closePopup(activity);
        // DOWN at the first channel stays on 101, and UP at the last stays on 103. 166 and 167,
        // Android's channel up and channel down codes, move the same way UP and DOWN do.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(link(101), playing(activity));
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(link(102), playing(activity));
        key(activity, 166);
        assertEquals(link(103), playing(activity));
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(link(103), playing(activity));
        key(activity, 167);
        assertEquals(link(102), playing(activity));
        assertEquals("City News", text(activity, R.id.channel_name));
    }

    @Test
    public void searchFiltersTheCategorysChannelsByNameIgnoringCase() {
        PlayerActivity activity = openLive().get();
        GridView channels = activity.findViewById(R.id.chn_list);
        EditText search = activity.findViewById(R.id.chn_search);
        // NEWS matches World News and City News, ignoring case, and clearing the text brings back
        // all three channels.
        search.setText("NEWS");
        assertEquals(2, channels.getAdapter().getCount());
        assertEquals("City News", channels.getAdapter().getItem(1).toString());
        search.setText("");
        assertEquals(3, channels.getAdapter().getCount());

        // Key events typed into the field append lower-case letters and filter the same way
        // setText does.
        for (int code : new int[]{KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_Y}) {
            search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        assertEquals("city", search.getText().toString());
        assertEquals(1, channels.getAdapter().getCount());
    }

    @Test
    public void withoutAnyCategoryFromTheServerThePopupOpensAndNothingPlays() throws Exception {
        // The server is replaced with one that has no categories. startLive is used because
        // openLive would time out waiting for playback.
        server.stop();
        server = Harness.serve("{}");
        PlayerActivity activity = startLive().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popupwin).getVisibility());
        assertFalse(player(activity).isPlaying());
    }

    @Test
    public void channelDownAfterBrowsingAnotherCategoryKeepsThePlayingChannel() {
        PlayerActivity activity = openLive().get();
        closePopup(activity);
        // UP plays 102 and CENTER opens the lists. After browsing Sport without picking a channel,
        // DOWN still leaves 102 playing.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        activity.findViewById(R.id.chn_list).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((GridView) activity.findViewById(R.id.cat_list)).performItemClick(null, 2, 2);
        closePopup(activity);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(link(102), playing(activity));
    }

    @Test
    public void playAndPauseKeysPauseAndResumeThePlayer() {
        PlayerActivity activity = openLive().get();
        MediaPlayer player = player(activity);
        // 127, 126, 85 and 86 are Android's media pause, play, play/pause and stop codes. Pause
        // and stop both leave the player in state 4, and play/pause toggles.
        key(activity, 127);
        assertEquals(4, player.getPlayerState());
        key(activity, 126);
        assertTrue(player.isPlaying());
        key(activity, 85);
        assertFalse(player.isPlaying());
        key(activity, 85);
        assertTrue(player.isPlaying());
        key(activity, 86);
        assertEquals(4, player.getPlayerState());
    }

    @Test
    public void backWhilePlayingAsksToExitAndNoClosesTheQuestion() {
        PlayerActivity activity = openLive().get();
        closePopup(activity);
        // With the popup closed, Back asks the exit question; No hides it, and the activity keeps
        // running.
        key(activity, KeyEvent.KEYCODE_BACK);
        View question = activity.findViewById(R.id.pop_message);
        assertEquals(View.VISIBLE, question.getVisibility());
        assertEquals(activity.getString(R.string.exmess), text(activity, R.id.pop_message_text));
        activity.findViewById(R.id.pop_message_no).performClick();
        assertEquals(View.GONE, question.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeButtonAndLeftInTheCategoryListOpenTheHomeScreen() {
        PlayerActivity activity = openLive().get();
        // The home button starts the home screen.
        activity.findViewById(R.id.bt_home).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PlayerActivity again = openLive().get();
        // Back in the channel grid moves focus to the category grid, which the test waits for.
        // LEFT there also opens the home screen.
        again.findViewById(R.id.chn_list).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Harness.until(() -> again.findViewById(R.id.cat_list).hasFocus());
        again.findViewById(R.id.cat_list).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(SettingActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onStopSavesThePlayingChannelAndTheNextStartRestoresIt() {
        ActivityController<PlayerActivity> controller = openLive();
        GridView categories = controller.get().findViewById(R.id.cat_list);
        // Picking Sport and then its first channel plays 201. Stopping saves category 2 and
        // channel 0, and since there are no favourites, fav_list holds the text null.
        categories.performItemClick(null, 2, 2);
        ((GridView) controller.get().findViewById(R.id.chn_list)).performItemClick(null, 0, 0);
        controller.pause().stop();
        assertEquals(2, Global.spGlobal.getInt("player_cat", -1));
        assertEquals(0, Global.spGlobal.getInt("player_chn", -1));
        assertEquals("null", Global.spGlobal.getString("fav_list", ""));
        // A new player restores 201 from what the stop saved.
        assertEquals(link(201), playing(openLive().get()));

        // The stopped activity itself, restarted and resumed, plays 201 again.
        controller.restart().resume();
        Harness.until(() -> player(controller.get()).isPlaying());
        assertEquals(link(201), playing(controller.get()));
    }
}
