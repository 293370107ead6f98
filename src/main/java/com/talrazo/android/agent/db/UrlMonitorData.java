/*
 * Holds one mutable record with a database id, a string key in UrlMonitorKey, a required time, two
 * flags, and optional status, timing, content and header values. Fields that can be absent use
 * boxed types (Integer, Long) or String, so null marks "not recorded". Time, LastData and
 * Discovery are primitives and default to 0 or false. Three constructors allow an empty object,
 * one with only an id, or one with every field set positionally, and accessors read and write each
 * field without checks.
 */
package com.talrazo.android.agent.db;

public class UrlMonitorData {

    /**
     * Boxed so it can stay null until a value is assigned; the no-argument constructor leaves it
     * null.
     */
    private Long id;
    private String UrlMonitorKey;
    /**
     * Primitive, so it can never be null: an object made by either short constructor has 0 here
     * until setTime is called.
     */
    private long Time;
    private boolean LastData;
    private boolean Discovery;
    /**
     * Integer rather than int, so a record with no status has null here instead of a misleading 0.
     */
    private Integer StatusCode;
    private String Error;
    private String IPAddress;
    /**
     * The timing fields from here through ContentEndTime are all nullable Long, so any of them can
     * be missing independently of the others.
     */
    private Long DnsStartTime;
    private Long DnsEndTime;
    private Long ConnectionStartTime;
    private Long ConnectionEndTime;
    private Long ExecutionTime;
    private Long ContentStartTime;
    private Long ContentEndTime;
    private String ContentHash;
    /**
     * Nullable Long, so an unknown length (null) stays separate from a length of 0.
     */
    private Long ContentLength;
    /**
     * Each of these three failure fields is a String, so null can stand for no failure recorded.
     */
    private String KeywordPresentFailed;
    private String KeywordNotPresentFailed;
    private String RegexFailed;
    private String RequestMessageHeader;
    private String ResponseMessageHeader;

    /**
     * Leaves every reference field null and the primitives Time, LastData and Discovery at 0 or
     * false.
     */
    public UrlMonitorData() {
    }

    /**
     * Sets only id; all other fields keep their defaults, as with the no-argument constructor.
     */
    public UrlMonitorData(Long id) {
        this.id = id;
    }

    /**
     * Parameters are positional and follow field declaration order. Several neighbouring ones
     * share a type (seven Long timings in a row, then five Strings at the end), so swapping two
     * arguments compiles without error and silently stores values in the wrong fields.
     */
    public UrlMonitorData(Long id, String UrlMonitorKey, long Time, boolean LastData, boolean Discovery, Integer StatusCode, String Error, String IPAddress, Long DnsStartTime, Long DnsEndTime, Long ConnectionStartTime, Long ConnectionEndTime, Long ExecutionTime, Long ContentStartTime, Long ContentEndTime, String ContentHash, Long ContentLength, String KeywordPresentFailed, String KeywordNotPresentFailed, String RegexFailed, String RequestMessageHeader, String ResponseMessageHeader) {
        this.id = id;
        this.UrlMonitorKey = UrlMonitorKey;
        this.Time = Time;
        this.LastData = LastData;
        this.Discovery = Discovery;
        this.StatusCode = StatusCode;
        this.Error = Error;
        this.IPAddress = IPAddress;
        this.DnsStartTime = DnsStartTime;
        this.DnsEndTime = DnsEndTime;
        this.ConnectionStartTime = ConnectionStartTime;
        this.ConnectionEndTime = ConnectionEndTime;
        this.ExecutionTime = ExecutionTime;
        this.ContentStartTime = ContentStartTime;
        this.ContentEndTime = ContentEndTime;
        this.ContentHash = ContentHash;
        this.ContentLength = ContentLength;
        this.KeywordPresentFailed = KeywordPresentFailed;
        this.KeywordNotPresentFailed = KeywordNotPresentFailed;
        this.RegexFailed = RegexFailed;
        this.RequestMessageHeader = RequestMessageHeader;
        this.ResponseMessageHeader = ResponseMessageHeader;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrlMonitorKey() {
        return UrlMonitorKey;
    }

    public void setUrlMonitorKey(String UrlMonitorKey) {
        this.UrlMonitorKey = UrlMonitorKey;
    }

    public long getTime() {
        return Time;
    }

    public void setTime(long Time) {
        this.Time = Time;
    }

    /**
     * Named with get rather than is, like getDiscovery; callers have to use these exact names.
     */
    public boolean getLastData() {
        return LastData;
    }

    public void setLastData(boolean LastData) {
        this.LastData = LastData;
    }

    public boolean getDiscovery() {
        return Discovery;
    }

    public void setDiscovery(boolean Discovery) {
        this.Discovery = Discovery;
    }

    /**
     * May return null, so unboxing it directly into an int throws a NullPointerException for a
     * record with no status.
     */
    public Integer getStatusCode() {
        return StatusCode;
    }

    public void setStatusCode(Integer StatusCode) {
        this.StatusCode = StatusCode;
    }

    public String getError() {
        return Error;
    }

    public void setError(String Error) {
        this.Error = Error;
    }

    public String getIPAddress() {
        return IPAddress;
    }

    public void setIPAddress(String IPAddress) {
        this.IPAddress = IPAddress;
    }

    /**
     * Returns null when no value was set, so any arithmetic between two timings must check both
     * for null before unboxing.
     */
    public Long getDnsStartTime() {
        return DnsStartTime;
    }

    public void setDnsStartTime(Long DnsStartTime) {
        this.DnsStartTime = DnsStartTime;
    }

    public Long getDnsEndTime() {
        return DnsEndTime;
    }

    public void setDnsEndTime(Long DnsEndTime) {
        this.DnsEndTime = DnsEndTime;
    }

    public Long getConnectionStartTime() {
        return ConnectionStartTime;
    }

    public void setConnectionStartTime(Long ConnectionStartTime) {
        this.ConnectionStartTime = ConnectionStartTime;
    }

    public Long getConnectionEndTime() {
        return ConnectionEndTime;
    }

    public void setConnectionEndTime(Long ConnectionEndTime) {
        this.ConnectionEndTime = ConnectionEndTime;
    }

    public Long getExecutionTime() {
        return ExecutionTime;
    }

    public void setExecutionTime(Long ExecutionTime) {
        this.ExecutionTime = ExecutionTime;
    }

    public Long getContentStartTime() {
        return ContentStartTime;
    }

    public void setContentStartTime(Long ContentStartTime) {
        this.ContentStartTime = ContentStartTime;
    }

    public Long getContentEndTime() {
        return ContentEndTime;
    }

    public void setContentEndTime(Long ContentEndTime) {
        this.ContentEndTime = ContentEndTime;
    }

    public String getContentHash() {
        return ContentHash;
    }

    public void setContentHash(String ContentHash) {
        this.ContentHash = ContentHash;
    }

    /**
     * May return null; callers treating it as a long must handle that case first.
     */
    public Long getContentLength() {
        return ContentLength;
    }

    public void setContentLength(Long ContentLength) {
        this.ContentLength = ContentLength;
    }

    public String getKeywordPresentFailed() {
        return KeywordPresentFailed;
    }

    public void setKeywordPresentFailed(String KeywordPresentFailed) {
        this.KeywordPresentFailed = KeywordPresentFailed;
    }

    public String getKeywordNotPresentFailed() {
        return KeywordNotPresentFailed;
    }

    public void setKeywordNotPresentFailed(String KeywordNotPresentFailed) {
        this.KeywordNotPresentFailed = KeywordNotPresentFailed;
    }

    public String getRegexFailed() {
        return RegexFailed;
    }

    public void setRegexFailed(String RegexFailed) {
        this.RegexFailed = RegexFailed;
    }

    public String getRequestMessageHeader() {
        return RequestMessageHeader;
    }

    public void setRequestMessageHeader(String RequestMessageHeader) {
        this.RequestMessageHeader = RequestMessageHeader;
    }

    public String getResponseMessageHeader() {
        return ResponseMessageHeader;
    }

    /**
     * Stores the argument as given, with no validation or copying, as every setter in this class
     * does.
     */
    public void setResponseMessageHeader(String ResponseMessageHeader) {
        this.ResponseMessageHeader = ResponseMessageHeader;
    }

}
