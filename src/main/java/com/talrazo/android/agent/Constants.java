/*
 * Holds shared string keys, domain suffixes, endpoint paths and host URLs, plus agent values that
 * are fixed when the class loads. Callers such as ConfigurationHelper.getConfig append paths like
 * REGISTERAGENT_URI to a base domain. The WebView user agent is the one non-final value, and it
 * stays null until initWebViewUserAgent runs.
 */
package com.talrazo.android.agent;

import android.content.Context;

import com.talrazo.android.agent.util.Android;

/**
 * Constants used across the agent.
 */
public final class Constants {

    private Constants() {
    }

    public static final String BU_USER = "BU_USER";
    public static final String BU_ADMIN = "BU_ADMIN";
    public static final String MSP_USER = "MSP_USER";
    public static final String MSP_ADMIN = "MSP_ADMIN";
    public static final String IS_MSP = "IS_MSP";

    public static final String FROMLOGIN = "fromLogin";
    public static final String ZA_USER_CONSENT_GIVEN = "ZA_USER_CONSENT_GIVEN";
    public static final String CNSERVERFLAG = "cnserverflag";
    public static final String BASE_URI = "baseUriFlag";
   /**
    * Domain suffixes that tell the regional hosts apart.
    */
   public static final String IN_DOMAIN = ".in";
    public static final String EU_DOMAIN = ".eu";
    public static final String COM_DOMAIN = ".com";
    public static final String CN_DOMAIN = ".cn";
    public static final String ZAAID = "zaaid";
    static final String UPDATE_MONITOR_LIST = "updateMonitorList";

    static final String URI_SCHEME = "site24x7";
    static final String URI_BASE_WEB = "https://www.talrazo.com";
    static final String URI_SIGN_UP = URI_BASE_WEB + "/mobile/signup.html";
    static final String SIGNUP_SITE24X7_COM = "https://www.talrazo.com/signup.html?";


    /**
     * Paths relative to a base domain. USER_VERIFICATION and USER_ROLE end in '?' so a query
     * string can be appended directly.
     */
    static final String CUSTOMERS_LIST = "/app/api/short/msp/customers";
    static final String USER_VERIFICATION = "/api/mobile/user_verification?";
    static final String USER_ROLE = "/api/user_roles?";
    static final String GET_DEVICE_KEY_URI = "/api/device_key";
    static final String FILECOLLECTOR_URI = "/servlets/FileCollector";
    static final String REGISTERAGENT_URI = "/servlets/RegisterAgent";


    public static final String CHINESE_LANGUAGE_CODE = "zh";

    static final int NOTIFICATION_AGENT = 1;


    public interface MonitorScreen {
        String LOGOUT = "Log out";
        String REFRESH = "Refresh";
        String PRIVACY_POLICY = "Privacy policy";
        String RECONCILE = "Reconcile";

        String HOME = "home";

    }

    /**
     * Production hosts for each region: the poller base, the API base and the accounts host. The
     * local group mirrors them for a separate environment.
     */
    public interface SERVERNAMES {
        //prod

        String POLLER_BASE_DOMAIN_IN = "https://www.site24x7.in";
        String POLLER_BASE_DOMAIN_EU = "https://www.site24x7.eu";
        String POLLER_BASE_DOMAIN_US = "https://www.talrazo.com";
        String POLLER_BASE_DOMAIN_CN = "https://www.site24x7.cn";
        String URI_BASE = "https://plus.talrazo.com";

        String URI_BASE_EU = "https://plus.site24x7.eu";
        String URI_BASE_IN = "https://plus.site24x7.in";
        String URI_BASE_CN = "https://plus.site24x7.cn";

        String ACCOUNTS_US = "accounts.zoho.com";
        String ACCOUNTS_EU = "accounts.zoho.eu";
        String ACCOUNTS_IN = "accounts.zoho.in";
        String ACCOUNTS_CN = "accounts.zoho.com.cn";
        String CID_LIVE = "YOUR_LIVE_CLIENT_ID";
        String IAM_SERVER_URL_LIVE = "https://accounts.zoho.com";

        //local
        String POLLER_BASE_DOMAIN_LOCAL = "https://poller.internal.example";
        String URI_LOCAL = "https://agent.internal.example";

        String ACCOUNTS_LOCAL = "auth.internal.example";
        String CID_LOCAL = "YOUR_LOCAL_CLIENT_ID";
        String IAM_SERVER_URL_LOCAL = "https://auth.internal.example";

    }

    /**
     * Read once from the system property when the class loads, and null if the property is not
     * set.
     */
    static final String HTTP_DEVICE_USER_AGENT = System.getProperty("http.agent");

    static final String AGENT_HOSTNAME = Android.getHostName("Android");
    /**
     * Read from the string resources when Constants is first loaded, so the application context
     * must already be available by then.
     */
    static final String AGENT_VERSION = AgentApplication.getContext().getString(R.string.version_name);

    /**
     * Sent as the category query parameter when configuration is requested.
     */
    static final int AGENT_CATEGORY = 10;

    private static String httpWebViewUserAgent;

    /**
     * Returns null until initWebViewUserAgent has been called. parseUrl copies this value into any
     * monitor whose ua attribute is non-empty.
     */
    static String getWebViewUserAgent() {
        return httpWebViewUserAgent;
    }

    public static void initWebViewUserAgent(Context context) {
        Constants.httpWebViewUserAgent = Android.getUserAgent(context);
    }

    /**
     * Prefix for an authorization header value; the trailing space separates it from the token
     * appended after it.
     */
    static final String oAuthHeader = "Zoho-oauthtoken ";

}
