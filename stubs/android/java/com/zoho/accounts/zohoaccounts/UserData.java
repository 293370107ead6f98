// Stand-in for the sign-in SDK's user record: plain, not the real SDK.
package com.zoho.accounts.zohoaccounts;

public class UserData {

    private final String zuid;
    private final String email;
    private final String location;
    private final String accountsBaseURL;
    private final boolean signedIn;

    UserData(String zuid, String email, String location, String accountsBaseURL, boolean signedIn) {
        this.zuid = zuid;
        this.email = email;
        this.location = location;
        this.accountsBaseURL = accountsBaseURL;
        this.signedIn = signedIn;
    }

    public String getZuid() {
        return zuid;
    }

    public String getEmail() {
        return email;
    }

    /** The data centre: "cn", "in", "eu" or "us", read from the accounts base URL. */
    public String getLocation() {
        return location;
    }

    public String getAccountsBaseURL() {
        return accountsBaseURL;
    }

    public boolean isSignedIn() {
        return signedIn;
    }
}
