// Stand-in for the sign-in SDK's log reporting: plain, not the real SDK. It sends nothing; it
// writes the error to the device log.
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.util.Log;

class LogUtil {

    static void sendLogs(Throwable throwable, Context context) {
        Log.w("SignIn", "sign-in error", throwable);
    }
}
