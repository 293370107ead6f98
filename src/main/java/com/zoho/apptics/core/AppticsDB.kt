package com.zoho.apptics.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * SQLite requires a default to add a NOT NULL column. Existing rows get 0.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE AppticsUserInfo ADD COLUMN fromOldSDK INTEGER NOT NULL DEFAULT 0")
    }
}

/**
 * Existing rows in all three tables get sessionStartTime 0.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE EngagementStats ADD COLUMN sessionStartTime INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE CrashStats ADD COLUMN sessionStartTime INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE NonFatalStats ADD COLUMN sessionStartTime INTEGER NOT NULL DEFAULT 0")
    }
}

/**
 * Existing users get empty orgId and appticsOrgId.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE AppticsUserInfo ADD COLUMN orgId TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE AppticsUserInfo ADD COLUMN appticsOrgId TEXT NOT NULL DEFAULT ''")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE CrashStats ADD COLUMN isJsCrash INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE NonFatalStats ADD COLUMN isJsException INTEGER NOT NULL DEFAULT 0")
    }
}

/**
 * Migration from version 5 to 6 of the database.
 * This migration renames the tables CrashStats and NonFatalStats to temporary tables,
 * creates new tables CrashStats and NonFatalStats with the updated schema,
 * inserts the data back into the new tables from the temporary tables and drops the temporary tables.
 * Finally, it adds the new table ANRStats with all the required columns.
 */
val MIGRATION_5_6 = object :Migration(5,6){
    // SQLite's ALTER TABLE cannot drop or redefine columns, so the tables are rebuilt. Columns
    // left out of the new schema, isJsCrash and isJsException from 4→5, are dropped with their
    // data.
    override fun migrate(database: SupportSQLiteDatabase) {

        // Renaming first frees the names. Otherwise CREATE TABLE IF NOT EXISTS would do nothing
        // and the old schema would stay.
        database.execSQL("ALTER TABLE CrashStats RENAME TO temp_CrashStats")

        database.execSQL("ALTER TABLE NonFatalStats RENAME TO temp_NonFatalStats")

        database.execSQL("CREATE TABLE IF NOT EXISTS `CrashStats` (`deviceRowId` INTEGER NOT NULL, " +
                "`userRowId` INTEGER NOT NULL, " +
                "`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`crashJson` TEXT NOT NULL, " +
                "`syncFailedCounter` INTEGER NOT NULL, " +
                "`sessionStartTime` INTEGER NOT NULL)")

        database.execSQL("CREATE TABLE IF NOT EXISTS `NonFatalStats` (`deviceRowId` INTEGER NOT NULL, " +
                "`userRowId` INTEGER NOT NULL, " +
                "`sessionId` INTEGER NOT NULL, " +
                "`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`nonFatalJson` TEXT NOT NULL, " +
                "`syncFailedCounter` INTEGER NOT NULL, " +
                "`sessionStartTime` INTEGER NOT NULL)")


        // rowId is copied explicitly so existing ids are kept and AUTOINCREMENT continues above
        // them.
        database.execSQL("INSERT INTO `CrashStats` (`deviceRowId`, `userRowId`, `rowId`, `crashJson`, `syncFailedCounter`, `sessionStartTime`) " +
                "SELECT `deviceRowId`, `userRowId`, `rowId`, `crashJson`, `syncFailedCounter`, `sessionStartTime` FROM temp_CrashStats")

        database.execSQL("INSERT INTO `NonFatalStats`" +
                "(`deviceRowId`,`userRowId`,`sessionId`,`rowId`, `nonFatalJson`, `syncFailedCounter`, `sessionStartTime`) " +
                "SELECT `deviceRowId`,`userRowId`,`sessionId`, `rowId`, `nonFatalJson`, `syncFailedCounter`,`sessionStartTime` FROM temp_NonFatalStats")

        // Temporary tables are dropped only after their rows are copied.
        database.execSQL("DROP TABLE temp_CrashStats")

        database.execSQL("DROP TABLE temp_NonFatalStats")

        database.execSQL("CREATE TABLE IF NOT EXISTS `ANRStats` (`deviceRowId` INTEGER NOT NULL," +
                " `userRowId` INTEGER NOT NULL," +
                " `timeStamp` INTEGER NOT NULL," +
                " `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`anrJson` TEXT NOT NULL, " +
                "`syncFailedCounter` INTEGER NOT NULL, " +
                "`sessionStartTime` INTEGER NOT NULL)")
    }
}

/**
 * Migration from version 6 to 7 of the database.
 * This migration handles the addition of a new table PNStats and the renaming of the table AppticsUserInfo to a temporary table.
 * Then create new table AppticsUserInfo with updated schema and a unique index on userId and orgId,
 * insert data back into the new table from the temporary table and drop the temporary table.
 */
val MIGRATION_6_7 = object :Migration(6,7){
    override fun migrate(database: SupportSQLiteDatabase) {

        database.execSQL("CREATE TABLE IF NOT EXISTS `PNStats` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT " +
                "NOT NULL, `deviceRowId` INTEGER NOT NULL, `isAnon` INTEGER NOT NULL, `status` INTEGER NOT NULL, " +
                "`timeStamp` INTEGER NOT NULL, " +
                "`notificationId` INTEGER NOT NULL, `syncFailedCounter` INTEGER NOT NULL)")

        // Rebuilt like the 5→6 tables so the new isCustomerTracked column and the unique index can
        // be added.
        database.execSQL("ALTER TABLE AppticsUserInfo RENAME TO temp_AppticsUserInfo")

        database.execSQL("CREATE TABLE IF NOT EXISTS `AppticsUserInfo` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`userId` TEXT NOT NULL, `appVersionId` TEXT NOT NULL, `isCurrent` INTEGER NOT NULL, " +
                "`appticsUserId` TEXT NOT NULL, `orgId` TEXT NOT NULL, `appticsOrgId` TEXT NOT NULL, " +
                "`fromOldSDK` INTEGER NOT NULL, `isCustomerTracked` INTEGER NOT NULL)")

        // The index exists before the copy, so duplicate (userId, orgId) pairs in the old table
        // make the INSERT fail and the migration abort.
        database.execSQL("CREATE UNIQUE INDEX index_AppticsUserInfo_userId_orgId " +
                "ON `AppticsUserInfo` (`userId`, `orgId`)")

        // Every migrated user gets isCustomerTracked = 1. rowId is kept so references by userRowId
        // in other tables stay valid.
        database.execSQL("INSERT INTO `AppticsUserInfo` (`rowId`, `userId`, `appVersionId`, `isCurrent`, `appticsUserId`, `orgId`, `appticsOrgId`, `fromOldSDK`, `isCustomerTracked`)" +
                " SELECT `rowId`, `userId`, `appVersionId`, `isCurrent`, `appticsUserId`, `orgId`, `appticsOrgId`, `fromOldSDK`, 1 FROM temp_AppticsUserInfo")

        database.execSQL("DROP TABLE temp_AppticsUserInfo")
    }
}
