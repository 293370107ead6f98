package com.talrazo.android.agent.db;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * One monitor configuration. Headers, post params and keywords link by id; data rows link by Key.
 */
public class UrlMonitor {

    /**
     * Row id; a null id means the entity has not been inserted yet.
     */
    private Long id;
    /**
     * Data rows reference the monitor through this value, not through id.
     */
    private String Key;
    private boolean Discovery;
    private long UpdatedTime;
    private String Label;
    private String Url;
    private long Interval;
    private int Timeout;
    private String Method;
    private String PostType;
    private String PostContent;
    private String Username;
    private String Password;
    private boolean AuthoritativeDns;
    private String UserAgent;
    private boolean ContentModified;
    private boolean ContentChanged;
    private boolean KeywordsCaseSensitive;
    private String Regex;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient UrlMonitorDao myDao;

    /**
     * Each relation list is null until first read, and again after its reset method.
     */
    private List<UrlMonitorHeader> urlMonitorHeaderList;
    private List<UrlMonitorPostParam> urlMonitorPostParamList;
    private List<UrlMonitorKeyword> urlMonitorKeywordList;
    private List<UrlMonitorData> urlMonitorDataList;

    public UrlMonitor() {
    }

    public UrlMonitor(Long id) {
        this.id = id;
    }

    public UrlMonitor(Long id, String Key, boolean Discovery, long UpdatedTime, String Label, String Url, long Interval, int Timeout, String Method, String PostType, String PostContent, String Username, String Password, boolean AuthoritativeDns, String UserAgent, boolean ContentModified, boolean ContentChanged, boolean KeywordsCaseSensitive, String Regex) {
        this.id = id;
        this.Key = Key;
        this.Discovery = Discovery;
        this.UpdatedTime = UpdatedTime;
        this.Label = Label;
        this.Url = Url;
        this.Interval = Interval;
        this.Timeout = Timeout;
        this.Method = Method;
        this.PostType = PostType;
        this.PostContent = PostContent;
        this.Username = Username;
        this.Password = Password;
        this.AuthoritativeDns = AuthoritativeDns;
        this.UserAgent = UserAgent;
        this.ContentModified = ContentModified;
        this.ContentChanged = ContentChanged;
        this.KeywordsCaseSensitive = KeywordsCaseSensitive;
        this.Regex = Regex;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null also clears myDao, so delete, update and refresh then throw and unloaded
        // relations can't be resolved.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getUrlMonitorDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return Key;
    }

    /**
     * Changing Key doesn't reset an already loaded data list, which keeps the rows of the old key
     * until resetUrlMonitorDataList.
     */
    public void setKey(String Key) {
        this.Key = Key;
    }

    public boolean getDiscovery() {
        return Discovery;
    }

    public void setDiscovery(boolean Discovery) {
        this.Discovery = Discovery;
    }

    public long getUpdatedTime() {
        return UpdatedTime;
    }

    public void setUpdatedTime(long UpdatedTime) {
        this.UpdatedTime = UpdatedTime;
    }

    public String getLabel() {
        return Label;
    }

    public void setLabel(String Label) {
        this.Label = Label;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }

    public long getInterval() {
        return Interval;
    }

    public void setInterval(long Interval) {
        this.Interval = Interval;
    }

    public int getTimeout() {
        return Timeout;
    }

    public void setTimeout(int Timeout) {
        this.Timeout = Timeout;
    }

    public String getMethod() {
        return Method;
    }

    public void setMethod(String Method) {
        this.Method = Method;
    }

    public String getPostType() {
        return PostType;
    }

    public void setPostType(String PostType) {
        this.PostType = PostType;
    }

    public String getPostContent() {
        return PostContent;
    }

    public void setPostContent(String PostContent) {
        this.PostContent = PostContent;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String Username) {
        this.Username = Username;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String Password) {
        this.Password = Password;
    }

    public boolean getAuthoritativeDns() {
        return AuthoritativeDns;
    }

    public void setAuthoritativeDns(boolean AuthoritativeDns) {
        this.AuthoritativeDns = AuthoritativeDns;
    }

    public String getUserAgent() {
        return UserAgent;
    }

    public void setUserAgent(String UserAgent) {
        this.UserAgent = UserAgent;
    }

    public boolean getContentModified() {
        return ContentModified;
    }

    public void setContentModified(boolean ContentModified) {
        this.ContentModified = ContentModified;
    }

    public boolean getContentChanged() {
        return ContentChanged;
    }

    public void setContentChanged(boolean ContentChanged) {
        this.ContentChanged = ContentChanged;
    }

    public boolean getKeywordsCaseSensitive() {
        return KeywordsCaseSensitive;
    }

    public void setKeywordsCaseSensitive(boolean KeywordsCaseSensitive) {
        this.KeywordsCaseSensitive = KeywordsCaseSensitive;
    }

    public String getRegex() {
        return Regex;
    }

    public void setRegex(String Regex) {
        this.Regex = Regex;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<UrlMonitorHeader> getUrlMonitorHeaderList() {
        // A detached entity throws here only while the list is unloaded; a list loaded earlier is
        // still returned.
        if (urlMonitorHeaderList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UrlMonitorHeaderDao targetDao = daoSession.getUrlMonitorHeaderDao();
            // The query runs outside the lock, so two threads may both query. Only the first
            // result is kept, and both callers get that list.
            List<UrlMonitorHeader> urlMonitorHeaderListNew = targetDao._queryUrlMonitor_UrlMonitorHeaderList(id);
            synchronized (this) {
                if(urlMonitorHeaderList == null) {
                    urlMonitorHeaderList = urlMonitorHeaderListNew;
                }
            }
        }
        // The cached list doesn't follow later database changes until the reset method is called.
        return urlMonitorHeaderList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetUrlMonitorHeaderList() {
        // Synchronized on this, the same lock the getter uses when assigning, so a reset can't be
        // overwritten mid-assignment.
        urlMonitorHeaderList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<UrlMonitorPostParam> getUrlMonitorPostParamList() {
        if (urlMonitorPostParamList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UrlMonitorPostParamDao targetDao = daoSession.getUrlMonitorPostParamDao();
            List<UrlMonitorPostParam> urlMonitorPostParamListNew = targetDao._queryUrlMonitor_UrlMonitorPostParamList(id);
            synchronized (this) {
                if(urlMonitorPostParamList == null) {
                    urlMonitorPostParamList = urlMonitorPostParamListNew;
                }
            }
        }
        return urlMonitorPostParamList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetUrlMonitorPostParamList() {
        urlMonitorPostParamList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<UrlMonitorKeyword> getUrlMonitorKeywordList() {
        if (urlMonitorKeywordList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UrlMonitorKeywordDao targetDao = daoSession.getUrlMonitorKeywordDao();
            List<UrlMonitorKeyword> urlMonitorKeywordListNew = targetDao._queryUrlMonitor_UrlMonitorKeywordList(id);
            synchronized (this) {
                if(urlMonitorKeywordList == null) {
                    urlMonitorKeywordList = urlMonitorKeywordListNew;
                }
            }
        }
        return urlMonitorKeywordList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetUrlMonitorKeywordList() {
        urlMonitorKeywordList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<UrlMonitorData> getUrlMonitorDataList() {
        if (urlMonitorDataList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UrlMonitorDataDao targetDao = daoSession.getUrlMonitorDataDao();
            // Queried by Key, unlike the other relations, which query by id.
            List<UrlMonitorData> urlMonitorDataListNew = targetDao._queryUrlMonitor_UrlMonitorDataList(Key);
            synchronized (this) {
                if(urlMonitorDataList == null) {
                    urlMonitorDataList = urlMonitorDataListNew;
                }
            }
        }
        return urlMonitorDataList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetUrlMonitorDataList() {
        urlMonitorDataList = null;
    }

    /**
     * Convenient method to delete this object from its repository.
     * Entity must be attached to an entity context.
     */
    public void delete() {
        // Requires an entity attached through __setDaoSession; a freshly constructed one throws.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient method to update this object in its repository.
     * Entity must be attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient method to refresh this object with its repository.
     * Entity must be attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Overwrites this object's fields with the stored row; the entity must be attached.
        myDao.refresh(this);
    }

}
