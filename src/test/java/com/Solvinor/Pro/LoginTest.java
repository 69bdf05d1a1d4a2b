/*
 * Drives LoginActivity under Robolectric against a local catalogue server made by Harness.serve,
 * checking what the login sends, what it shows for each reply, and where a successful login leads.
 * setUp resets Global and marks the network validated before each test. start then serves a
 * catalogue, builds the activity and waits for the loading spinner to go. tearDown stops the
 * server field, so every test must set it, through start or Harness.serve, or tearDown fails on
 * null. A code reaches the activity either typed into loginCode or stored beforehand under
 * active_code in the user_info preferences.
 */
package com.Solvinor.Pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Solvinor.SharedPref;
import com.Solvinor.model.Global;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import standin.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The server is set in every test and stopped in tearDown; its requests list records each path
     * the app asked for, in order.
     */
    CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        // Global is static state shared by the activities, so it is reset to keep one test's login
        // from leaking into the next.
        Harness.resetGlobal();
        // A validated network lets the activity attempt its login; one test turns this off to see
        // what is shown instead.
        Harness.validatedNetwork(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The catalogue is served before the activity exists because setup runs onCreate, which
     * already logs in when a code is stored.
     */
    LoginActivity start(String catalogue) throws Exception {
        server = Harness.serve(catalogue);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Returning only once loginLoad is no longer visible means the server's reply has been
        // handled before any assertion runs.
        Harness.until(() -> login.findViewById(R.id.loginLoad).getVisibility() != View.VISIBLE);
        return login;
    }

    /**
     * loginMessage is where the activity puts refusals, empty-code and network notices.
     */
    static String message(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.loginMessage)).getText().toString();
    }

    /**
     * LoginActivity reads this code at start; commit rather than apply writes it before the next
     * line builds the activity.
     */
    static void storeCode(String code) {
        Harness.context().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("active_code", code).commit();
    }

    @Test
    public void aTypedCodeIsSentWithTheUpperCasedMacAndTheRefusalIsShown() throws Exception {
        // The mac is stored in lower case and must reach the server upper-cased: 00:1a:79:ab:cd:ef
        // becomes 00:1A:79:AB:CD:EF in the query.
        Harness.context().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("mac", "00:1a:79:ab:cd:ef").commit();
        LoginActivity login = start("{'login':{'msg':'Code refused'}}");
        ((EditText) login.findViewById(R.id.loginCode)).setText("4321");
        login.findViewById(R.id.loginButton).performClick();
        Harness.until(() -> message(login).equals("Code refused"));
        // Exactly one request is made, carrying code, upper-cased mac and the device model in that
        // order.
        assertEquals(Collections.singletonList("/android/login?code=4321&mac=00:1A:79:AB:CD:EF&model=" + Build.MODEL), server.requests);
        // After a refusal the button and field are enabled again, the spinner is gone and the
        // activity stays open for another try.
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertTrue(login.findViewById(R.id.loginCode).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.loginLoad).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void anEmptyCodeIsNotSent() throws Exception {
        LoginActivity login = start("{}");
        // With nothing typed, the click shows activate_code_empty and no request reaches the
        // server.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(login.getString(R.string.activate_code_empty), message(login));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aStoredCodeLogsInAtStartAndASuspensionShowsItsOwnMessage() throws Exception {
        storeCode("5555");
        // A msg naming a suspension is not shown as sent; the activity shows its own suspend_msg
        // text instead.
        LoginActivity login = start("{'login':{'msg':'Abonnement Suspendu 5555'}}");
        Harness.until(() -> message(login).equals(login.getString(R.string.suspend_msg)));
        // No code was typed, so this request proves the stored 5555 was sent during start.
        assertTrue(server.requests.get(0).startsWith("/android/login?code=5555&"));
    }

    @Test
    public void withoutAValidatedNetworkNothingIsSentAndTheReasonIsShown() throws Exception {
        storeCode("5555");
        // With a network present but not validated, the message begins with no_conect1 and ends
        // with no_conect2, so only its two ends are checked.
        Harness.validatedNetwork(false);
        LoginActivity login = start("{}");
        assertTrue(message(login).startsWith(login.getString(R.string.no_conect1)));
        assertTrue(message(login).endsWith(login.getString(R.string.no_conect2)));

        ConnectivityManager cm = (ConnectivityManager) Harness.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network at all, the activity shows no_net instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(offline.getString(R.string.no_net), message(offline));
        // Neither network case sent anything to the catalogue server.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aReplyThatIsNotJsonGivesTheControlsBack() throws Exception {
        // This second server answers every path with an HTML page, as a network's sign-in page
        // would, and the app's server address is pointed at it.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Sign in to this network</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        portal.start();
        // The catalogue server is still created so that tearDown has one to stop.
        server = Harness.serve("{}");
        Global.SERVER_URL = CatalogueServer.wrap("http://127.0.0.1:" + portal.getAddress().getPort());
        try {
            storeCode("5555");
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Harness.until(() -> login.findViewById(R.id.loginLoad).getVisibility() != View.VISIBLE);
            assertTrue(login.findViewById(R.id.loginButton).isEnabled());
            assertTrue(login.findViewById(R.id.loginCode).isEnabled());
            // A body that cannot be read as the expected reply still gives the controls back and
            // shows no_net.
            assertEquals(login.getString(R.string.no_net), message(login));
        } finally {
            // The page server is stopped here even when an assertion fails, because tearDown only
            // knows the catalogue server.
            portal.stop(0);
        }
    }

    @Test
    public void anUpdateNoticeOpensItsDialog() throws Exception {
        storeCode("5555");
        // alert set to 1 makes the activity open a dialog with alertTitle and alertMsg, even
        // though the login itself is refused.
        start("{'login':{'msg':'Refused','alert':1,'alertTitle':'Update','alertMsg':'A new version is out','alertUrl':'http://localhost/app'}}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version is out", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theMacComesFromUserInfoElseFromSharedPref() throws Exception {
        // With only the SharedPref copy saved, Global.mac takes that value.
        new SharedPref(Harness.context()).saveMac("AA:BB:CC:00:11:22");
        start("{}");
        assertEquals("AA:BB:CC:00:11:22", Global.mac);

        // Once user_info holds a mac, a fresh create takes that one over the SharedPref copy.
        Harness.context().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("mac", "00:1A:79:00:00:01").commit();
        Robolectric.buildActivity(LoginActivity.class).create();
        assertEquals("00:1A:79:00:00:01", Global.mac);
    }

    // After login, begun behind the check as a successful login leaves the app.

    @Test
    public void aFirstRunOpensTheHomeScreenAndKeepsTheMac() throws Exception {
        // The server is served before create so the activity's start-up has somewhere to call;
        // nextActivity is then invoked directly after Harness.loggedIn.
        server = Harness.serve("{}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        Harness.loggedIn();
        login.nextActivity();
        // A first run goes to SettingActivity, the mac in Global is saved to SharedPref, and the
        // login activity finishes.
        assertEquals(SettingActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Global.mac, new SharedPref(Harness.context()).getMac());
        assertTrue(login.isFinishing());
    }

    @Test
    public void liveTvAndThePlayerstartSettingLoadTheCategoriesFavouritesFirstAndOpenThePlayer() throws Exception {
        server = Harness.serve(LiveTest.CATALOGUE);
        // Both values of playerstart are tried, each with Start_Activity set to the opposite;
        // either way nextActivity clears Start_Activity and opens PlayerActivity once the live
        // categories have loaded.
        for (boolean setting : new boolean[]{false, true}) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
            Harness.loggedIn();
            Global.Start_Activity = !setting;
            Global.edGlobal.putBoolean("playerstart", setting).commit();
            login.nextActivity();
            assertFalse(Global.Start_Activity);
            Harness.until(() -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(PlayerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            // A favourites entry with id 0 and no channels is put before the two categories from
            // LiveTest.CATALOGUE, giving 3 entries.
            assertEquals(3, Global.liveList.size());
            assertEquals(0, Global.liveList.get(0).id);
            assertEquals(login.getString(R.string.favorite), Global.liveList.get(0).title);
            assertTrue(Global.liveList.get(0).pChannels.isEmpty());
            assertEquals("News", Global.liveList.get(1).title);
            assertEquals("Weather", Global.liveList.get(1).pChannels.get(2).title);
            assertEquals(201, Global.liveList.get(2).pChannels.get(0).id);
        }
        // The first request of the run is the live streams call with hash h1.
        assertEquals("/android/live?action=streams&hash=h1", server.requests.get(0));
    }

    // Boot

    @Test
    public void bootOpensTheLoginInANewTaskOnlyWithAutostart() throws Exception {
        server = Harness.serve("{}");
        Context context = Harness.context();
        BootCompletedIntentReceiver receiver = new BootCompletedIntentReceiver();
        receiver.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without autostart in user_info, a boot intent starts nothing.
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());

        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putBoolean("autostart", true).commit();
        // With autostart set, a screen-on intent still starts nothing; only a boot intent does.
        receiver.onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());

        receiver.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // Started from a receiver's context, the activity needs FLAG_ACTIVITY_NEW_TASK, checked
        // here by masking the flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
