/*
 * Fetches the user's token by calling internalGetToken with flags true, false, false.
 */
package com.zoho.accounts.zohoaccounts

internal suspend fun AccountsHandler.checkAndLogoutToken2(user: UserData): IAMToken {
    return internalGetToken(user, true, false, false)
}
