// Stand-in for the sign-in SDK's entry point: plain, not the real SDK. It opens no sign-in page:
// the account chooser and the sign-up screen sign in a local user at once and hand the callback a
// fresh random token. The user and the token are kept in a private SharedPreferences file of the
// stand-in, so they outlive the process. The user's email is read at sign-in from the system
// property "signin.stub.email" (default "user@localhost"), its id from "signin.stub.zuid" (default
// derived from the email), so a run can sign in as different accounts.
package com.zoho.accounts.zohoaccounts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class IAMOAuth2SDK {

    public static final String EMAIL_PROPERTY = "signin.stub.email";
    public static final String ZUID_PROPERTY = "signin.stub.zuid";
    public static final String DEFAULT_EMAIL = "user@localhost";

    private static final String PREFERENCES = "signin_stand_in";
    private static final String KEY_ZUID = "zuid";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_BASE_URL = "accounts_base_url";
    private static final String KEY_TOKEN = "token";

    private static IAMOAuth2SDK instance;

    /** Refreshed by every getInstance with a context, so the latest application is used. */
    private volatile Context context;
    private volatile String serverURL;

    public interface OnLogoutListener {
        void onLogoutSuccess();

        void onLogoutFailed();
    }

    private IAMOAuth2SDK() {
    }

    public static synchronized IAMOAuth2SDK getInstance(Context context) {
        if (instance == null) {
            instance = new IAMOAuth2SDK();
        }
        if (context != null) {
            Context application = context.getApplicationContext();
            instance.context = application != null ? application : context;
        }
        return instance;
    }

    /** Only the server URL is kept: the signed-in user's accounts base URL comes from it. */
    public void init(String clientId, String appName, String serverURL, String redirectUrl,
                     String scopes, boolean option) {
        this.serverURL = serverURL;
    }

    /** Accepted; the stand-in serves every region alike. */
    public void isCNSupported(boolean cnSupported, boolean option) {
    }

    public void presentAccountChooser(Activity activity, IAMTokenCallback callback) {
        callback.onTokenFetchInitiated();
        callback.setCalledAndTokenComplete(signInLocalUser());
    }

    public void presentSignUpScreen(Activity activity, IAMTokenCallback callback, String signUpUrl) {
        callback.onTokenFetchInitiated();
        callback.setCalledAndTokenComplete(signInLocalUser());
    }

    /** The signed-in user, or null when nobody is signed in. */
    public UserData getCurrentUser() {
        SharedPreferences preferences = preferences();
        String email = preferences.getString(KEY_EMAIL, null);
        if (email == null) {
            return null;
        }
        String baseURL = preferences.getString(KEY_BASE_URL, "");
        return new UserData(preferences.getString(KEY_ZUID, ""), email, locationOf(baseURL), baseURL, true);
    }

    public boolean isUserSignedIn() {
        return getCurrentUser() != null;
    }

    /** Delivers the current token, or no_user when nobody is signed in. */
    public void getToken(IAMTokenCallback callback) {
        IAMToken token = currentToken();
        if (token == null) {
            callback.onTokenFetchFailed(IAMErrorCodes.no_user);
        } else {
            callback.setCalledAndTokenComplete(token);
        }
    }

    /** The current token of that user, or null when that user is not the one signed in. */
    public IAMToken getToken(UserData user) {
        UserData current = getCurrentUser();
        if (user == null || current == null || !current.getZuid().equals(user.getZuid())) {
            return null;
        }
        return currentToken();
    }

    public void logoutAndRemoveCurrentUser(OnLogoutListener listener) {
        preferences().edit().clear().commit();
        listener.onLogoutSuccess();
    }

    /** Nothing comes back from a browser here: the redirect screen is just closed. */
    public void handleRedirection(Activity activity) {
        activity.finish();
    }

    private IAMToken signInLocalUser() {
        String email = System.getProperty(EMAIL_PROPERTY, DEFAULT_EMAIL);
        String zuid = System.getProperty(ZUID_PROPERTY, Integer.toUnsignedString(email.hashCode()));
        String baseURL = serverURL == null ? "" : serverURL.replaceAll("/+$", "");
        String token = UUID.randomUUID().toString().replace("-", "");
        // commit, not apply: the user must be on disk before the callback moves on.
        preferences().edit()
                .putString(KEY_ZUID, zuid)
                .putString(KEY_EMAIL, email)
                .putString(KEY_BASE_URL, baseURL)
                .putString(KEY_TOKEN, token)
                .commit();
        return new IAMToken(token);
    }

    private IAMToken currentToken() {
        SharedPreferences preferences = preferences();
        if (preferences.getString(KEY_EMAIL, null) == null) {
            return null;
        }
        String token = preferences.getString(KEY_TOKEN, null);
        return token == null ? null : new IAMToken(token);
    }

    /** "cn", "in" or "eu" by the host's top-level domain, otherwise "us". */
    private static String locationOf(String baseURL) {
        String host = baseURL.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").split("[/:?#]", 2)[0];
        if (host.endsWith(".cn")) {
            return "cn";
        } else if (host.endsWith(".in")) {
            return "in";
        } else if (host.endsWith(".eu")) {
            return "eu";
        }
        return "us";
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
