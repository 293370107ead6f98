/*
 * Maps UrlMonitor objects to rows of the SQLite table URL_MONITOR and back, for greenDAO's
 * AbstractDao base class. createTable and dropTable manage the schema, and the unique index on KEY
 * lets at most one row hold a given key. On writes, bindValues fills a statement from the entity;
 * on reads, readEntity builds or refills an entity from a cursor. Both rely on one shared column
 * order: a column's Properties ordinal is its cursor position and is one less than its statement
 * index. The DaoSession given to the constructor is handed to each entity the base class attaches.
 */
package com.talrazo.android.agent.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "URL_MONITOR".
*/
public class UrlMonitorDao extends AbstractDao<UrlMonitor, Long> {

    /**
     * createTable (for the table and its index) and dropTable write this name as literal text, so
     * renaming the table means changing every one of those strings along with this constant.
     */
    public static final String TABLENAME = "URL_MONITOR";

    /**
     * Properties of entity UrlMonitor.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is both the cursor position read at offset plus that ordinal and the
         * statement index bound in bindValues minus one. Regex, for example, has ordinal 18, is
         * read from offset + 18 and is bound at index 19. Only Id is flagged as the primary key,
         * and it maps to the column _id rather than ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "Key", false, "KEY");
        public final static Property Discovery = new Property(2, boolean.class, "Discovery", false, "DISCOVERY");
        public final static Property UpdatedTime = new Property(3, long.class, "UpdatedTime", false, "UPDATED_TIME");
        public final static Property Label = new Property(4, String.class, "Label", false, "LABEL");
        public final static Property Url = new Property(5, String.class, "Url", false, "URL");
        public final static Property Interval = new Property(6, long.class, "Interval", false, "INTERVAL");
        public final static Property Timeout = new Property(7, int.class, "Timeout", false, "TIMEOUT");
        public final static Property Method = new Property(8, String.class, "Method", false, "METHOD");
        public final static Property PostType = new Property(9, String.class, "PostType", false, "POST_TYPE");
        public final static Property PostContent = new Property(10, String.class, "PostContent", false, "POST_CONTENT");
        public final static Property Username = new Property(11, String.class, "Username", false, "USERNAME");
        public final static Property Password = new Property(12, String.class, "Password", false, "PASSWORD");
        /**
         * Java booleans such as this one are stored in INTEGER NOT NULL columns as 1 or 0.
         */
        public final static Property AuthoritativeDns = new Property(13, boolean.class, "AuthoritativeDns", false, "AUTHORITATIVE_DNS");
        public final static Property UserAgent = new Property(14, String.class, "UserAgent", false, "USER_AGENT");
        public final static Property ContentModified = new Property(15, boolean.class, "ContentModified", false, "CONTENT_MODIFIED");
        public final static Property ContentChanged = new Property(16, boolean.class, "ContentChanged", false, "CONTENT_CHANGED");
        public final static Property KeywordsCaseSensitive = new Property(17, boolean.class, "KeywordsCaseSensitive", false, "KEYWORDS_CASE_SENSITIVE");
        public final static Property Regex = new Property(18, String.class, "Regex", false, "REGEX");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then passes that null
     * on to each entity.
     */
    private DaoSession daoSession;


    public UrlMonitorDao(DaoConfig config) {
        super(config);
    }
    
    public UrlMonitorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is reused for the CREATE INDEX below, so with ifNotExists set, running
        // this on an existing schema fails on neither statement.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only POST_TYPE, POST_CONTENT, USERNAME, PASSWORD, USER_AGENT and REGEX allow NULL, and
        // these six are the only ones bindValues null-checks and readEntity tests with isNull. Any
        // change to nullability has to be made in all three places.
        db.execSQL("CREATE TABLE " + constraint + "'URL_MONITOR' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'KEY' TEXT NOT NULL ," + // 1: Key
                "'DISCOVERY' INTEGER NOT NULL ," + // 2: Discovery
                "'UPDATED_TIME' INTEGER NOT NULL ," + // 3: UpdatedTime
                "'LABEL' TEXT NOT NULL ," + // 4: Label
                "'URL' TEXT NOT NULL ," + // 5: Url
                "'INTERVAL' INTEGER NOT NULL ," + // 6: Interval
                "'TIMEOUT' INTEGER NOT NULL ," + // 7: Timeout
                "'METHOD' TEXT NOT NULL ," + // 8: Method
                "'POST_TYPE' TEXT," + // 9: PostType
                "'POST_CONTENT' TEXT," + // 10: PostContent
                "'USERNAME' TEXT," + // 11: Username
                "'PASSWORD' TEXT," + // 12: Password
                "'AUTHORITATIVE_DNS' INTEGER NOT NULL ," + // 13: AuthoritativeDns
                "'USER_AGENT' TEXT," + // 14: UserAgent
                "'CONTENT_MODIFIED' INTEGER NOT NULL ," + // 15: ContentModified
                "'CONTENT_CHANGED' INTEGER NOT NULL ," + // 16: ContentChanged
                "'KEYWORDS_CASE_SENSITIVE' INTEGER NOT NULL ," + // 17: KeywordsCaseSensitive
                "'REGEX' TEXT);"); // 18: Regex
        // A second insert with a KEY value already in the table violates this unique index and is
        // rejected by SQLite.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_URL_MONITOR_KEY ON URL_MONITOR"
                + " (KEY);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping the table also removes IDX_URL_MONITOR_KEY, because SQLite drops a table's
        // indexes with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'URL_MONITOR'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UrlMonitor entity) {
        // A reused statement keeps the previous entity's bindings, so clearing comes first. Every
        // parameter skipped below because its value is null is then written as SQL NULL rather
        // than the last entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // When the id is null, index 1 stays unbound. SQLite then assigns a new rowid to the
        // INTEGER PRIMARY KEY column, and updateKeyAfterInsert copies it back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's bindString rejects null, so Key, Label, Url and Method must be non-null before
        // an insert or update, matching their NOT NULL columns.
        stmt.bindString(2, entity.getKey());
        // true is stored as 1 and false as 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(3, entity.getDiscovery() ? 1L: 0L);
        stmt.bindLong(4, entity.getUpdatedTime());
        stmt.bindString(5, entity.getLabel());
        stmt.bindString(6, entity.getUrl());
        stmt.bindLong(7, entity.getInterval());
        stmt.bindLong(8, entity.getTimeout());
        stmt.bindString(9, entity.getMethod());
 
        // Each nullable text field is bound only when present; otherwise clearBindings has already
        // left it as NULL.
        String PostType = entity.getPostType();
        if (PostType != null) {
            stmt.bindString(10, PostType);
        }
 
        String PostContent = entity.getPostContent();
        if (PostContent != null) {
            stmt.bindString(11, PostContent);
        }
 
        String Username = entity.getUsername();
        if (Username != null) {
            stmt.bindString(12, Username);
        }
 
        String Password = entity.getPassword();
        if (Password != null) {
            stmt.bindString(13, Password);
        }
        stmt.bindLong(14, entity.getAuthoritativeDns() ? 1L: 0L);
 
        String UserAgent = entity.getUserAgent();
        if (UserAgent != null) {
            stmt.bindString(15, UserAgent);
        }
        stmt.bindLong(16, entity.getContentModified() ? 1L: 0L);
        stmt.bindLong(17, entity.getContentChanged() ? 1L: 0L);
        stmt.bindLong(18, entity.getKeywordsCaseSensitive() ? 1L: 0L);
 
        String Regex = entity.getRegex();
        if (Regex != null) {
            stmt.bindString(19, Regex);
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(UrlMonitor entity) {
        // The base class runs its own attach step first, and the entity then receives the session
        // held by this DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id column at the offset; a NULL there gives a null key instead of 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UrlMonitor readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order 0 through 18, so adding or reordering a column
        // means updating this argument list, the UrlMonitor constructor and Properties together.
        // Example: with offset 3, Key is read from cursor column 4.
        UrlMonitor entity = new UrlMonitor( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // Key
            cursor.getShort(offset + 2) != 0, // Discovery
            cursor.getLong(offset + 3), // UpdatedTime
            cursor.getString(offset + 4), // Label
            cursor.getString(offset + 5), // Url
            cursor.getLong(offset + 6), // Interval
            cursor.getInt(offset + 7), // Timeout
            cursor.getString(offset + 8), // Method
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // PostType
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // PostContent
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // Username
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // Password
            cursor.getShort(offset + 13) != 0, // AuthoritativeDns
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // UserAgent
            cursor.getShort(offset + 15) != 0, // ContentModified
            cursor.getShort(offset + 16) != 0, // ContentChanged
            cursor.getShort(offset + 17) != 0, // KeywordsCaseSensitive
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // Regex
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UrlMonitor entity, int offset) {
        // Overwrites every field of an existing entity in place, using the same columns and null
        // handling as the constructing readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.getString(offset + 1));
        entity.setDiscovery(cursor.getShort(offset + 2) != 0);
        entity.setUpdatedTime(cursor.getLong(offset + 3));
        entity.setLabel(cursor.getString(offset + 4));
        entity.setUrl(cursor.getString(offset + 5));
        entity.setInterval(cursor.getLong(offset + 6));
        entity.setTimeout(cursor.getInt(offset + 7));
        entity.setMethod(cursor.getString(offset + 8));
        entity.setPostType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPostContent(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setUsername(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPassword(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setAuthoritativeDns(cursor.getShort(offset + 13) != 0);
        entity.setUserAgent(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setContentModified(cursor.getShort(offset + 15) != 0);
        entity.setContentChanged(cursor.getShort(offset + 16) != 0);
        entity.setKeywordsCaseSensitive(cursor.getShort(offset + 17) != 0);
        entity.setRegex(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UrlMonitor entity, long rowId) {
        // Writes the rowid SQLite gave the new row into the entity and returns it as the key. An
        // entity inserted with a null id therefore holds its id afterward.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UrlMonitor entity) {
        // Returns null for a null entity, and also for an entity that has not been inserted yet
        // and still has a null id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true lets the base class run update operations for this entity type.
        return true;
    }

}
