/*
 * Holds one name/value pair linked by UrlMonitorId to a UrlMonitor, plus greenDAO entity hooks.
 * __setDaoSession attaches the entity to a session and its UrlMonitorHeaderDao. After that,
 * getUrlMonitor loads the parent on demand and caches it, and delete, update and refresh forward
 * to that DAO. Until the entity is attached, all four calls throw DaoException.
 */
package com.talrazo.android.agent.db;

import de.greenrobot.dao.DaoException;

public class UrlMonitorHeader {

    private Long id;
    /**
     * A primitive long, so this foreign key is never null; setUrlMonitor keeps it in step with the
     * cached object.
     */
    private long UrlMonitorId;
    private String Name;
    private String Value;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient UrlMonitorHeaderDao myDao;

    private UrlMonitor urlMonitor;
    /**
     * Holds the id the cached urlMonitor was loaded for. It is null when nothing has been loaded;
     * when it differs from UrlMonitorId, getUrlMonitor reloads.
     */
    private Long urlMonitor__resolvedKey;

    public UrlMonitorHeader() {
    }

    public UrlMonitorHeader(Long id) {
        this.id = id;
    }

    public UrlMonitorHeader(Long id, long UrlMonitorId, String Name, String Value) {
        this.id = id;
        this.UrlMonitorId = UrlMonitorId;
        this.Name = Name;
        this.Value = Value;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null also clears myDao, which detaches the entity so the DAO calls below throw.
        myDao = daoSession != null ? daoSession.getUrlMonitorHeaderDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUrlMonitorId() {
        return UrlMonitorId;
    }

    public void setUrlMonitorId(long UrlMonitorId) {
        this.UrlMonitorId = UrlMonitorId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String Value) {
        this.Value = Value;
    }

    /** To-one relationship, resolved on first access. */
    public UrlMonitor getUrlMonitor() {
        long __key = this.UrlMonitorId;
        // Reloads when nothing is cached or the foreign key has changed; for example, after
        // loading id 5, setUrlMonitorId(7) makes the next call load id 7.
        if (urlMonitor__resolvedKey == null || !urlMonitor__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UrlMonitorDao targetDao = daoSession.getUrlMonitorDao();
            // If no monitor has this id, load returns null, and that null is cached for the key
            // until the key changes.
            UrlMonitor urlMonitorNew = targetDao.load(__key);
            synchronized (this) {
                urlMonitor = urlMonitorNew;
            	urlMonitor__resolvedKey = __key;
            }
        }
        return urlMonitor;
    }

    public void setUrlMonitor(UrlMonitor urlMonitor) {
        if (urlMonitor == null) {
            throw new DaoException("To-one property 'UrlMonitorId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.urlMonitor = urlMonitor;
            // getId returns a Long that is unboxed here, so a monitor without an id, such as one
            // not yet inserted, throws NullPointerException.
            UrlMonitorId = urlMonitor.getId();
            urlMonitor__resolvedKey = UrlMonitorId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Throws both when the entity was never attached and after __setDaoSession(null).
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
