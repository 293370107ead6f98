/*
 * Maps UrlMonitorData entities to rows of the URL_MONITOR_DATA SQLite table through greenDAO's
 * AbstractDao. createTable and dropTable manage the schema. bindValues writes an entity into the
 * insert or update statement, and readKey and the two readEntity overloads read a cursor row back,
 * starting at a caller-given column offset. One column order is shared by the Properties ordinals,
 * the CREATE TABLE list, the bind indexes (ordinal + 1) and the cursor offsets, so all four must
 * change together. A lazily built, cached query returns every row for one monitor key, serving the
 * to-many list on UrlMonitor.
 */
package com.talrazo.android.agent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "URL_MONITOR_DATA".
 */
public class UrlMonitorDataDao extends AbstractDao<UrlMonitorData, Long> {

    /**
     * createTable and dropTable spell this name out as literals instead of using the constant, so
     * a rename must touch all three places.
     */
    public static final String TABLENAME = "URL_MONITOR_DATA";

    /**
     * Properties of entity UrlMonitorData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The fourth argument true marks the primary key, whose column is "_id". Each ordinal here
         * equals the cursor offset used in readEntity and is one less than the bind index used in
         * bindValues; for example, ERROR is ordinal 6, cursor offset 6 and bind index 7.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UrlMonitorKey = new Property(1, String.class, "UrlMonitorKey", false, "URL_MONITOR_KEY");
        /**
         * Time, LastData and Discovery use primitive types, matching their NOT NULL columns; every
         * boxed-type property maps to a nullable column.
         */
        public final static Property Time = new Property(2, long.class, "Time", false, "TIME");
        /**
         * Booleans are stored as INTEGER 1 or 0; bindValues encodes them and readEntity decodes
         * them.
         */
        public final static Property LastData = new Property(3, boolean.class, "LastData", false, "LAST_DATA");
        public final static Property Discovery = new Property(4, boolean.class, "Discovery", false, "DISCOVERY");
        public final static Property StatusCode = new Property(5, Integer.class, "StatusCode", false, "STATUS_CODE");
        public final static Property Error = new Property(6, String.class, "Error", false, "ERROR");
        public final static Property IPAddress = new Property(7, String.class, "IPAddress", false, "IPADDRESS");
        public final static Property DnsStartTime = new Property(8, Long.class, "DnsStartTime", false, "DNS_START_TIME");
        public final static Property DnsEndTime = new Property(9, Long.class, "DnsEndTime", false, "DNS_END_TIME");
        public final static Property ConnectionStartTime = new Property(10, Long.class, "ConnectionStartTime", false, "CONNECTION_START_TIME");
        public final static Property ConnectionEndTime = new Property(11, Long.class, "ConnectionEndTime", false, "CONNECTION_END_TIME");
        public final static Property ExecutionTime = new Property(12, Long.class, "ExecutionTime", false, "EXECUTION_TIME");
        public final static Property ContentStartTime = new Property(13, Long.class, "ContentStartTime", false, "CONTENT_START_TIME");
        public final static Property ContentEndTime = new Property(14, Long.class, "ContentEndTime", false, "CONTENT_END_TIME");
        public final static Property ContentHash = new Property(15, String.class, "ContentHash", false, "CONTENT_HASH");
        public final static Property ContentLength = new Property(16, Long.class, "ContentLength", false, "CONTENT_LENGTH");
        public final static Property KeywordPresentFailed = new Property(17, String.class, "KeywordPresentFailed", false, "KEYWORD_PRESENT_FAILED");
        public final static Property KeywordNotPresentFailed = new Property(18, String.class, "KeywordNotPresentFailed", false, "KEYWORD_NOT_PRESENT_FAILED");
        public final static Property RegexFailed = new Property(19, String.class, "RegexFailed", false, "REGEX_FAILED");
        public final static Property RequestMessageHeader = new Property(20, String.class, "RequestMessageHeader", false, "REQUEST_MESSAGE_HEADER");
        public final static Property ResponseMessageHeader = new Property(21, String.class, "ResponseMessageHeader", false, "RESPONSE_MESSAGE_HEADER");
    }

    /**
     * Null until the first call to _queryUrlMonitor_UrlMonitorDataList builds it under the DAO's
     * lock; after that it is reused for every key.
     */
    private Query<UrlMonitorData> urlMonitor_UrlMonitorDataListQuery;

    public UrlMonitorDataDao(DaoConfig config) {
        super(config);
    }
    
    public UrlMonitorDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is applied to both the table and its index, so calling with true on an
        // existing schema changes nothing, while calling with false makes SQLite fail if either
        // already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id an alias of SQLite's rowid, so an insert with a null id
        // gets the next rowid. The unique index on (URL_MONITOR_KEY, TIME, LAST_DATA) lets key "a"
        // at time 1000 have one row with LAST_DATA 0 and one with 1, but makes any third row with
        // that key and time fail.
        db.execSQL("CREATE TABLE " + constraint + "'URL_MONITOR_DATA' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'URL_MONITOR_KEY' TEXT NOT NULL ," + // 1: UrlMonitorKey
                "'TIME' INTEGER NOT NULL ," + // 2: Time
                "'LAST_DATA' INTEGER NOT NULL ," + // 3: LastData
                "'DISCOVERY' INTEGER NOT NULL ," + // 4: Discovery
                "'STATUS_CODE' INTEGER," + // 5: StatusCode
                "'ERROR' TEXT," + // 6: Error
                "'IPADDRESS' TEXT," + // 7: IPAddress
                "'DNS_START_TIME' INTEGER," + // 8: DnsStartTime
                "'DNS_END_TIME' INTEGER," + // 9: DnsEndTime
                "'CONNECTION_START_TIME' INTEGER," + // 10: ConnectionStartTime
                "'CONNECTION_END_TIME' INTEGER," + // 11: ConnectionEndTime
                "'EXECUTION_TIME' INTEGER," + // 12: ExecutionTime
                "'CONTENT_START_TIME' INTEGER," + // 13: ContentStartTime
                "'CONTENT_END_TIME' INTEGER," + // 14: ContentEndTime
                "'CONTENT_HASH' TEXT," + // 15: ContentHash
                "'CONTENT_LENGTH' INTEGER," + // 16: ContentLength
                "'KEYWORD_PRESENT_FAILED' TEXT," + // 17: KeywordPresentFailed
                "'KEYWORD_NOT_PRESENT_FAILED' TEXT," + // 18: KeywordNotPresentFailed
                "'REGEX_FAILED' TEXT," + // 19: RegexFailed
                "'REQUEST_MESSAGE_HEADER' TEXT," + // 20: RequestMessageHeader
                "'RESPONSE_MESSAGE_HEADER' TEXT);"); // 21: ResponseMessageHeader
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_URL_MONITOR_DATA_URL_MONITOR_KEY_TIME_LAST_DATA " +
                "ON URL_MONITOR_DATA" +
                " (URL_MONITOR_KEY,TIME,LAST_DATA);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // In SQLite, dropping the table also removes the unique index that createTable added, so
        // no separate drop is needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'URL_MONITOR_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UrlMonitorData entity) {
        // The statement is reused across entities, and nullable fields below are bound only when
        // present. Without this clear, a null field would keep the previous entity's value instead
        // of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound (NULL), so SQLite assigns the rowid that
        // updateKeyAfterInsert later stores.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's bindString rejects null with IllegalArgumentException, so the key must be set
        // before insert, matching its NOT NULL column.
        stmt.bindString(2, entity.getUrlMonitorKey());
        stmt.bindLong(3, entity.getTime());
        // true is written as 1 and false as 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(4, entity.getLastData() ? 1L: 0L);
        stmt.bindLong(5, entity.getDiscovery() ? 1L: 0L);
 
        // From here on, each nullable field is bound only when non-null; otherwise it stays NULL
        // thanks to clearBindings. The Integer status code is widened to long for bindLong.
        Integer StatusCode = entity.getStatusCode();
        if (StatusCode != null) {
            stmt.bindLong(6, StatusCode);
        }
 
        String Error = entity.getError();
        if (Error != null) {
            stmt.bindString(7, Error);
        }
 
        String IPAddress = entity.getIPAddress();
        if (IPAddress != null) {
            stmt.bindString(8, IPAddress);
        }
 
        Long dnsStartTime = entity.getDnsStartTime();
        if (dnsStartTime != null) {
            stmt.bindLong(9, dnsStartTime);
        }
 
        Long dnsEndTime = entity.getDnsEndTime();
        if (dnsEndTime != null) {
            stmt.bindLong(10, dnsEndTime);
        }
 
        Long ConnectionStartTime = entity.getConnectionStartTime();
        if (ConnectionStartTime != null) {
            stmt.bindLong(11, ConnectionStartTime);
        }
 
        Long ConnectionEndTime = entity.getConnectionEndTime();
        if (ConnectionEndTime != null) {
            stmt.bindLong(12, ConnectionEndTime);
        }
 
        Long ExecutionTime = entity.getExecutionTime();
        if (ExecutionTime != null) {
            stmt.bindLong(13, ExecutionTime);
        }
 
        Long contentStartTime = entity.getContentStartTime();
        if (contentStartTime != null) {
            stmt.bindLong(14, contentStartTime);
        }
 
        Long ContentEndTime = entity.getContentEndTime();
        if (ContentEndTime != null) {
            stmt.bindLong(15, ContentEndTime);
        }
 
        String contentHash = entity.getContentHash();
        if (contentHash != null) {
            stmt.bindString(16, contentHash);
        }
 
        Long ContentLength = entity.getContentLength();
        if (ContentLength != null) {
            stmt.bindLong(17, ContentLength);
        }
 
        String keywordPresentFailed = entity.getKeywordPresentFailed();
        if (keywordPresentFailed != null) {
            stmt.bindString(18, keywordPresentFailed);
        }
 
        String KeywordNotPresentFailed = entity.getKeywordNotPresentFailed();
        if (KeywordNotPresentFailed != null) {
            stmt.bindString(19, KeywordNotPresentFailed);
        }
 
        String RegexFailed = entity.getRegexFailed();
        if (RegexFailed != null) {
            stmt.bindString(20, RegexFailed);
        }
 
        String RequestMessageHeader = entity.getRequestMessageHeader();
        if (RequestMessageHeader != null) {
            stmt.bindString(21, RequestMessageHeader);
        }
 
        String ResponseMessageHeader = entity.getResponseMessageHeader();
        if (ResponseMessageHeader != null) {
            stmt.bindString(22, ResponseMessageHeader);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns; offset lets a caller read these columns
        // when they follow others in a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UrlMonitorData readEntity(Cursor cursor, int offset) {
        // The arguments must follow the entity constructor's parameter order, each read from
        // offset plus its Property ordinal; with offset 0, ERROR comes from column 6 and
        // RESPONSE_MESSAGE_HEADER from column 21. Each nullable column is checked with isNull
        // first, because getLong or getInt would turn NULL into 0.
        UrlMonitorData entity = new UrlMonitorData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // UrlMonitorKey
            cursor.getLong(offset + 2), // Time
            cursor.getShort(offset + 3) != 0, // LastData
            cursor.getShort(offset + 4) != 0, // Discovery
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // StatusCode
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // Error
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // IPAddress
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // dnsStartTime
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // dnsEndTime
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // ConnectionStartTime
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // ConnectionEndTime
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // ExecutionTime
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // contentStartTime
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // ContentEndTime
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // contentHash
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // ContentLength
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // keywordPresentFailed
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // KeywordNotPresentFailed
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // RegexFailed
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // RequestMessageHeader
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21) // ResponseMessageHeader
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UrlMonitorData entity, int offset) {
        // Refills an existing instance instead of allocating one; its column mapping mirrors the
        // constructor version above, so both must be edited together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // No isNull check is needed here because the column is NOT NULL.
        entity.setUrlMonitorKey(cursor.getString(offset + 1));
        entity.setTime(cursor.getLong(offset + 2));
        // getShort != 0 decodes the 1/0 written by bindValues.
        entity.setLastData(cursor.getShort(offset + 3) != 0);
        entity.setDiscovery(cursor.getShort(offset + 4) != 0);
        entity.setStatusCode(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setError(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIPAddress(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDnsStartTime(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setDnsEndTime(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setConnectionStartTime(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setConnectionEndTime(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setExecutionTime(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setContentStartTime(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setContentEndTime(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setContentHash(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setContentLength(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setKeywordPresentFailed(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setKeywordNotPresentFailed(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setRegexFailed(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setRequestMessageHeader(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setResponseMessageHeader(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UrlMonitorData entity, long rowId) {
        // rowId equals _id because of the rowid alias; storing it on the entity lets later updates
        // and deletes find the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UrlMonitorData entity) {
        // Returns null for a null entity instead of throwing; otherwise it returns the id, which
        // is null before the first insert.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "UrlMonitorDataList" to-many relationship of UrlMonitor. */
    public List<UrlMonitorData> _queryUrlMonitor_UrlMonitorDataList(String UrlMonitorKey) {
        // The lock covers only the lazy build, so two threads cannot both create the shared query;
        // that shared instance is never run directly.
        synchronized (this) {
            if (urlMonitor_UrlMonitorDataListQuery == null) {
                QueryBuilder<UrlMonitorData> queryBuilder = queryBuilder();
                // eq(null) creates positional parameter 0 ("URL_MONITOR_KEY = ?"), which each call
                // fills through setParameter.
                queryBuilder.where(Properties.UrlMonitorKey.eq(null));
                urlMonitor_UrlMonitorDataListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so setting the parameter does not
        // race with other threads using the cached query.
        Query<UrlMonitorData> query = urlMonitor_UrlMonitorDataListQuery.forCurrentThread();
        query.setParameter(0, UrlMonitorKey);
        // Loads every matching row eagerly; there is no ORDER BY, so the order is whatever SQLite
        // returns. A key stored at three times yields three entities.
        return query.list();
    }

}
