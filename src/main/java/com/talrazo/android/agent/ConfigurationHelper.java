/*
 * Rebuilds the stored URL-monitor configuration from an XML document, and fetches that document
 * over HTTP. updateUrlMonitors opens a transaction and clears the old configuration through
 * deleteConfig. It then walks APP, UC and Url, with CH, AI and PD children under Url. Each parse
 * method starts on its element's START_TAG and returns with the parser on the matching END_TAG,
 * which lets the parent loops carry on with next(). One UrlMonitor is built per UC, inserted
 * inside parseUrl and updated at the end of parseUC, so fields set by later children are saved
 * too; unknown elements are passed over with skip.
 */
package com.talrazo.android.agent;

import android.database.sqlite.SQLiteDatabase;

import com.talrazo.android.agent.db.DaoSession;
import com.talrazo.android.agent.db.UrlMonitor;
import com.talrazo.android.agent.db.UrlMonitorData;
import com.talrazo.android.agent.db.UrlMonitorHeader;
import com.talrazo.android.agent.db.UrlMonitorKeyword;
import com.talrazo.android.agent.db.UrlMonitorPostParam;
import com.talrazo.android.agent.util.Utils;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.AssertionFailedError;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicResponseHandlerHC4;
import org.apache.http.util.Args;
import org.apache.http.util.EntityUtilsHC4;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This contains the logic for downloading, parsing and storing the configuration in the database.
 */
final class ConfigurationHelper {

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private ConfigurationHelper() { }

    /**
     * Consumes the current element and all nested children by counting start and end tags. For
     * <a><b/></a> the depth goes 1, 2, 1, 0 and the parser is left on </a>. Text and other events
     * leave the depth unchanged.
     */
    private static void skip(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException("The parser is not at a START_TAG.");
        }
        int depth = 1;
        while (depth != 0) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Copies the required un and ps attributes into the monitor's username and password. Any
     * content inside AI is discarded by skip. The monitor is already inserted by now, so these
     * values reach the database through the update at the end of parseUC.
     */
    private static void parseAI(XmlPullParser xmlPullParser, UrlMonitor urlMonitor)
            throws XmlPullParserException, IOException, ConfigurationParseException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "AI");

        // Username
        String value = xmlPullParser.getAttributeValue(null, "un");
        if (value == null) throw new ConfigurationParseException("un attribute missing.");
        urlMonitor.setUsername(value);
        // Password
        value = xmlPullParser.getAttributeValue(null, "ps");
        if (value == null) throw new ConfigurationParseException("ps attribute missing.");
        urlMonitor.setPassword(value);

        skip(xmlPullParser);
        xmlPullParser.require(XmlPullParser.END_TAG, null, "AI");
    }

    /**
     * Turns the hn and hv attributes into header rows, splitting both with the hd delimiter. All
     * three attributes must be present, though any may be empty. Each row is inserted and also
     * added to the monitor's in-memory header list.
     */
    private static void parseCH(XmlPullParser xmlPullParser, DaoSession daoSession, UrlMonitor urlMonitor)
            throws XmlPullParserException, IOException, ConfigurationParseException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "CH");

        // A delimiter that is used to split the Header names and value
        String delimiter = xmlPullParser.getAttributeValue(null, "hd");
        if (delimiter == null) throw new ConfigurationParseException("hd attribute missing.");
        // Header names
        String headerNames = xmlPullParser.getAttributeValue(null, "hn");
        if (headerNames == null) throw new ConfigurationParseException("hn attribute missing.");
        // Header values
        String headerValues = xmlPullParser.getAttributeValue(null, "hv");
        if (headerValues == null) throw new ConfigurationParseException("hv attribute missing.");

        // An empty hn yields no headers, whatever hv holds.
        if (headerNames.length() > 0) {
            List<UrlMonitorHeader> urlMonitorHeaderList = urlMonitor.getUrlMonitorHeaderList();

            // With an empty delimiter, the whole hn and hv strings form a single header.
            if (delimiter.length() < 1) {
                UrlMonitorHeader urlMonitorHeader = new UrlMonitorHeader();
                urlMonitorHeader.setUrlMonitor(urlMonitor);
                urlMonitorHeader.setName(headerNames);
                urlMonitorHeader.setValue(headerValues);
                daoSession.insert(urlMonitorHeader);
                urlMonitorHeaderList.add(urlMonitorHeader);
            } else {
                // String.split reads hd as a regular expression and drops trailing empty pieces.
                // With hd ";", hn "A;B" and hv "1;2", this gives headers A=1 and B=2.
                String[] headerNameSplits = headerNames.split(delimiter);
                String[] headerValueSplits = headerValues.split(delimiter);
                // If the name and value counts differ, no header from this element is stored.
                if (headerNameSplits.length == headerValueSplits.length) {
                    for (int i = 0; i < headerNameSplits.length; i++) {
                        // An empty name is passed over together with the value at the same index.
                        // For example, hn "A;;B" with hv "1;;2" stores A=1 and B=2.
                        if (headerNameSplits[i].length() > 0) {
                            UrlMonitorHeader urlMonitorHeader = new UrlMonitorHeader();
                            urlMonitorHeader.setUrlMonitor(urlMonitor);
                            urlMonitorHeader.setName(headerNameSplits[i]);
                            urlMonitorHeader.setValue(headerValueSplits[i]);
                            daoSession.insert(urlMonitorHeader);
                            urlMonitorHeaderList.add(urlMonitorHeader);
                        }
                    }
                }
            }
        }

        skip(xmlPullParser);
        xmlPullParser.require(XmlPullParser.END_TAG, null, "CH");
    }

    /**
     * The first group is greedy, so a pair splits at its last '='. "a=b=c" gives name "a=b" and
     * value "c", "a=" gives an empty value, and "=b" does not match at all.
     */
    private static final Pattern PATTERN_PD = Pattern.compile("(.+)=(.*)");

    /**
     * Stores the element's text as the POST body, either split into form parameters or kept whole.
     * The choice depends on the method and post type that parseUrl already read from the Url
     * attributes; for any other method the text is read and dropped. nextText leaves the parser on
     * </PD>, so no skip is needed here.
     */
    private static void parsePD(XmlPullParser xmlPullParser, DaoSession daoSession, UrlMonitor urlMonitor)
            throws XmlPullParserException, IOException, ConfigurationParseException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "PD");

        // Post Data
        String text = xmlPullParser.nextText();
        if (text != null) {
            if (urlMonitor.getMethod().equals("POST")) {
                String postType = urlMonitor.getPostType();
                switch (postType) {
                    case "Form":
                        List<UrlMonitorPostParam> urlMonitorPostParamList = urlMonitor.getUrlMonitorPostParamList();
                        Matcher matcher;
                        // Pairs are split on '&' with no URL decoding. Pairs that do not match the
                        // pattern add nothing, and neither does empty text.
                        for (String pair : text.split("&")) {
                            matcher = PATTERN_PD.matcher(pair);
                            if (matcher.find()) {
                                UrlMonitorPostParam urlMonitorPostParam = new UrlMonitorPostParam();
                                urlMonitorPostParam.setUrlMonitor(urlMonitor);
                                urlMonitorPostParam.setName(matcher.group(1));
                                urlMonitorPostParam.setValue(matcher.group(2));
                                daoSession.insert(urlMonitorPostParam);
                                urlMonitorPostParamList.add(urlMonitorPostParam);
                            }
                        }
                        break;
                    case "XML":
                    case "JSON":
                    case "Text":
                        // These three types keep the text unchanged as one request body.
                        urlMonitor.setPostContent(text);
                        break;
                    default:
                        throw new AssertionFailedError("Unhandled POST type: " + postType);
                }
            }
        }

        xmlPullParser.require(XmlPullParser.END_TAG, null, "PD");
    }

    /**
     * Fills the monitor from the Url attributes, inserts it, then adds keywords and handles the
     * CH, AI and PD children. The attributes a, t and m are required, and rbc is also required
     * when m is P; the rest are optional.
     */
    private static void parseUrl(XmlPullParser xmlPullParser, DaoSession daoSession, UrlMonitor urlMonitor)
            throws XmlPullParserException, IOException, ConfigurationParseException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "Url");

        //Monitor Url
        String value = xmlPullParser.getAttributeValue(null, "a");
        if (value == null) throw new ConfigurationParseException("a attribute missing.");
        urlMonitor.setUrl(value);
        // Timeout
        value = xmlPullParser.getAttributeValue(null, "t");
        if (value == null) throw new ConfigurationParseException("t attribute missing.");
        // t must be a decimal integer. For example, "30" sets 30, while "30s" ends in
        // ConfigurationParseException.
        try {
            urlMonitor.setTimeout(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            throw new ConfigurationParseException("Error parsing t.", e);
        }
        // Method
        value = xmlPullParser.getAttributeValue(null, "m");
        if (value == null) throw new ConfigurationParseException("m attribute missing.");
        // Single-letter codes become HTTP method names, and any other code is rejected. POST must
        // be set here, before the children are parsed, because parsePD reads it.
        switch (value) {
            case "G":
                urlMonitor.setMethod("GET");
                break;
            case "H":
                urlMonitor.setMethod("HEAD");
                break;
            case "P":
                urlMonitor.setMethod("POST");
                // Post Type
                value = xmlPullParser.getAttributeValue(null, "rbc");
                if (value == null) throw new ConfigurationParseException("rbc attribute missing.");
                switch (value) {
                    case "X":
                        urlMonitor.setPostType("XML");
                        break;
                    case "J":
                        urlMonitor.setPostType("JSON");
                        break;
                    case "T":
                        urlMonitor.setPostType("Text");
                        break;
                    case "F":
                        urlMonitor.setPostType("Form");
                        break;
                    default:
                        throw new ConfigurationParseException("Unhandled rbc value: " + value);
                }
                break;
            default:
                throw new ConfigurationParseException("Unhandled m value:" + value);
        }
        // Keyword Case Sensitive
        value = xmlPullParser.getAttributeValue(null, "keyword_case");
        // keyword_case accepts only 1 or 0. A missing or empty value leaves the monitor's setting
        // as it was. Other numbers, such as 2, raise ConfigurationParseException from the switch,
        // and the NumberFormatException handler does not catch it.
        if (value != null && value.length() > 0) {
            try {
                switch (Integer.valueOf(value)) {
                    case 1:
                        urlMonitor.setKeywordsCaseSensitive(true);
                        break;
                    case 0:
                        urlMonitor.setKeywordsCaseSensitive(false);
                        break;
                    default:
                        throw new ConfigurationParseException("Unhandled keyword_case value: " + value);
                }
            } catch (NumberFormatException e) {
                throw new ConfigurationParseException("Error parsing keyword_case.", e);
            }
        }
        // Aurothitative DNS
        value = xmlPullParser.getAttributeValue(null, "enabledns");
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing enabledns
        // gives false; md and cc below follow the same rule.
        urlMonitor.setAuthoritativeDns(Boolean.parseBoolean(value));
        // User Agent
        value = xmlPullParser.getAttributeValue(null, "ua");
        // Only whether ua is non-empty matters, not its value. The stored user agent is the
        // WebView one from Constants, which is null until Constants.initWebViewUserAgent has run.
        if (value != null && value.length() > 0)
            urlMonitor.setUserAgent(Constants.getWebViewUserAgent());
        // Web Page Content Comparison
        value = xmlPullParser.getAttributeValue(null, "md");
        urlMonitor.setContentModified(Boolean.parseBoolean(value));
        // Source Code Modification
        value = xmlPullParser.getAttributeValue(null, "cc");
        urlMonitor.setContentChanged(Boolean.parseBoolean(value));
        // Regex
        value = xmlPullParser.getAttributeValue(null, "regex");
        if (value != null && value.length() > 0)
            urlMonitor.setRegex(value);

        // The insert happens before keywords and child elements are handled. Username, password
        // and post content set after this point are saved by the update at the end of parseUC.
        daoSession.insert(urlMonitor);

        // Keywords
        value = xmlPullParser.getAttributeValue(null, "acc");
        if (value != null && value.length() > 0) {
            List<UrlMonitorKeyword> urlMonitorKeywordList = urlMonitor.getUrlMonitorKeywordList();
            // Each match of Utils.PATTERN_SPLIT_SPACE_ESCAPE_QUOTES becomes one keyword, after any
            // PATTERN_REMOVE_SURROUNDING_QUOTES matches are removed from it. acc keywords are
            // stored with present set to true.
            Matcher matcher = Utils.PATTERN_SPLIT_SPACE_ESCAPE_QUOTES.matcher(value);
            while (matcher.find()) {
                UrlMonitorKeyword urlMonitorKeyword = new UrlMonitorKeyword();
                urlMonitorKeyword.setUrlMonitor(urlMonitor);
                urlMonitorKeyword.setPresent(true);
                urlMonitorKeyword.setValue(
                        Utils.PATTERN_REMOVE_SURROUNDING_QUOTES.matcher(matcher.group()).replaceAll("")
                );
                daoSession.insert(urlMonitorKeyword);
                urlMonitorKeywordList.add(urlMonitorKeyword);
            }
        }
        // AbsenceKeywords
        value = xmlPullParser.getAttributeValue(null, "ucc");
        // Works like acc, except that each keyword is stored with present set to false.
        if (value != null && value.length() > 0) {
            List<UrlMonitorKeyword> urlMonitorKeywordList = urlMonitor.getUrlMonitorKeywordList();
            Matcher matcher = Utils.PATTERN_SPLIT_SPACE_ESCAPE_QUOTES.matcher(value);
            while (matcher.find()) {
                UrlMonitorKeyword urlMonitorKeyword = new UrlMonitorKeyword();
                urlMonitorKeyword.setUrlMonitor(urlMonitor);
                urlMonitorKeyword.setPresent(false);
                urlMonitorKeyword.setValue(
                        Utils.PATTERN_REMOVE_SURROUNDING_QUOTES.matcher(matcher.group()).replaceAll("")
                );
                daoSession.insert(urlMonitorKeyword);
                urlMonitorKeywordList.add(urlMonitorKeyword);
            }
        }

        // Each child handler returns on its own END_TAG, so the first END_TAG reached by next()
        // here is </Url>. Text between children is passed over.
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (xmlPullParser.getName()) {
                case "CH":
                    parseCH(xmlPullParser, daoSession, urlMonitor);
                    break;
                case "AI":
                    parseAI(xmlPullParser, urlMonitor);
                    break;
                case "PD":
                    parsePD(xmlPullParser, daoSession, urlMonitor);
                    break;
                default:
                    skip(xmlPullParser);
            }
        }
        xmlPullParser.require(XmlPullParser.END_TAG, null, "Url");
    }

    /**
     * Builds one UrlMonitor from the required attributes mid, ut, l and pollinterval, plus the
     * optional discovery. It then parses the Url child, which inserts the monitor.
     */
    private static void parseUC(XmlPullParser xmlPullParser, DaoSession daoSession)
            throws XmlPullParserException, IOException, ConfigurationParseException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "UC");

        UrlMonitor urlMonitor = new UrlMonitor();
        // Monitor ID
        String value = xmlPullParser.getAttributeValue(null, "mid");
        if (value == null) throw new ConfigurationParseException("mid attribute missing.");
        urlMonitor.setKey(value);
        // Updated Time
        value = xmlPullParser.getAttributeValue(null, "ut");
        if (value == null) throw new ConfigurationParseException("ut attribute missing.");
        try {
            urlMonitor.setUpdatedTime(Long.valueOf(value));
        } catch (NumberFormatException e) {
            throw new ConfigurationParseException("Error parsing ut.", e);
        }
        // Monitor Label
        value = xmlPullParser.getAttributeValue(null, "l");
        if (value == null) throw new ConfigurationParseException("l attribute missing.");
        urlMonitor.setLabel(value);
        // Interval
        value = xmlPullParser.getAttributeValue(null, "pollinterval");
        if (value == null) throw new ConfigurationParseException("pollinterval attribute missing.");
        // pollinterval is given in minutes and stored in seconds, so "5" becomes 300.
        try {
            // Converting minutes to seconds
            urlMonitor.setInterval(Long.valueOf(value) * 60);
        } catch (NumberFormatException e) {
            throw new ConfigurationParseException("Error parsing pollinterval.", e);
        }
        // Discovery
        value = xmlPullParser.getAttributeValue(null, "discovery");
        // A missing or non-"true" discovery value gives false.
        urlMonitor.setDiscovery(Boolean.parseBoolean(value));

        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Only Url children are read; other elements are skipped whole.
            switch (xmlPullParser.getName()) {
                case "Url":
                    parseUrl(xmlPullParser, daoSession, urlMonitor);
                    break;
                default:
                    skip(xmlPullParser);
            }
        }
        // Once the closing tag is confirmed, the update below saves the fields that children such
        // as AI and PD set after parseUrl inserted the monitor.
        xmlPullParser.require(XmlPullParser.END_TAG, null, "UC");
        // Update the database entry
        urlMonitor.update();
    }

    /**
     * Replaces the whole stored configuration with the one read from config. Old rows are deleted
     * and new ones inserted inside one transaction, so they are committed only if the document
     * reaches </APP> without any exception. Otherwise the previous configuration stays. XML and
     * I/O errors are wrapped in ConfigurationParseException, while a parser that cannot be created
     * raises RuntimeException before the transaction starts.
     */
    static void updateUrlMonitors(Reader config, DaoSession daoSession) throws ConfigurationParseException {
        // Create a new pull parser
        XmlPullParser xmlPullParser;
        try {
            xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setInput(config);
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Error creating XmlPullParser.", e);
        }

        SQLiteDatabase database = daoSession.getDatabase();
        database.beginTransactionNonExclusive();
        try {
            // deleteConfig starts a nested transaction, and its deletes are kept only if this
            // outer transaction is also marked successful.
            deleteConfig(daoSession);
            // go to the start of the config document
            xmlPullParser.nextTag();
            xmlPullParser.require(XmlPullParser.START_TAG, null, "APP");
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (xmlPullParser.getName()) {
                    case "UC":
                        parseUC(xmlPullParser, daoSession);
                        break;
                    default:
                        skip(xmlPullParser);
                }
            }
            xmlPullParser.require(XmlPullParser.END_TAG, null, "APP");
            database.setTransactionSuccessful();
        } catch (XmlPullParserException | IOException e) {
            throw new ConfigurationParseException("Error parsing XML.", e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Query parameter names sent with the configuration request in getConfig.
     */
    private static final String PARAM_CONFIG_APIKEY = "custID";
    private static final String PARAM_CONFIG_AGENTKEY = "agentUniqueID";
    private static final String PARAM_CONFIG_CATEGORY = "category";
    private static final String PARAM_CONFIG_VERSION = "agentVersion";
    private static final String PARAM_CONFIG_HOSTNAME = "monagentDNS";
    private static final String PARAM_CONFIG_IPADDRESS = "IpAddress";

    /**
     * Fetches the configuration XML by pointing the caller's httpGet at the register-agent URL
     * with six query parameters and running it on the shared client. BasicResponseHandlerHC4
     * returns the body as a string for status codes below 300, and throws HttpResponseException
     * otherwise. The finally block drains and closes the response on both paths, and errors from
     * close are ignored.
     */
    static String getConfig(HttpGetHC4 httpGet, String apiKey, String agentKey, String hostName, String IpAddress)
            throws ClientProtocolException, IOException {
        try {
            // The base domain comes from Utils, and REGISTERAGENT_URI is appended to it as the
            // path.
            String uri = Utils.getPlusUrlBaseDomain();
            uri += Constants.REGISTERAGENT_URI;
            URIBuilder uriBuilder = new URIBuilder(uri);
            uriBuilder.addParameter(PARAM_CONFIG_APIKEY, apiKey)
                    .addParameter(PARAM_CONFIG_AGENTKEY, agentKey)
                    .addParameter(PARAM_CONFIG_CATEGORY, String.valueOf(Constants.AGENT_CATEGORY))
                    .addParameter(PARAM_CONFIG_VERSION, Constants.AGENT_VERSION)
                    .addParameter(PARAM_CONFIG_HOSTNAME, hostName)
                    .addParameter(PARAM_CONFIG_IPADDRESS, IpAddress);
            // This replaces any URI already set on httpGet.
            httpGet.setURI(uriBuilder.build());
        } catch (URISyntaxException e) {
            throw new RuntimeException("Error parsing URI_CONFIG.", e);
        }

        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = HttpHelper.HTTP_CLIENT.execute(httpGet);
            return new BasicResponseHandlerHC4().handleResponse(httpResponse);
        } finally {
            if (httpResponse != null) {
                EntityUtilsHC4.consumeQuietly(httpResponse.getEntity());
                try {
                    httpResponse.close();
                } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Removes every monitor, header, keyword and post-param row in one transaction, so either all
     * four tables are cleared or none are. Collected UrlMonitorData rows are left alone.
     */
    static void deleteConfig(DaoSession daoSession) {
        Args.notNull(daoSession, "daoSession");
        SQLiteDatabase database = daoSession.getDatabase();
        database.beginTransactionNonExclusive();
        try {
            daoSession.deleteAll(UrlMonitor.class);
            daoSession.deleteAll(UrlMonitorHeader.class);
            daoSession.deleteAll(UrlMonitorKeyword.class);
            daoSession.deleteAll(UrlMonitorPostParam.class);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Clears only the UrlMonitorData rows, without a transaction of its own; the configuration
     * tables are untouched.
     */
    static void deleteData(DaoSession daoSession) {
        Args.notNull(daoSession, "daoSession");
        daoSession.deleteAll(UrlMonitorData.class);
    }

    /**
     * Checked exception for configuration documents that lack required attributes, hold values
     * that do not parse or cannot be read as XML.
     */
    final static class ConfigurationParseException extends Exception {

        ConfigurationParseException(String message) {
            super(message);
        }

        ConfigurationParseException(String message, Throwable cause) {
            super(message, cause);
        }

        ConfigurationParseException(Throwable cause) {
            super(cause);
        }
    }
}
