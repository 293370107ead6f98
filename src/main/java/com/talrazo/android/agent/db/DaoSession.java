/*
 * Bundles the DAOs for the five URL monitor entities into one session over a shared database, with
 * one identity scope per entity type. The constructor clones each config from DaoMaster so that
 * every session gets its own scope of the requested type. It then registers each DAO under its
 * entity class so generic calls such as insertOrReplace(entity) and queryBuilder(Class) can find
 * it. clear empties all five scopes, which the loader does before reloading.
 */
package com.talrazo.android.agent.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig urlMonitorDaoConfig;
    private final DaoConfig urlMonitorHeaderDaoConfig;
    private final DaoConfig urlMonitorPostParamDaoConfig;
    private final DaoConfig urlMonitorKeywordDaoConfig;
    private final DaoConfig urlMonitorDataDaoConfig;

    private final UrlMonitorDao urlMonitorDao;
    private final UrlMonitorHeaderDao urlMonitorHeaderDao;
    private final UrlMonitorPostParamDao urlMonitorPostParamDao;
    private final UrlMonitorKeywordDao urlMonitorKeywordDao;
    private final UrlMonitorDataDao urlMonitorDataDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope separate from the master's config and from
        // other sessions.
        urlMonitorDaoConfig = daoConfigMap.get(UrlMonitorDao.class).clone();
        // The scope type chosen by the caller applies equally to all five DAOs.
        urlMonitorDaoConfig.initIdentityScope(type);

        urlMonitorHeaderDaoConfig = daoConfigMap.get(UrlMonitorHeaderDao.class).clone();
        urlMonitorHeaderDaoConfig.initIdentityScope(type);

        urlMonitorPostParamDaoConfig = daoConfigMap.get(UrlMonitorPostParamDao.class).clone();
        urlMonitorPostParamDaoConfig.initIdentityScope(type);

        urlMonitorKeywordDaoConfig = daoConfigMap.get(UrlMonitorKeywordDao.class).clone();
        urlMonitorKeywordDaoConfig.initIdentityScope(type);

        urlMonitorDataDaoConfig = daoConfigMap.get(UrlMonitorDataDao.class).clone();
        urlMonitorDataDaoConfig.initIdentityScope(type);

        // Each DAO gets this session so the entities it loads can be attached to it and resolve
        // their relations through it, as UrlMonitor does.
        urlMonitorDao = new UrlMonitorDao(urlMonitorDaoConfig, this);
        urlMonitorHeaderDao = new UrlMonitorHeaderDao(urlMonitorHeaderDaoConfig, this);
        urlMonitorPostParamDao = new UrlMonitorPostParamDao(urlMonitorPostParamDaoConfig, this);
        urlMonitorKeywordDao = new UrlMonitorKeywordDao(urlMonitorKeywordDaoConfig, this);
        urlMonitorDataDao = new UrlMonitorDataDao(urlMonitorDataDaoConfig, this);

        // Maps the entity class to its DAO; without this, the session's generic entity methods
        // cannot serve that class.
        registerDao(UrlMonitor.class, urlMonitorDao);
        registerDao(UrlMonitorHeader.class, urlMonitorHeaderDao);
        registerDao(UrlMonitorPostParam.class, urlMonitorPostParamDao);
        registerDao(UrlMonitorKeyword.class, urlMonitorKeywordDao);
        registerDao(UrlMonitorData.class, urlMonitorDataDao);
    }
    
    /**
     * Only drops cached entities; nothing in the database changes, and objects already handed out
     * keep their current field values.
     */
    public void clear() {
        urlMonitorDaoConfig.getIdentityScope().clear();
        urlMonitorHeaderDaoConfig.getIdentityScope().clear();
        urlMonitorPostParamDaoConfig.getIdentityScope().clear();
        urlMonitorKeywordDaoConfig.getIdentityScope().clear();
        urlMonitorDataDaoConfig.getIdentityScope().clear();
    }

    public UrlMonitorDao getUrlMonitorDao() {
        return urlMonitorDao;
    }

    public UrlMonitorHeaderDao getUrlMonitorHeaderDao() {
        return urlMonitorHeaderDao;
    }

    public UrlMonitorPostParamDao getUrlMonitorPostParamDao() {
        return urlMonitorPostParamDao;
    }

    public UrlMonitorKeywordDao getUrlMonitorKeywordDao() {
        return urlMonitorKeywordDao;
    }

    public UrlMonitorDataDao getUrlMonitorDataDao() {
        return urlMonitorDataDao;
    }

}
