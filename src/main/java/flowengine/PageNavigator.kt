package flowengine

import android.app.Activity

/** Opens a flow's page: [pagePath] is its route; the page finds its flow by [flowDataKey] and itself by [pageId]. */
interface PageNavigator {
    fun navigate(activity: Activity, pagePath: String, flowDataKey: String, pageId: String, addBackPoint: Boolean)
}
