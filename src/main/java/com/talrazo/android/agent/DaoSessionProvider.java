/*
 * Lets a class hand out the DaoSession used for database access.
 */
package com.talrazo.android.agent;

import com.talrazo.android.agent.db.DaoSession;

interface DaoSessionProvider {
    DaoSession getDaoSession();
}
