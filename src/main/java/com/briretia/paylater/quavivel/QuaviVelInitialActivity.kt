/*
 * Shows a short loading screen that sets up the optional QuaviVel service, animates a
 * "connecting..." label, then launches a drama or game flow and closes itself. The routed type is
 * read by ARouter injection in setupWindow and checked two seconds later in a coroutine started
 * from initViewBinding. The blinking-dots job is stored so onDestroy can cancel it, while the launch
 * coroutine ends with finish() on its own. The close button can finish the screen before the delay
 * runs out.
 */
package com.briretia.paylater.quavivel

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.briretia.core.network.ApiFactory
import api.OAuthApiAssistedFactory
import databinding.JoliBoxInitialBinding
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.utils.AppConfig
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.clickWithDebounce
import events.JoliBoxEventCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.Page
import java.util.Optional
import javax.inject.Inject

@Route(path = "/path/quavivel_initial_page")
class QuaviVelInitialActivity : Hilt_QuaviVelInitialActivity() {
    /**
     * Only "QUAVIVEL_DRAMA" and "QUAVIVEL_GAME" start anything; any other value, including null,
     * just closes the screen after the delay.
     */
    @JvmField @Autowired(name = "arg_quavivel_type")
    var quaviVelType: String? = null

    /**
     * Every use goes through ifPresent, so the screen still shows and closes when no service is
     * bound.
     */
    @Inject
    lateinit var iQuavivelService: Optional<IQuavivelService>

    @Inject
    lateinit var apiFactory: ApiFactory

    @Inject
    lateinit var oAuthApiAssistedFactory: OAuthApiAssistedFactory

    @Inject
    lateinit var userRepo: UserRepo

    /**
     * Kept so onDestroy can stop the blinking loop.
     */
    private var job: Job? = null

    override fun getLayoutId(): Int = R.layout.activity_joli_box_initial

    override fun initViewBinding(binding: JoliBoxInitialBinding) {
        // Setup order when a service is present: config, auth, event listener, SDK init, analytics
        // tracker, and finally resume only if a pending auth exists.
        iQuavivelService
            .ifPresent { service ->
                val oAuthApi = oAuthApiAssistedFactory.create(apiFactory.getApiClient())
                val userInfo = userRepo.getUserInfo()
                with(service) {
                    val userId = userInfo?.userId
                    setAppConfig(BridgeManager.getInstance().getAppConfig())
                    // The callback records the user id captured above with PendingAuthManager.
                    setAuthCallBack(QuaviVelAuthImpl(oAuthApi)) { PendingAuthManager.setUserId(userId) }
                    setEventCallBack(QuaviVelEventListener())
                    startService(this@QuaviVelInitialActivity.applicationContext, AppConfig.isDebug)
                    setAnalyticsTracker(AnalyticsTracker)
                    // User info is read again here instead of reusing userId.
                    if (PendingAuthManager.hasPendingAuth(userRepo.getUserInfo()?.userId)) {
                        resume()
                    }
                }
            }

        val initText = getString(R.string.quavivel_loading_connecting_quavivel)
        val loadingString = SpannableStringBuilder()
        loadingString.append(initText)
        loadingString.append("...")
        binding.tvConnecting.text = loadingString

        // Each tick makes the first dotCount of the three trailing dots opaque and the rest
        // transparent; dotCount cycles 0 to 3, e.g. dotCount 2 shows two visible dots and hides
        // the third.
        job = lifecycleScope.launch {
            // Loading dots blink animation
            var dotCount = 0
            while (isActive) {
                // The dots start right after initText because "..." was appended at that offset.
                var indexDot = initText.length
                for (i in 0..2) {
                    val color = if (i < dotCount) 255 else 0
                    loadingString.setSpan(
                        ForegroundColorSpan(Color.argb(color, 0, 0, 0)),
                        indexDot,
                        indexDot + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    indexDot++
                }
                binding.tvConnecting.text = loadingString
                // Wraps after 3 so the next tick starts again with no dots shown.
                if (++dotCount >= 4) dotCount = 0
                delay(300)
            }
        }

        binding.ivClose.clickWithDebounce {
            finish()
        }

        // lifecycleScope cancels this if the activity is destroyed during the two-second wait, so
        // nothing starts in that case.
        lifecycleScope.launch(context = Dispatchers.Main) {
            // delay 2s to call the quavivel sdk
            delay(2_000)
            if (quaviVelType == "QUAVIVEL_DRAMA") {
                iQuavivelService.ifPresent {
                    it.startDrama()
                }
            } else if (quaviVelType == "QUAVIVEL_GAME") {
                iQuavivelService.ifPresent {
                    it.startGame()
                }
            }
            // Reached for every type, so the screen always closes after the attempt.
            finish()
        }
    }

    override fun initData() {
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        val window = this@QuaviVelInitialActivity.window
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        // Fills quaviVelType from the route extras.
        ARouter.getInstance().inject(this@QuaviVelInitialActivity)
        return false
    }

    override fun pageInfo(): PageInfo {
        // Recognised types pass through unchanged; anything else is reported as an empty subType.
        val subType = when (quaviVelType) {
            "QUAVIVEL_GAME" -> {
                "QUAVIVEL_GAME"
            }

            "QUAVIVEL_DRAMA" -> {
                "QUAVIVEL_DRAMA"
            }

            else -> {
                ""
            }
        }
        return PageInfo(
            Page.PageName.QuavivelLoading,
            mapOf("subType" to subType)
        )
    }

    override fun onDestroy() {
        // Cancelled before super so the loop stops touching the binding.
        job?.cancel()
        super.onDestroy()
    }

    /**
     * Forwards each SDK event as a QuavivelEvent action, with its params serialised to a JSON
     * string.
     */
    class QuaviVelEventListener : JoliBoxEventCallback {
        override fun onEvent(eventName: String, params: Map<String, Any?>) {
            AnalyticsTracker.trackAction(
                action = ActionOuterClass.Action.QuavivelEvent,
                extras = mapOf(
                    "eventName" to eventName,
                    "eventParams" to JsonUtils.toJson(params)
                )
            )
        }
    }

    companion object
}
