// Stand-in for the sign-in SDK's encoding helper: plain, not the real SDK.
package com.zoho.accounts.zohoaccounts;

import java.util.Base64;

class CryptoUtil {

    /** URL-safe Base64 without padding, so the result can go into a query parameter. */
    static String getBase64Encoded(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
