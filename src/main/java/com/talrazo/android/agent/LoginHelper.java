/*
 * Static helpers for the agent's two credentials: reading the API key and agent key from shared
 * preferences, deleting them, and registering with the server to obtain a new agent key.
 * getAgentKey sends the API key, host name and IP address as query parameters and takes the key
 * from a response header. getKeys returns the pair only when both are present. Both preference
 * helpers fall back to the default shared preferences when null is passed.
 */
package com.talrazo.android.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talrazo.android.agent.util.Utils;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicResponseHandlerHC4;
import org.apache.http.util.Args;
import org.apache.http.util.EntityUtilsHC4;
import org.apache.http.util.TextUtils;

final class LoginHelper {

    private static final String VALUE_AGENT_KEY_AGENTKEY_INITIAL = "SITE24X7";
    private static final String
            PARAM_AGENT_KEY_APIKEY = "custID",
            PARAM_AGENT_KEY_AGENTKEY = "agentUniqueID",
            PARAM_AGENT_KEY_CATEGORY = "category",
            PARAM_AGENT_KEY_VERSION = "agentVersion",
            PARAM_AGENT_KEY_HOSTNAME = "monagentDNS",
            PARAM_AGENT_KEY_IPADDRESS = "IpAddress";
    private static final String HEADER_AGENT_KEY_AGENTKEY = "agentKey";
    private static final String TAG = "LoginHelper";

    /**
     * Removes both keys in one edit; apply updates the in-memory preferences at once and writes to
     * disk later, so a getKeys call right after already returns null.
     */
    static void deleteKeys(Context context, SharedPreferences preferences) {
        Args.notNull(context, "context");
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        preferences.edit()
                .remove(context.getString(R.string.preference_api_key))
                .remove(context.getString(R.string.preference_agent_key))
                .apply();
    }

    /**
     * The caller supplies the request object; this method only sets its URI and runs it on the
     * shared client.
     */
    static String getAgentKey(HttpGetHC4 request, String apiKey, String url, String ipAddress) throws AgentRegistrationException, ClientProtocolException, IOException {
        CloseableHttpResponse response = null;
        String agentKey;
        try {
            final String uri = Utils.getPlusUrlBaseDomain() + Constants.REGISTERAGENT_URI;

            // The agent id parameter always carries a fixed initial value, not a stored key; the
            // server's reply supplies the real key.
            request.setURI(new URIBuilder(uri)
                    .addParameter(PARAM_AGENT_KEY_APIKEY, apiKey)
                    .addParameter(PARAM_AGENT_KEY_AGENTKEY, VALUE_AGENT_KEY_AGENTKEY_INITIAL)
                    .addParameter(PARAM_AGENT_KEY_CATEGORY, String.valueOf(Constants.AGENT_CATEGORY))
                    .addParameter(PARAM_AGENT_KEY_VERSION, Constants.AGENT_VERSION)
                    .addParameter(PARAM_AGENT_KEY_HOSTNAME, url)
                    .addParameter(PARAM_AGENT_KEY_IPADDRESS, ipAddress)
                    .build());
            response = HttpHelper.HTTP_CLIENT.execute(request);
            // The handler throws an HttpResponseException, a ClientProtocolException, for any
            // status of 300 or above, so the header is read only from a success response.
            new BasicResponseHandlerHC4().handleResponse(response);
            final Header header = response.getFirstHeader(HEADER_AGENT_KEY_AGENTKEY);
            if (header == null) {
                throw new AgentRegistrationException("Header not found: " + HEADER_AGENT_KEY_AGENTKEY);
            }
            agentKey = header.getValue();
            // A header that is present but empty or whitespace-only counts as a failure as well.
            if (TextUtils.isBlank(agentKey)) {
                throw new AgentRegistrationException("Agent key is null or blank.");
            }
        } catch (URISyntaxException err) {
            // Only a malformed URI is wrapped unchecked. Network and status failures and a missing
            // or blank key leave as the checked exceptions declared above.
            throw new RuntimeException("Error parsing URI_AGENT_KEY.", err);
        } finally {
            // Runs on success and on every thrown exception. Draining the entity lets the client
            // reuse the connection, and a failure in close is swallowed so it cannot replace the
            // exception already in flight.
            if (response != null) {
                EntityUtilsHC4.consumeQuietly(response.getEntity());
                try {
                    response.close();
                } catch (Exception ignored) {}
            }
        }
        return agentKey;
    }

    /**
     * Returns null when either key is missing or blank, so the launcher treats a half-stored pair
     * the same as no keys at all.
     */
    static Keys getKeys(Context context, SharedPreferences preferences) {
        Args.notNull(context, "context");
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        final String apiKey = preferences.getString(context.getString(R.string.preference_api_key), null);
        final String agentKey = preferences.getString(context.getString(R.string.preference_agent_key), null);
        if (TextUtils.isBlank(apiKey) || TextUtils.isBlank(agentKey)) {
            return null;
        }
        return new Keys(apiKey, agentKey);
    }

    private LoginHelper() {}

    /**
     * Immutable pair whose private constructor is reached only through getKeys, so neither field
     * is ever blank.
     */
    static final class Keys {

        final String apiKey, agentKey;

        private Keys(String apiKey, String agentKey) {
            this.apiKey = apiKey;
            this.agentKey = agentKey;
        }
    }

    /**
     * Both exception types extend ClientProtocolException, so a caller catching
     * ClientProtocolException or IOException also catches them.
     */
    static final class AgentRegistrationException extends ClientProtocolException {

        AgentRegistrationException(String message) {
            super(message);
        }
    }

    static final class AgentLoginException extends ClientProtocolException {

        AgentLoginException(String message) {
            super(message);
        }

        AgentLoginException(Throwable cause) {
            super(cause);
        }
    }
}
