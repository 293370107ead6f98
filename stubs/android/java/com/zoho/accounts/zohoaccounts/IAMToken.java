// Stand-in for the sign-in SDK's access token: plain, not the real SDK.
package com.zoho.accounts.zohoaccounts;

public class IAMToken {

    private final String token;

    public IAMToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
