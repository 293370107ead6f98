/*
 * Defines the database schema for the five URL monitor tables and opens sessions over it. The
 * constructor registers each DAO class, building the per-DAO config map that every new DaoSession
 * clones. OpenHelper creates all tables on a fresh database, while DevOpenHelper upgrades by
 * dropping and recreating them, so stored rows do not survive a version change.
 */
package com.talrazo.android.agent.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper; raising it makes an existing database go through onUpgrade.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, tables that already exist are left alone instead of raising an
        // error.
        UrlMonitorDao.createTable(db, ifNotExists);
        UrlMonitorHeaderDao.createTable(db, ifNotExists);
        UrlMonitorPostParamDao.createTable(db, ifNotExists);
        UrlMonitorKeywordDao.createTable(db, ifNotExists);
        UrlMonitorDataDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, absent tables are skipped; onUpgrade passes true.
        UrlMonitorDao.dropTable(db, ifExists);
        UrlMonitorHeaderDao.dropTable(db, ifExists);
        UrlMonitorPostParamDao.dropTable(db, ifExists);
        UrlMonitorKeywordDao.dropTable(db, ifExists);
        UrlMonitorDataDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // A fresh database has no tables, so false is passed and an unexpected existing table
            // raises an error.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds the DaoConfig that newSession hands to DaoSession; a DAO
        // missing here makes DaoSession's constructor fail on its config lookup.
        registerDaoClass(UrlMonitorDao.class);
        registerDaoClass(UrlMonitorHeaderDao.class);
        registerDaoClass(UrlMonitorPostParamDao.class);
        registerDaoClass(UrlMonitorKeywordDao.class);
        registerDaoClass(UrlMonitorDataDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // The default session caches entities per session, so loading the same row twice in one
        // session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
