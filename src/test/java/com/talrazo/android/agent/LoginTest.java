package com.talrazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Test
    public void plainUserLogsInStoresKeysAndOpensTheMonitorsScreen() throws Exception {
        MonitoringServerProcess.start("plain");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.login_button).performClick();
        ShadowActivity shadow = shadowOf(intro);
        idleUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MonitorsActivity.class.getName(), next.getComponent().getClassName());
        LoginHelper.Keys keys = LoginHelper.getKeys(intro, null);
        assertNotNull(keys);
        assertEquals("dk-plain-7f3a91c2", keys.apiKey);
    }
}
