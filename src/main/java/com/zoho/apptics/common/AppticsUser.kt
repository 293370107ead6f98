/*
 * Gives the public user API. The calls that change users launch their task on a fresh
 * Dispatchers.IO coroutine and return at once, so a query made right afterwards may not yet see
 * the change. The queries use runBlocking and hold the calling thread until their task finishes.
 */
package com.zoho.apptics.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object AppticsUser {
    fun setUser(userId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            setUserTask(userId)
        }
    }

    fun setUserWithOrgId(userId: String, orgId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            setUserWithOrgIdTask(userId, orgId)
        }
    }

    /**
     * orgId may be null and is passed to removeUserTask unchanged.
     */
    fun removeUser(userId: String, orgId: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            removeUserTask(userId, orgId)
        }
    }

    fun removeCurrentUser() {
        CoroutineScope(Dispatchers.IO).launch {
            removeCurrentUserTask()
        }
    }

    /**
     * Blocks the calling thread for as long as currentUserTask runs.
     */
    fun getCurrentUser() = runBlocking {
        currentUserTask()
    }

    fun getCurrentUserWithOrgId() = runBlocking {
        currentUserWithOrgIdTask()
    }

    /**
     * Returns the current user's org tracking status.
     * @return true if org is tracked, false otherwise.
     */
    fun getCurrentUserOrgTrackingStatus() = runBlocking {
        currentUserOrgTrackingStatusTask()
    }

    fun isUserPresent(userId: String, orgId: String?) = runBlocking {
        isUserPresentTask(userId, orgId)
    }
}
