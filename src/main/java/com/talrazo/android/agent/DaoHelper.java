package com.talrazo.android.agent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talrazo.android.agent.db.DaoMaster;
import com.talrazo.android.agent.util.Android;

/**
 * This class stores the DaoMaster instance. This class also uses a SQLiteDatabase object
 * initially for initializing the DaoMaster object.
 *
 * This class uses Singleton pattern.
 */
final class DaoHelper {
    private static volatile DaoMaster daoMaster;

    private DaoHelper(){

    }

    /**
     * Must not run on the main thread, because opening the database can create or upgrade it.
     * Write-ahead logging is enabled once, before DaoMaster wraps the database, so reads can
     * proceed alongside writes.
     */
    static DaoMaster getDaoMaster(Context context) {
        Android.denyUIThreadAccess();
        if (daoMaster == null) {
            synchronized (DaoHelper.class) {
                if (daoMaster == null) {
                    DBOpenHelper dbOpenHelper = DBOpenHelper.getInstance(context);
                    SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
                    database.enableWriteAheadLogging();
                    daoMaster = new DaoMaster(database);
                }
            }
        }
        return daoMaster;
    }
}
