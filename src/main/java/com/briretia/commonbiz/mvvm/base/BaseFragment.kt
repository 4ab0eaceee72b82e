package com.briretia.commonbiz.mvvm.base

import androidx.fragment.app.Fragment
import com.briretia.core.analytics.PageInfo

/**
 * A fragment that names its analytics page: [getAnalyticsPage] is the page, [pageInfo] what the
 * events sent from it carry as their location. [B] is the binding type the subclass keeps.
 */
abstract class BaseFragment<B> : Fragment() {
    open fun getAnalyticsPage(): PageInfo? = null

    val pageInfo: PageInfo? get() = getAnalyticsPage()
}
