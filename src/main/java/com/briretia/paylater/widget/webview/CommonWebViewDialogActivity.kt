/*
 * Hosts a half-screen web dialog. It reads a start URL, an optional title and optional deep link
 * info from the launching intent, then shows DefaultWebViewDialogFragment over a transparent
 * status bar. The activity finishes itself once the fragment posts a result under
 * "REQUEST_KEY_ON_DETACH". The intent values are read lazily and are first touched in initData,
 * where an absent or empty URL finishes the activity before any dialog is shown.
 */
package com.briretia.paylater.widget.webview

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.core.analytics.PageInfo
import com.briretia.core.deeplink.DeepLinkInfo
import com.briretia.paylater.moudle.web.DefaultWebViewDialogFragment
import databinding.WebViewDialogBinding
import java.util.UUID
import proto.Page

@Route(path = "/path/CommonWebViewDialogActivity")
class CommonWebViewDialogActivity :
    BaseBindingActivity<WebViewDialogBinding>() {

    private val deepLinkInfo: DeepLinkInfo? by lazy { readDeepLinkInfo(this) }

    private val initialUrl: String by lazy { readInitialUrl(this) }

    private val title: String? by lazy { readTitle(this) }

    override fun pageInfo(): PageInfo {
        return PageInfo(Page.PageName.HalfScreenWebViewPage)
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        // translucent statuesBar
        window.run {
            // The light-status-bar flag keeps the bar's icons dark on the transparent bar, and
            // layout-fullscreen lets the content draw beneath the bar.
            val flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            this.decorView?.systemUiVisibility = flags
            statusBarColor = ContextCompat.getColor(
                this@CommonWebViewDialogActivity,
                android.R.color.transparent
            )
        }

        // full sensor up to Android 8.1, locked afterwards
        requestedOrientation =
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LOCKED
            }
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_common_web_view_dialog
    }

    fun onViewBound(binding: WebViewDialogBinding) {
    }

    override fun initViewBinding(binding: WebViewDialogBinding) {
        onViewBound(binding)
    }

    override fun initData() {
        // readInitialUrl turns a missing extra into "", so a launch without "initialUrl" ends here
        // as well.
        if (initialUrl.isEmpty()) {
            finish()
            return
        }
        // This listener is bound to this activity's lifecycle. It ignores the key and bundle it
        // receives, so any detach result from the dialog closes the whole page.
        supportFragmentManager.setFragmentResultListener(
            "REQUEST_KEY_ON_DETACH",
            this
        ) { requestKey, bundle ->
            finishOnDetach(this, requestKey, bundle)
        }
        // A missing title is replaced by a random UUID string. Sliding close is on only when the
        // deep link's extras value is a Boolean true; a String "true" yields false.
        DefaultWebViewDialogFragment.show(
            supportFragmentManager,
            title ?: UUID.randomUUID().toString(),
            initialUrl,
            deepLinkInfo?.extras?.get("enableSlidingClose") as? Boolean == true
        )
    }

    private fun finishOnDetach(
        activity: CommonWebViewDialogActivity,
        requestKey: String,
        result: Bundle,
    ) {
        activity.finish()
    }

    companion object {
        /**
         * orEmpty maps an absent extra to "", which initData treats as nothing to show.
         */
        private fun readInitialUrl(activity: CommonWebViewDialogActivity): String {
            return activity.intent.getStringExtra("initialUrl").orEmpty()
        }

        private fun readTitle(activity: CommonWebViewDialogActivity): String? {
            return activity.intent.getStringExtra("title")
        }

        private fun readDeepLinkInfo(activity: CommonWebViewDialogActivity): DeepLinkInfo? {
            // The type check yields null both for a missing extra and for one of another type,
            // instead of failing with a cast error.
            val extra = activity.intent.getSerializableExtra("deepLinkInfo")
            return if (extra is DeepLinkInfo) extra else null
        }
    }
}
