/*
 * The route table arouter-compiler would generate from the @Route classes on the app's start path
 * (its ARouter$$Group$$path). ARouter.init finds generated tables by scanning the dex, which finds
 * nothing where the app is not run from an APK (Robolectric), so the application registers these
 * itself right after ARouter.init.
 */
package com.briretia.paylater.router

import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.paylater.moudle.guide.NewHomeGuideActivity
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.moudle.splash.SplashActivity

/** Group "path": every route here must start with "/path/", or ARouter rejects the group. */
class PathRouteGroup : IRouteGroup {
    override fun loadInto(atlas: MutableMap<String, RouteMeta>) {
        atlas["/path/splash"] = activity(SplashActivity::class.java, "/path/splash")
        atlas["/path/NewHomeGuideActivity"] = activity(NewHomeGuideActivity::class.java, "/path/NewHomeGuideActivity")
        atlas["/path/main"] = activity(MainActivity::class.java, "/path/main")
    }

    // No priority, no extra flags, no autowired parameters: as the compiler writes them.
    private fun activity(destination: Class<*>, path: String): RouteMeta =
        RouteMeta.build(RouteType.ACTIVITY, destination, path, GROUP, null, -1, Int.MIN_VALUE)

    private companion object {
        const val GROUP = "path"
    }
}

/**
 * Registers the app's route groups with ARouter. Call after ARouter.init(application); returns
 * false when ARouter refused a group.
 */
fun registerRouteGroups(): Boolean = ARouter.getInstance().addRouteGroup(PathRouteGroup())
