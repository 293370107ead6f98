/*
 * Passes the intent that started this activity to the OAuth SDK, so it can finish a sign-in
 * redirect.
 */
package com.talrazo.android.agent;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK;

public class HandleRedirectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches are dropped while another window covers this one.
        getWindow().getDecorView().setFilterTouchesWhenObscured(true);
        IAMOAuth2SDK.getInstance(this).handleRedirection(this);
    }
}
