package com.briretia.commonbiz.router

import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavCallback
import timber.log.Timber

/**
 * A navigation callback whose methods all have a default, so a caller overrides only what it
 * needs (usually onArrival). A path with no route is logged, as ARouter itself stays silent
 * outside debug mode.
 */
open class SimpleNavCallback : NavCallback() {

    override fun onArrival(postcard: Postcard?) {}

    override fun onLost(postcard: Postcard?) {
        Timber.w("No route for %s", postcard?.path)
    }
}
