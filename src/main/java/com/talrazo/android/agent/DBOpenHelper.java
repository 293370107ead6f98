/*
 * Provides one shared open helper for the agent's SQLite database file, created lazily from the
 * application context.
 */
package com.talrazo.android.agent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talrazo.android.agent.db.DaoMaster;

import org.apache.http.util.Args;

/**
 * This class stores the SQLiteOpenHelper instance. The onUpgrade method removes
 * all the previously stored data and creates the schema newly.
 *
 * This class uses Singleton pattern.
 */
final class DBOpenHelper extends DaoMaster.OpenHelper {

    private static final String TAG = "DBOpenHelper";

    private static final String DATABASE_NAME = "Database.sqlite";

    private static volatile DBOpenHelper dbOpenHelper = null;

    private DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null);
    }

    /**
     * Double-checked locking on the volatile field creates a single instance. Only the first
     * call's context is used, reduced to its application context so no Activity is kept alive.
     */
    static DBOpenHelper getInstance(Context context) {
        if (dbOpenHelper == null) {
            synchronized (DBOpenHelper.class) {
                if (dbOpenHelper == null) {
                    context = Args.notNull(context, "context").getApplicationContext();
                    if (context == null) {
                        throw new RuntimeException(
                                "Could not get Application context."
                        );
                    }
                    dbOpenHelper = new DBOpenHelper(context);
                }
            }
        }
        return dbOpenHelper;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version change drops all tables and recreates them, so stored configuration
        // and collected data are lost.
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }
}
