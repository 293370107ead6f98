// Stand-in for the analytics SDK's flush and user tasks: plain, not the real SDK. Nothing is
// queued, so a flush has nothing to send; the user tasks keep the current user and org id in
// memory, so getCurrentUser gives what setUser set until removeCurrentUser clears it.
package com.zoho.apptics.common

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Nothing is queued by the stand-in, so there is nothing to send. */
internal fun Apptics.flushRequest() {
}

private object UserStore {
    val lock = Mutex()
    var userId: String? = null
    var orgId: String? = null
}

internal suspend fun setUserTask(userId: String) = setUserWithOrgIdTask(userId, null)

internal suspend fun setUserWithOrgIdTask(userId: String, orgId: String?) = UserStore.lock.withLock {
    UserStore.userId = userId
    UserStore.orgId = orgId
}

/** Removes the user only if it is the current one. */
internal suspend fun removeUserTask(userId: String, orgId: String?) = UserStore.lock.withLock {
    if (UserStore.userId == userId && UserStore.orgId == orgId) {
        UserStore.userId = null
        UserStore.orgId = null
    }
}

internal suspend fun removeCurrentUserTask() = UserStore.lock.withLock {
    UserStore.userId = null
    UserStore.orgId = null
}

internal suspend fun currentUserTask(): String? = UserStore.lock.withLock { UserStore.userId }

/** The current user id and its org id, or null when no user is set. */
internal suspend fun currentUserWithOrgIdTask(): Pair<String, String?>? = UserStore.lock.withLock {
    UserStore.userId?.let { Pair(it, UserStore.orgId) }
}

/** True when the current user was set with an org id. */
internal suspend fun currentUserOrgTrackingStatusTask(): Boolean = UserStore.lock.withLock {
    UserStore.userId != null && UserStore.orgId != null
}

internal suspend fun isUserPresentTask(userId: String, orgId: String?): Boolean = UserStore.lock.withLock {
    UserStore.userId == userId && UserStore.orgId == orgId
}
