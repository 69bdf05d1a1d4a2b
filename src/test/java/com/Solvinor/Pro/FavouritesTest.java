/*
 * Robolectric tests of the live player's favourites editing. A long press on a channel sets
 * Global.MODE_FAV, item clicks mark channels, and Back raises a yes/no question whose answer
 * applies the edit or drops it, returning the mode to 0. Favourites are kept in "user_info" under
 * "fav_list" as Gson JSON, and they show as category 0 of the category grid. Each test resets
 * Global, serves LiveTest.CATALOGUE, opens the player through LiveTest's helpers and stops the
 * server afterwards.
 */
package com.Solvinor.Pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.Solvinor.model.Favorite;
import com.Solvinor.model.Global;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        Harness.resetGlobal();
        server = Harness.serve(LiveTest.CATALOGUE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Seeds favourites before the player opens. catid is id / 100, so 103 gets category 1 and 201
     * gets category 2, which matches where LiveTest.CATALOGUE puts them. commit() writes
     * synchronously, so the value is already there when the activity reads it.
     */
    static void storeFavourites(int... ids) {
        List<Favorite> favourites = new ArrayList<>();
        for (int id : ids) {
            Favorite favourite = new Favorite();
            favourite.chnid = id;
            favourite.catid = id / 100;
            favourite.title = "Channel " + id;
            favourites.add(favourite);
        }
        Harness.context().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("fav_list", new Gson().toJson(favourites)).commit();
    }

    static GridView channels(PlayerActivity activity) {
        return activity.findViewById(R.id.chn_list);
    }

    /**
     * Reads the ids from the grid's adapter, so the result follows what the adapter holds after
     * filtering, deleting or moving, with no layout pass needed.
     */
    static List<Integer> shownIds(PlayerActivity activity) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < channels(activity).getAdapter().getCount(); i++) {
            ids.add(((com.Solvinor.model.Channel) channels(activity).getAdapter().getItem(i)).id);
        }
        return ids;
    }

    /** As a list does: a long press that its listener leaves unhandled ends as a click. */
    static void longPress(PlayerActivity activity, int position) {
        // The row view is null and the position doubles as the id; the listener's return value
        // decides whether a click follows.
        if (!channels(activity).getOnItemLongClickListener().onItemLongClick(channels(activity), null, position, position)) {
            channels(activity).performItemClick(null, position, position);
        }
    }

    static void showCategory(PlayerActivity activity, int index) {
        ((GridView) activity.findViewById(R.id.cat_list)).performItemClick(null, index, index);
        // A condition that is already true still idles the main looper for one 10 ms step, so the
        // work the click posted runs before the grid is read.
        Harness.until(() -> true);
    }

    /** Back asks what the edit mode asks; the answer is given with yes or no. */
    static void confirm(PlayerActivity activity, int question, int button) {
        LiveTest.key(activity, KeyEvent.KEYCODE_BACK);
        // Back must raise the question that belongs to the current mode, and the chosen answer
        // must then hide the question box.
        assertEquals(activity.getString(question), LiveTest.text(activity, R.id.pop_message_info));
        activity.findViewById(button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.pop_message).getVisibility());
    }

    @Test
    public void markedChannelsBecomeFavouritesThatTheFavoritesCategoryListsPlaysAndKeeps() {
        ActivityController<PlayerActivity> controller = LiveTest.openLive();
        PlayerActivity activity = controller.get();
        // With the playing category shown and nothing stored, a long press goes straight to mode
        // 1, adding. The long-pressed 101 ends up a favourite along with 103, the channel clicked
        // at position 2.
        longPress(activity, 0);
        assertEquals(1, Global.MODE_FAV);
        channels(activity).performItemClick(null, 2, 2);
        confirm(activity, R.string.addfav, R.id.pop_message_yes);
        assertEquals(0, Global.MODE_FAV);

        // Category 0 is the favourites list. Position 1 in it is 103, played through the link
        // action with the hash h1 that Harness.loggedIn sets.
        showCategory(activity, 0);
        assertEquals(List.of(101, 103), shownIds(activity));
        channels(activity).performItemClick(null, 1, 1);
        assertEquals(server.address() + "/android/live?action=link&id=103&hash=h1", LiveTest.playing(activity));

        // Stopping the activity writes fav_list. The saved entry for 103 carries category 1 and
        // the catalogue name Weather, not only the id.
        controller.pause().stop();
        Favorite[] saved = new Gson().fromJson(Global.spGlobal.getString("fav_list", ""), Favorite[].class);
        assertEquals(2, saved.length);
        assertEquals(103, saved[1].chnid);
        assertEquals(1, saved[1].catid);
        assertEquals("Weather", saved[1].title);

        // A fresh player reopens on category 0 and on the last played favourite, so player_cat
        // must have been saved as 0.
        PlayerActivity restarted = LiveTest.openLive().get();
        assertEquals(0, Global.spGlobal.getInt("player_cat", -1));
        assertEquals(List.of(101, 103), shownIds(restarted));
        assertEquals(server.address() + "/android/live?action=link&id=103&hash=h1", LiveTest.playing(restarted));
    }

    @Test
    public void deleteDropsTheMarkedFavouritesAndMoveKeepsTheNewOrder() {
        // When favourites are shown, a long press asks a question instead of picking a mode: yes,
        // labelled Move, picks mode 3, and no picks mode 2, deleting.
        storeFavourites(101, 103, 201);
        PlayerActivity activity = LiveTest.openLive().get();
        showCategory(activity, 0);
        assertEquals(List.of(101, 103, 201), shownIds(activity));

        longPress(activity, 0);
        assertEquals(activity.getString(R.string.Move), ((TextView) activity.findViewById(R.id.pop_message_yes_text)).getText().toString());
        activity.findViewById(R.id.pop_message_no).performClick();
        assertEquals(2, Global.MODE_FAV);
        // In mode 2, position 1 (103) is marked, and confirming dellchn removes it, leaving 101
        // and 201.
        channels(activity).performItemClick(null, 1, 1);
        confirm(activity, R.string.dellchn, R.id.pop_message_yes);
        assertEquals(List.of(101, 201), shownIds(activity));

        longPress(activity, 0);
        activity.findViewById(R.id.pop_message_yes).performClick();
        assertEquals(3, Global.MODE_FAV);
        // In mode 3 the click picks 201 at position 1 and the long press at 0 gives where it goes.
        // After movchn the order is 201, 101, both on screen and in Global.liveList entry 0, the
        // favourites category.
        channels(activity).performItemClick(null, 1, 1);
        longPress(activity, 0);
        confirm(activity, R.string.movchn, R.id.pop_message_yes);
        assertEquals(List.of(201, 101), shownIds(activity));
        assertEquals(0, Global.MODE_FAV);
        assertEquals(201, Global.liveList.get(0).pChannels.get(0).id);
    }

    @Test
    public void noLeavesTheFavouritesAsTheyWere() {
        // 201 is stored so that a declined add can be told apart from an empty list. Position 1 of
        // the playing category is marked, and No must leave 201 as the only favourite.
        storeFavourites(201);
        PlayerActivity activity = LiveTest.openLive().get();
        longPress(activity, 0);
        channels(activity).performItemClick(null, 1, 1);
        confirm(activity, R.string.addfav, R.id.pop_message_no);
        assertEquals(0, Global.MODE_FAV);
        assertEquals(1, Global.liveList.get(0).pChannels.size());
        assertEquals(201, Global.liveList.get(0).pChannels.get(0).id);
    }
}
