// Stand-in for the sign-in SDK's database helper: plain, not the real SDK. The stand-in starts no
// browser redirection, so it keeps no redirection state for any user.
package com.zoho.accounts.zohoaccounts;

import android.content.Context;

class DBHelper {

    private static final DBHelper INSTANCE = new DBHelper();

    static DBHelper getInstance(Context context) {
        return INSTANCE;
    }

    /** The state kept for the user and token type; always none ("") here. */
    String getState(String zuid, String type) {
        return "";
    }
}
