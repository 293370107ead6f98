/*
 * Routes app start-up to the first real screen and then closes itself: the intro when no user is
 * signed in and no stored keys exist, customer selection for a signed-in MSP user coming from
 * login, and the monitors screen otherwise.
 */
package com.talrazo.android.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrazo.android.agent.util.Utils;
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setFilterTouchesWhenObscured(true);
        // finish only marks this activity to end, so the launches below still run, and this screen
        // does not stay in the back stack.
        finish();
        if (!IAMOAuth2SDK.getInstance(AgentApplication.instance).isUserSignedIn()
                && LoginHelper.getKeys(this, null) == null) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
        } else {
            if (IAMOAuth2SDK.getInstance(AgentApplication.instance).isUserSignedIn() && Utils.isMSP() && Utils.isFromLogin()) {
                Intent intent = new Intent(this, MspCustomerSelectionActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MonitorsActivity.class);
                startActivity(intent);
            }
        }
    }
}
