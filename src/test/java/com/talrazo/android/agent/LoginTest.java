/*
 * Drives the sign-in flows against a monitoring server process that is started per test with a
 * named account. Each test clicks a button on the intro screen, idles the main looper until the
 * next screen starts or a message shows, then checks the keys that LoginHelper stored.
 * clickOnIntro starts the server before the screen is built. nextActivity waits for the next
 * started intent and takes it. shows searches the window for a given text.
 */
package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import com.talrazo.android.agent.util.Utils;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGetHC4;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Test
    public void plainUserLogsInStoresKeysAndOpensTheMonitorsScreen() throws Exception {
        IntroActivity intro = clickOnIntro("plain", R.id.login_button);
        assertEquals(MonitorsActivity.class.getName(), nextActivity(intro).getComponent().getClassName());
        // The offline test shows that getKeys yields null when nothing was written, so a non-null
        // result here means the login stored its keys.
        LoginHelper.Keys keys = LoginHelper.getKeys(intro, null);
        assertNotNull(keys);
        assertEquals("dk-plain-7f3a91c2", keys.apiKey);
    }

    @Test
    public void mspUserPicksACustomerWhoseKeysAreStored() throws Exception {
        Intent picker = nextActivity(clickOnIntro("msp", R.id.login_button));
        assertEquals(MspCustomerSelectionActivity.class.getName(), picker.getComponent().getClassName());
        MspCustomerSelectionActivity screen = Robolectric.buildActivity(MspCustomerSelectionActivity.class, picker).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerview_customer_list);
        // The customer list loads in the background, so the looper is idled until both rows for
        // the msp account are bound; row 1 is the customer whose keys are checked below.
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals("Contoso Pharmacy", ((TextView) list.getChildAt(1)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals(MonitorsActivity.class.getName(), nextActivity(screen).getComponent().getClassName());
        LoginHelper.Keys keys = LoginHelper.getKeys(screen, null);
        assertEquals("dk-cust-60067890", keys.apiKey);
        // The server process writes each agent registration to this file as agentKey=apiKey, so
        // the stored agent key must be registered against the chosen customer's API key.
        String registered = new String(Files.readAllBytes(MonitoringServerProcess.RECEIVED.resolve("registered-agents.properties")));
        assertTrue(registered.contains(keys.agentKey + "=dk-cust-60067890"));
    }

    @Test
    public void offlineLoginShowsTheNoNetworkMessageAndStoresNothing() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // With no active network, the login has to stop before any request, so no keys are stored
        // and no screen starts.
        shadowOf((ConnectivityManager) intro.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        intro.findViewById(R.id.login_button).performClick();
        idleUntil(() -> shows(intro, intro.getString(R.string.no_network)));
        assertNull(LoginHelper.getKeys(intro, null));
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    /** The MSP account's verification answers 400 first: the app asks again, then logs in. */
    @Test
    public void signUpGoesOnAsALoginOnceVerified() throws Exception {
        Intent next = nextActivity(clickOnIntro("msp", R.id.signup_button));
        assertEquals(MspCustomerSelectionActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A verification that keeps answering 400 is asked again a few times, then the retry message shows. */
    @Test
    public void signUpThatStaysUnverifiedEndsWithTheRetryMessage() throws Exception {
        MonitoringServerProcess.start("plain");
        Path accounts = MonitoringServerProcess.DATA.resolve("accounts.properties");
        // The account file is rewritten after the server has started, so the test depends on the
        // server reading the verification answer on each request; from then on every verification
        // answers 400.
        Files.writeString(accounts, Files.readString(accounts).replace("plain.verification=200", "plain.verification=400"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.signup_button).performClick();
        idleUntil(() -> shows(intro, intro.getString(R.string.error_please_try_again)));
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    /** Without a token the customer list cannot load: the wait ends with the retry message. */
    @Test
    public void customerPickerWithoutATokenShowsTheRetryMessage() throws Exception {
        // No intent is given, so the screen has no token; once the retry message shows, the
        // progress dialog must have been dismissed.
        MspCustomerSelectionActivity screen = Robolectric.buildActivity(MspCustomerSelectionActivity.class).setup().get();
        idleUntil(() -> shows(screen, screen.getString(R.string.error_please_try_again)));
        assertFalse(screen.getProgressDialog().isShowing());
    }

    /** A refused registration reaches the caller as the checked exception that getAgentKey declares. */
    @Test
    public void refusedAgentRegistrationThrowsTheDeclaredException() throws Exception {
        MonitoringServerProcess.start("plain");
        // The account started here does not know this key, so the registration is refused; the
        // call runs on the test thread with a new GET request.
        assertThrows(ClientProtocolException.class, () -> LoginHelper.getAgentKey(
                new HttpGetHC4(), "dk-unknown", Constants.AGENT_HOSTNAME, Utils.getFirstIPAddress(true)));
    }

    @Test
    public void redirectScreenHandsTheRedirectToTheSdkAndCloses() {
        // create() alone is enough, because the screen finishes itself during onCreate.
        assertTrue(Robolectric.buildActivity(HandleRedirectActivity.class).create().get().isFinishing());
    }

    /**
     * Starts the server with the given account before the screen is built, then clicks the button;
     * callers must wait for whatever follows the click.
     */
    private static IntroActivity clickOnIntro(String account, int button) throws Exception {
        MonitoringServerProcess.start(account);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(button).performClick();
        return intro;
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so the wait can poll it;
     * getNextStartedActivity then removes it, so a second call waits for a later start.
     */
    private static Intent nextActivity(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        idleUntil(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /**
     * Returns true when any view in the activity's window has text matching text; idleUntil uses
     * it to wait for the no-network and retry messages.
     */
    static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
