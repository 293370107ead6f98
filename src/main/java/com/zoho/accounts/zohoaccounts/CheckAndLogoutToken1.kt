/*
 * Fetches the user's token through internalGetToken with flags true, false, false.
 */
package com.zoho.accounts.zohoaccounts

internal suspend fun AccountsHandler.checkAndLogoutToken1(user: UserData): IAMToken {
    return internalGetToken(user, true, false, false)
}
