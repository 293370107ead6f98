// Stand-in for the sign-in SDK's URL constants: plain, not the real SDK. Only the sign-in type
// names that IAMTokenCallback puts into its redirection state.
package com.zoho.accounts.zohoaccounts.constants;

public class URLFor {

    private static final String[] SIGN_IN_TYPES = {"sign_in", "sign_up", "add_account"};

    public static String getSignINType(int id) {
        return (id >= 0 && id < SIGN_IN_TYPES.length) ? SIGN_IN_TYPES[id] : String.valueOf(id);
    }
}
