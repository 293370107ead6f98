// Stand-in for the sign-in SDK's helpers for the redirection state: plain, not the real SDK.
package com.zoho.accounts.zohoaccounts;

import android.content.Context;

class Util {

    /**
     * A returning redirection is accepted only if the app started it (start time set, flag on) and,
     * where a state was kept, the returned state equals it.
     */
    static Boolean checkForServerRedirection(Context context, String state, String expectedState,
                                             Long redirectionStartTime, Boolean startedFromApp) {
        if (!Boolean.TRUE.equals(startedFromApp) || state == null
                || redirectionStartTime == null || redirectionStartTime <= 1L) {
            return false;
        }
        return expectedState == null || expectedState.isEmpty() || expectedState.equals(state);
    }

    /** Not encrypted: the stand-in only encodes the state. */
    static String getEncryptedState(Context context, String state) {
        return CryptoUtil.getBase64Encoded(state.getBytes());
    }
}
