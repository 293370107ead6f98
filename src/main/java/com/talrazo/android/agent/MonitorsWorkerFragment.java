/*
 * Retained, view-less fragment that owns one database session for the monitors screen and survives
 * configuration changes through setRetainInstance. The session is created lazily on first request,
 * with double-checked locking on a volatile field so that concurrent callers share one instance.
 */
package com.talrazo.android.agent;

import android.app.Fragment;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.talrazo.android.agent.db.DaoSession;
import com.talrazo.android.agent.util.Android;

public final class MonitorsWorkerFragment extends Fragment implements DaoSessionProvider {

    private final Object daoSessionLock = new Object();
    private volatile DaoSession daoSession;

    public MonitorsWorkerFragment() {
    }

    @Override
    @NonNull
    public DaoSession getDaoSession() {
        // The session must be requested off the UI thread, so the check runs before any database
        // work.
        Android.denyUIThreadAccess();
        if (daoSession == null) {
            synchronized (daoSessionLock) {
                if (daoSession == null) {
                    daoSession = DaoHelper.getDaoMaster(getActivity()).newSession();
                }
            }
        }
        return daoSession;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
