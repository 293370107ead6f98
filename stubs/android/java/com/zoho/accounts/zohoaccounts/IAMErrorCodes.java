// Stand-in for the sign-in SDK's error codes: plain, not the real SDK. Holds the codes the app
// names and no_user, which the stand-in reports when a token is asked for with nobody signed in.
package com.zoho.accounts.zohoaccounts;

public enum IAMErrorCodes {
    OK("Success"),
    user_cancelled("Sign-in was cancelled"),
    user_feedback("Feedback was chosen instead of sign-in"),
    no_user("No user is signed in");

    private final String description;

    IAMErrorCodes(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
