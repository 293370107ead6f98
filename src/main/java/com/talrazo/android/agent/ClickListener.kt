/*
 * Callback a list row uses to report a tap and its position.
 */
package com.talrazo.android.agent

import android.view.View

interface ClickListener {
    fun itemClicked(view: View?, position: Int)
}
