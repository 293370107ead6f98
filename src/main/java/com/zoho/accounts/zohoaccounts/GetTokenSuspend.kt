/*
 * Returns a user_not_signed_in error token for a signed-out user; otherwise marks the user active,
 * then fetches their token.
 */
package com.zoho.accounts.zohoaccounts

internal suspend fun IAMOAuth2SDKImpl.getTokenSuspend(user: UserData): IAMToken {
    if (!user.isSignedIn) return IAMToken(IAMErrorCodes.user_not_signed_in)
    updateActiveUser(user)
    return AccountsHandler.getInstance(mContext).internalGetToken(user, false, false, false)
}
