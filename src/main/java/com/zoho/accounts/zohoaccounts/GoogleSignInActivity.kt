/*
 * Runs native Google sign-in through Credential Manager and reports the outcome to
 * IAMOAuth2SDKImpl.googleNativeSIgnInCallback. doSignInSignOut clears stored credential state if a
 * previous Google account exists, then signIn shows the account picker for a Google ID token
 * credential. A successful response goes to handleSignIn, which asks the authorization client for
 * the profile scope with offline access. If consent is needed, a consent intent is started on the
 * host activity under requestAuth. Otherwise the server auth code goes to
 * AccountsHandler.getAuthTokenForGoogleNative. Failures reach the callback either as
 * onTokenFetchFailed or as onTokenFetchComplete carrying an error token.
 */
package com.zoho.accounts.zohoaccounts

import android.app.Activity
import androidx.activity.result.IntentSenderRequest
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.Scope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Wraps a host Activity rather than being one. activity supplies the context for Credential
 * Manager, the authorization client and the consent intent, and googleClientId serves as the
 * server client ID for both requests.
 */
class GoogleSignInActivity(val activity: Activity, val googleClientId: String){

    /**
     * Set from googleClientId in doSignInSignOut; signIn dereferences it with !!, so
     * doSignInSignOut must run before signIn.
     */
    private var clientId: String? = null
    private lateinit var credentialManager: CredentialManager
    /**
     * Request code for startIntentSenderForResult; the consent outcome returns to the host
     * activity under this code, not to the listeners in handleSignIn.
     */
    private val requestAuth = 1099

    internal fun doSignInSignOut(){
        clientId = googleClientId
        credentialManager = CredentialManager.create(activity)
        // With no earlier Google sign-in the picker opens at once. Otherwise stored credential
        // state is cleared first, inside a coroutine because clearing suspends, so signIn starts
        // only after it completes or fails.
        if(GoogleSignIn.getLastSignedInAccount(activity) == null)
            signIn()
        else {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    signOut()
                } catch (e: ClearCredentialException) {
                    // The picker still opens; the user chooses the account anyway.
                }
                signIn()
            }
        }
    }

    private suspend fun signOut() {
        // Lets signOut work even when doSignInSignOut has not yet created the manager.
        if (!::credentialManager.isInitialized) { credentialManager = CredentialManager.create(activity) }
        // Suspends until the state is cleared; a ClearCredentialException propagates to the caller
        // in doSignInSignOut.
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
    }

    private fun signIn() {


        // Lists accounts even if they were never authorized for this app, and never picks one
        // automatically, so the user always sees the chooser.
        val googleIdTokenCredentials = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(clientId!!)
            .setAutoSelectEnabled(false)
            .build()

        val credentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdTokenCredentials)
            .build()

        // getCredential suspends and shows UI, so it runs in a Main-dispatcher coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val credentialResponse = credentialManager.getCredential(
                    this@GoogleSignInActivity.activity,
                    credentialRequest
                )
                handleSignIn(credentialResponse)
            } catch (e: NoCredentialException) {
                // The exception is attached to the shared error constant before the callback is
                // notified.
                IAMErrorCodes.no_google_credentials_found.setTrace(e.fillInStackTrace())
                IAMOAuth2SDKImpl.googleNativeSIgnInCallback?.onTokenFetchFailed(IAMErrorCodes.no_google_credentials_found)
            } catch (e: GetCredentialException) {
                IAMErrorCodes.user_cancelled.setTrace(e.fillInStackTrace())
                IAMOAuth2SDKImpl.googleNativeSIgnInCallback?.onTokenFetchFailed(IAMErrorCodes.user_cancelled)
            } catch (e: Exception) {
                IAMErrorCodes.google_sign_in_failed.setTrace(e.fillInStackTrace())
                IAMOAuth2SDKImpl.googleNativeSIgnInCallback?.onTokenFetchFailed(IAMErrorCodes.google_sign_in_failed)
            } 
        } 
    }

    /**
     * Only a Google ID token CustomCredential continues. A CustomCredential of another type
     * produces no callback at all.
     */
    private fun handleSignIn(result: GetCredentialResponse) {

        when (val credential = result.credential) {
            is CustomCredential -> {
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        // Requesting offline access for clientId is what lets the authorization
                        // result carry a server auth code.
                        val authorizationRequest = AuthorizationRequest.builder()
                            .setRequestedScopes(listOf(Scope("profile")))
                            .requestOfflineAccess(clientId ?: "")
                            .build()

                        Identity.getAuthorizationClient(activity)
                            .authorize(authorizationRequest).apply {
                            addOnSuccessListener { authResult ->
                                if (authResult.hasResolution()) {
                                    authResult.pendingIntent?.intentSender?.let { pendingIntent ->
                                        // Create a request to initiate the IntentSender
                                        IntentSenderRequest.Builder(pendingIntent).build()
                                        activity.startIntentSenderForResult(pendingIntent, requestAuth, null, 0, 0, 0)
                                    }
                                } else {
                                    // Without a resolution, the code is exchanged by
                                    // getAuthTokenForGoogleNative, which receives the same
                                    // callback to report its result.
                                    val authorizationCode = authResult.serverAuthCode
                                    if (authorizationCode != null) {
                                        AccountsHandler.getInstance(activity)
                                            .getAuthTokenForGoogleNative(activity, IAMOAuth2SDKImpl.googleNativeSIgnInCallback,
                                                authorizationCode)
                                    } else {
                                        IAMOAuth2SDKImpl.googleNativeSIgnInCallback?.onTokenFetchFailed(IAMErrorCodes.google_sign_in_failed)
                                    }
                                }
                            }
                            addOnFailureListener { e ->
                                IAMErrorCodes.google_sign_in_failed.setTrace(e.fillInStackTrace())
                                IAMOAuth2SDKImpl.googleNativeSIgnInCallback?.onTokenFetchFailed(IAMErrorCodes.google_sign_in_failed)
                            }
                        }
                    } catch (e: GoogleIdTokenParsingException) {
                        IAMErrorCodes.google_sign_in_authCode_failed.setTrace(e.fillInStackTrace())
                        IAMOAuth2SDKImpl.googleNativeSIgnInCallback?.onTokenFetchComplete(IAMToken(IAMErrorCodes.google_sign_in_authCode_failed))
                    }
                }
            }
            else -> {
                // Any credential that is not a CustomCredential ends here as
                // google_sign_in_failed.
                IAMOAuth2SDKImpl.googleNativeSIgnInCallback?.onTokenFetchComplete(IAMToken(IAMErrorCodes.google_sign_in_failed))
            }
        }
    }
}
