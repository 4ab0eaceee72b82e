/*
 * Splash screen that waits for SplashViewModel to report readiness and then routes to either the
 * guide page or the main page. It passes on the deepLink and EntrySourcePageName extras. The
 * injected UserRepo decides the destination, and the arrival callbacks close this activity once
 * the next page is reached. A window insets listener on the root view records a bottom inset into
 * GlobalConfigUtil.
 */
package com.briretia.paylater.moudle.splash

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.databinding.ViewDataBinding
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.PageInfo
import com.briretia.paylater.moudle.splash.ui.viewmodel.SplashViewModel
import com.briretia.paylater.service.message.FirebaseToken
import javax.inject.Inject
import proto.Page
import databinding.ActivitySplashBinding
import timber.log.Timber

@Route(path = "/path/splash")
class SplashActivity : BaseSplashActivity() {

    @Inject
    lateinit var firebaseToken: FirebaseToken

    @Inject
    lateinit var userRepo: UserRepo

    @Inject
    lateinit var globalConfigUtil: GlobalConfigUtil

    private val viewModel by viewModels<SplashViewModel>()

    override fun onBindingCreated(bind: ViewDataBinding) {
        (bind as ActivitySplashBinding).setupWindowInsets()
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        window.let {
            WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars = true
        }
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initData() {
        // The ready observer is attached before init() runs, so the outcome of
        // initialization drives navigation.
        viewModel.ready.observe(this) {
            navigateAfterSplash(it)
        }
        viewModel.init()
    }

    override fun initView() {
    }

    override fun enableSwipeBack() = false

    override fun pageInfo() = PageInfo(Page.PageName.Splash)

    private fun navigateAfterSplash(isReady: Boolean) {
        // A false readiness value does nothing, so the splash stays until a true value arrives.
        if (!isReady) return
        // Only logged-in users get their Firebase token refreshed.
        if (userRepo.isLoggedIn()) {
            firebaseToken.refresh()
        }
        // lastStep is read before navigating and handed to the arrival callback, which may
        // overwrite the cached value in debug builds.
        val lastStep = CommonCache.instance.lastStep()

        // Logged-out users go to the guide page and logged-in users go to main. Both routes use no
        // transition animation and close the splash on arrival.
        if (!userRepo.isLoggedIn()) {
            Timber.d("navigator /path/NewHomeGuideActivity")
            ARouter.getInstance().build("/path/NewHomeGuideActivity")
                .withString("deepLink", intent.getStringExtra("deepLink"))
                .withString("EntrySourcePageName", intent?.getStringExtra("EntrySourcePageName"))
                .withOptionsCompat(null)
                .withTransition(0, 0)
                .navigation(this, GuideArrivalCallback(lastStep, this))
        } else {
            Timber.d("navigator /path/main")
            ARouter.getInstance().build("/path/main")
                .withString("deepLink", intent.getStringExtra("deepLink"))
                .withString("EntrySourcePageName", intent?.getStringExtra("EntrySourcePageName"))
                .withOptionsCompat(null)
                .withTransition(0, 0)
                .navigation(this, MainArrivalCallback(lastStep, this))
        }
    }

    private fun ActivitySplashBinding.setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
            applyWindowInsets(view, windowInsets)
        }
    }

    /**
     * Stores insets.bottom through setBottomInset and returns windowInsets unchanged, so the root's
     * children still receive them.
     */
    private fun applyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        globalConfigUtil.setBottomInset(insets.bottom)
        return windowInsets
    }
}
