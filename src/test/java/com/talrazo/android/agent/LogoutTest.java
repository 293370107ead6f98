/*
 * Checks logout from the monitors screen's menu twice in one test. With the network removed, a
 * confirmed logout only shows the no-network toast and leaves the account signed in. With the
 * network restored, the account is signed out, the agent service gets the logout command, and the
 * intro screen replaces the monitors screen. confirmLogout performs the menu item, confirms the
 * dialog and idles the main looper, so each assertion sees the finished result.
 */
package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.zoho.accounts.zohoaccounts.IAMErrorCodes;
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK;
import com.zoho.accounts.zohoaccounts.IAMToken;
import com.zoho.accounts.zohoaccounts.IAMTokenCallback;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AppTestSupport {

    @Test
    public void logOutFromTheMenuSignsOutTellsTheServiceAndOpensTheIntro() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_poller_enabled), false).commit();
        IAMOAuth2SDK sdk = IAMOAuth2SDK.getInstance(app);
        // The account chooser is shown with no activity and empty callbacks; the first
        // isUserSignedIn check shows that this leaves a user signed in for logout to act on.
        sdk.presentAccountChooser(null, new IAMTokenCallback() {
            @Override protected void onTokenFetchInitiated() {}
            @Override protected void onTokenFetchComplete(IAMToken token) {}
            @Override protected void onTokenFetchFailed(IAMErrorCodes code) {}
        });
        MonitorsActivity monitors = Robolectric.buildActivity(MonitorsActivity.class).setup().get();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept here so the second half of the test can restore it after it
        // has been cleared.
        NetworkInfo online = network.getActiveNetworkInfo();

        shadowOf(network).setActiveNetworkInfo(null);
        confirmLogout(monitors);
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(sdk.isUserSignedIn());

        shadowOf(network).setActiveNetworkInfo(online);
        confirmLogout(monitors);
        assertFalse(sdk.isUserSignedIn());
        Intent command = shadowOf(monitors).getNextStartedService();
        assertEquals(AgentService.class.getName(), command.getComponent().getClassName());
        assertEquals(AgentService.COMMAND_LOGOUT, command.getStringExtra("command"));
        assertEquals(IntroActivity.class.getName(), shadowOf(monitors).getNextStartedActivity().getComponent().getClassName());
        assertTrue(monitors.isFinishing());
    }

    private static void confirmLogout(MonitorsActivity monitors) {
        // The menu action must be handled, or the assertion fails before any dialog is looked up.
        assertTrue(monitors.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.monitors_action_logout, 0));
        // The button is taken from the latest dialog, so each call confirms the dialog that its
        // own menu action opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
