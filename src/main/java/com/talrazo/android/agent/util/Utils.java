/*
 * Static helpers for the agent. The main group picks server host names: a Chinese device locale or
 * a stored CN flag selects the CN host, and otherwise the stored base domain picks IN, EU or US,
 * with US as the fallback. Several flags are read from and written to the default shared
 * preferences, mostly through AgentApplication.instance, which must be set before those helpers
 * run. The rest encode bytes as hex, find a local IP address and show snackbars.
 */
package com.talrazo.android.agent.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.eaio.stringsearch.BNDM;
import com.eaio.stringsearch.BNDMCI;
import com.google.android.material.snackbar.Snackbar;
import com.talrazo.android.agent.AgentApplication;
import com.talrazo.android.agent.Constants;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Holder of common static method implementations.
 */
public final class Utils {
    
    public final static String                CRLF                              = "\r\n";
    
    /**
     * Each find() matches either a run of non-quote, non-space characters or a non-empty
     * double-quoted span that may hold escaped quotes, so a command line splits on spaces with
     * quoted arguments kept whole; for example, a "b c" yields a and "b c".
     */
    public final static Pattern               PATTERN_SPLIT_SPACE_ESCAPE_QUOTES =
                                                      Pattern.compile("[^\"\\s]+|\"(?:\\\\\"|[^\"])+\"");
    /**
     * Used with replaceAll, this strips only a leading and a trailing quote, so "b c" becomes b c.
     */
    public final static Pattern               PATTERN_REMOVE_SURROUNDING_QUOTES = Pattern.compile("^\"|\"$");
    
    public final static BNDM                  BNDM                              = new BNDM();
    public final static BNDMCI                BNDMCI                            = new BNDMCI();
    
    /**
     * Picks the accounts host. For example, with a non-Chinese locale, the CN flag unset and
     * EU_DOMAIN stored, it returns ACCOUNTS_EU.
     */
    public static String getLoginUrlBaseDomain() {
        // isCNLanguage runs first and, for a Chinese locale, persists the CN flag as a side
        // effect; isCNServer is then skipped by short-circuit.
        if(isCNLanguage() || isCNServer(AgentApplication.instance)) {
            return Constants.SERVERNAMES.ACCOUNTS_CN;
        } else {
                String baseDomain = getBaseDomain(AgentApplication.instance);
                switch(baseDomain) {
                    case Constants.IN_DOMAIN:
                        return Constants.SERVERNAMES.ACCOUNTS_IN;
                    case Constants.EU_DOMAIN:
                        return Constants.SERVERNAMES.ACCOUNTS_EU;
                    // Because default shares this branch with COM_DOMAIN, any unrecognised stored
                    // domain falls back to the US host.
                    default:
                    case Constants.COM_DOMAIN:
                        return Constants.SERVERNAMES.ACCOUNTS_US;
                }
        }
    }
    
    /**
     * Same region decision as getLoginUrlBaseDomain, mapped to the poller hosts.
     */
    public static String getUrlBaseDomain() {
        if(isCNLanguage() || isCNServer(AgentApplication.instance)) {
            return Constants.SERVERNAMES.POLLER_BASE_DOMAIN_CN;
        } else {
            String baseDomain = getBaseDomain(AgentApplication.instance);
            switch(baseDomain) {
                case Constants.IN_DOMAIN:
                    return Constants.SERVERNAMES.POLLER_BASE_DOMAIN_IN;
                case Constants.EU_DOMAIN:
                    return Constants.SERVERNAMES.POLLER_BASE_DOMAIN_EU;
                default:
                case Constants.COM_DOMAIN:
                    return Constants.SERVERNAMES.POLLER_BASE_DOMAIN_US;
            }
        }
    }
    
    /**
     * Same region decision again, mapped to the URI base hosts.
     */
    public static String getPlusUrlBaseDomain() {
        if(isCNLanguage() || Utils.isCNServer(AgentApplication.instance)) {
            return Constants.SERVERNAMES.URI_BASE_CN;
        } else {
            String baseDomain = getBaseDomain(AgentApplication.instance);
            switch(baseDomain) {
                case Constants.IN_DOMAIN:
                    return Constants.SERVERNAMES.URI_BASE_IN;
                case Constants.EU_DOMAIN:
                    return Constants.SERVERNAMES.URI_BASE_EU;
                default:
                case Constants.COM_DOMAIN:
                    return Constants.SERVERNAMES.URI_BASE;
            }
        }
    }
    
    public static boolean isCNServer(Context context) {
            // The flag is stored as a string; Boolean.valueOf gives true only for "true" (ignoring
            // case), so a missing value reads as false.
            return Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.CNSERVERFLAG, null));
    }
    
    public static void setIsCNServer(Context context, boolean isCNServer) {
        // Written as "true" or "false" to match the string read in isCNServer; apply updates the
        // in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constants.CNSERVERFLAG,
                                                                                String.valueOf(isCNServer)).apply();
    }
    
    public static String getBaseDomain(Context context) {
        // With nothing stored this returns COM_DOMAIN, so hosts default to the US ones.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.BASE_URI, Constants.COM_DOMAIN);
    }
    
    public static void setBaseDomain(Context context, String baseUri) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constants.BASE_URI,
                                                                                baseUri).apply();
    }
    
    private static boolean isCNLanguage(){
        String deviceLanguage = Locale.getDefault().getLanguage();
        if(Constants.CHINESE_LANGUAGE_CODE.equals(deviceLanguage)) {
            // Once set here, the CN flag stays true even if the locale later changes, unless
            // setIsCNServer is called with false.
            setIsCNServer(AgentApplication.instance, true);
            return true;
        }
        return false;
    }
    
    public static void setZAnalyticsUserConsentGiven(Context context,boolean isGiven){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Constants.ZA_USER_CONSENT_GIVEN,
                                                                                 isGiven).apply();
    }
    
    /**
     * An unset flag reads as false, as do FROMLOGIN and IS_MSP below.
     */
    public static boolean isZAnalyticsUserConsentGiven(Context context){
      return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.ZA_USER_CONSENT_GIVEN,false);
    }
    public static void setIsFromLogin(boolean isFromLogin){
        PreferenceManager.getDefaultSharedPreferences(AgentApplication.instance).edit().putBoolean(Constants.FROMLOGIN,
                                                                                  isFromLogin).apply();
    }
    
    public static boolean isFromLogin(){
       return PreferenceManager.getDefaultSharedPreferences(AgentApplication.instance).getBoolean(Constants.FROMLOGIN,false);
    }
    
    public static void setIsMSP(boolean isMSP){
        PreferenceManager.getDefaultSharedPreferences(AgentApplication.instance).edit().putBoolean(Constants.IS_MSP,
                                                                                                   isMSP).apply();
    }
    
    public static boolean isMSP(){
        return PreferenceManager.getDefaultSharedPreferences(AgentApplication.instance).getBoolean(Constants.IS_MSP,false);
    }
    /**
     * Uppercase hex digits, indexed by a 4-bit value from 0 to 15.
     */
    private final static char[]               HEX_ARRAY                         = "0123456789ABCDEF".toCharArray();
    
    
    /**
     * Writes two characters per byte, high nibble first; masking with 0xFF turns the signed byte
     * into 0 to 255. For example, -1 becomes 255 and then "FF", and 10 becomes "0A". An empty
     * array gives an empty string.
     */
    public static String bytesToHex(final byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2]     = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0xF];
        }
        return new String(hexChars);
    }
    
    /**
     * Walks the interfaces and their addresses in enumeration order, skipping loopback and
     * link-local addresses. With ipv4 false, it returns the first address left of either family.
     * With ipv4 true, it returns the first IPv4 address; otherwise it returns the first non-IPv4
     * address seen, or null if none qualified.
     */
    public static String getFirstIPAddress(boolean ipv4) {
        
        String ip = null;
        
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                
                final Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                
                while (addresses.hasMoreElements()) {
                    
                    final InetAddress address = addresses.nextElement();
                    
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        if (ipv4) {
                            if (address instanceof Inet4Address) {
                                return address.getHostAddress();
                            } else if (ip == null) {
                                ip = address.getHostAddress();
                            }
                        } else {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // pass
        }
        
        return ip;
    }
    
    /**
     * Display the message as a snackbar.
     *
     * @param snackBarView
     *            the {@link View} to use for creating the Snackbar
     * @param snackbarMessage
     *            the message to display
     */
    public static void showSnackBarMessage(final View snackBarView, final String snackbarMessage) {
        // A null view means nothing is shown and no error is raised.
        if (snackBarView != null) {
            Snackbar.make(snackBarView, snackbarMessage, Snackbar.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Private so the class cannot be instantiated.
     */
    private Utils() {
    }
}
