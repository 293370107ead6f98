/*
 * Opens the launcher screen twice and reads which screen it starts each time. The first run has no
 * keys stored. The second runs after both the API key and the agent key are written to the default
 * preferences, so the test shows that stored keys switch the route from the intro screen to the
 * monitors screen.
 */
package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends AppTestSupport {

    @Test
    public void routesToTheIntroWithNothingStoredAndToTheMonitorsWithKeysStored() {
        assertEquals(IntroActivity.class.getName(), nextScreen());

        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both keys are stored before the second launcher reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.preference_api_key), "api")
                .putString(context.getString(R.string.preference_agent_key), "agent")
                .commit();
        assertEquals(MonitorsActivity.class.getName(), nextScreen());
    }

    /**
     * Builds a fresh launcher on each call, so it reads the preferences as they stand at that
     * moment, and returns the class name of the screen it started.
     */
    private static String nextScreen() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }
}
