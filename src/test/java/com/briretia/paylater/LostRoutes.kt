package com.briretia.paylater

import android.content.Context
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.facade.service.DegradeService

/**
 * The routes the app asks ARouter for whose screens are not built here: ARouter hands a route it
 * cannot find to its DegradeService, and this one (installed by the test) records its path.
 */
class LostRoutes : DegradeService {
    override fun init(context: Context?) {}

    override fun onLost(context: Context?, postcard: Postcard) {
        synchronized(paths) { paths += postcard.path }
    }

    companion object {
        val paths = mutableListOf<String>()

        fun install() {
            paths.clear()
            val path = "/test/lostRoutes"
            LogisticsCenter.addRouteGroupDynamic("test") { atlas ->
                atlas[path] = RouteMeta.build(RouteType.PROVIDER, LostRoutes::class.java, path, "test", null, -1, Int.MIN_VALUE)
            }
            @Suppress("UNCHECKED_CAST")
            val providers = Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredField("providersIndex")
                .apply { isAccessible = true }.get(null) as MutableMap<String, RouteMeta>
            providers[DegradeService::class.java.name] =
                RouteMeta.build(RouteType.PROVIDER, LostRoutes::class.java, path, "test", null, -1, Int.MIN_VALUE)
        }
    }
}
