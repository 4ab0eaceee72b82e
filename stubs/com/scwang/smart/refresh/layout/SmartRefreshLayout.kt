/*
 * Stand-in for SmartRefreshLayout (io.github.scwang90:refresh-layout-kernel): the builds Maven
 * Central serves are compiled against the old support library (android.support.v4.view.*), which
 * the release build mapped onto AndroidX with Jetifier and which is not here. It keeps the calls
 * the app makes on AndroidX's SwipeRefreshLayout: pull (or autoRefresh) shows the refreshing
 * state and runs the refresh listener; finishRefresh ends it.
 */
package com.scwang.smart.refresh.layout

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {
    private var listener: OnRefreshListener? = null

    override fun setOnRefreshListener(listener: OnRefreshListener?) {
        this.listener = listener
        super.setOnRefreshListener(listener)
    }

    /** Starts a refresh as a pull would: the refreshing state, then the listener. */
    fun autoRefresh(): Boolean {
        if (isRefreshing) return false
        isRefreshing = true
        listener?.onRefresh()
        return true
    }

    /** Ends the refreshing state, whether the refresh succeeded or not. */
    fun finishRefresh(success: Boolean = true) {
        isRefreshing = false
    }
}
