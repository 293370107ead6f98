/*
 * Base for callbacks that receive the result of a token fetch and also hold state used to validate
 * a browser redirect. Before a redirect, getStateForRedirection records the start time and builds
 * the state string; when it returns, checkForStateValidation compares the incoming state with the
 * expected one through Util. setCurrentRedirection(false) clears the stored state and time. The
 * called flag marks that a completion was delivered.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;

import com.zoho.accounts.zohoaccounts.constants.URLFor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IAMTokenCallback {

    private boolean called = false;
    private String encryptedState;
    private Boolean redirectionStartedFromApp = false;
    /**
     * 1L is also the value it returns to when no redirection is pending.
     */
    private Long redirectionStartTime = 1L;

    /**
     * The flag is set before the callback runs, so called() already returns true inside
     * onTokenFetchComplete.
     */
    void setCalledAndTokenComplete(IAMToken iamToken) {
        setCalled(true);
        onTokenFetchComplete(iamToken);
    }

    void setCalled(boolean called) {
        this.called = called;
    }

    boolean called() {
        return called;
    }

    protected void setCurrentRedirection(Boolean isRedirectionNeeded) {
        redirectionStartedFromApp = isRedirectionNeeded;
        if (!isRedirectionNeeded) {
            encryptedState = "";
            redirectionStartTime = 1L;
        }
    }

    protected Boolean checkForStateValidation(Context context, String state, UserData userData) {
        String tokenState = "";
        // For a known user the expected state is read from the database by zuid under "TT";
        // without a user it falls back to the encryptedState kept by getStateForRedirection.
        if (userData != null) {
            tokenState = DBHelper.getInstance(context).getState(userData.getZuid(), "TT");
        } else {
            tokenState = encryptedState;
        }
        return Util.checkForServerRedirection(context, state, tokenState, redirectionStartTime, redirectionStartedFromApp);
    }

    protected String getStateForRedirection(Context context, int id) {
        long currentTime = System.currentTimeMillis();
        // Set before getState is called, because getState embeds this time for ids other than 0, 1
        // and 2.
        redirectionStartTime = currentTime;
        String state = getState(context, id);

        // sign-in types 0, 1 and 2 use a plain base64 state that is not kept
        if (id == 0 || 1 == id || 2 == id) {
            return "b64e_" + CryptoUtil.getBase64Encoded(state.getBytes());
        }
        // Only this branch stores the state for later validation without a user.
        encryptedState = Util.getEncryptedState(context, state);
        return encryptedState;
    }

    protected String getState(Context context, int id) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (id == 0 || 1 == id || 2 == id) {
                jsonObject.put("id", URLFor.getSignINType(id));
            } else {
                jsonObject.put("redirection_time", redirectionStartTime);
            }
        } catch (JSONException e) {
            LogUtil.sendLogs(e, context);
        }
        return jsonObject.toString();
    }

    /**
     * Called when token fetching is initiated.
     */
    protected abstract void onTokenFetchInitiated();

    /**
     * Called when token fetching is completed successfully.
     *
     * @param iamToken the fetched token
     */
    protected abstract void onTokenFetchComplete(IAMToken iamToken);

    /**
     * Called when token fetching fails.
     *
     * @param errorCode {@link IAMErrorCodes}
     */
    protected abstract void onTokenFetchFailed(IAMErrorCodes errorCode);
}
