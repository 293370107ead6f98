// Stand-in for the analytics SDK's debug logger: plain, not the real SDK. It writes to the
// device log.
package com.zoho.apptics

import android.util.Log

object DebugLogger {

    fun error(tag: String, throwable: Throwable) {
        Log.e(tag, throwable.message, throwable)
    }
}
