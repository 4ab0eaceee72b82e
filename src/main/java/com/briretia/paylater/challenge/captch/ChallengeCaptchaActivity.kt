/*
 * Shows a full-screen slide captcha as one step of a challenge flow and reports the outcome to the
 * flow engine. initViewBinding builds and configures a CaptchaView, then makes it the only child
 * of the binding's container, and the captcha's listener drives the flow. A passed result stores
 * the captcha token in the flow extras and advances to the next step, while closing the captcha
 * exits the flow. Every result, pass or fail, is tracked as an analytics action.
 */
package com.briretia.paylater.challenge.captch

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import captcha.CaptchaListener
import captcha.CaptchaView
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.core.analytics.AnalyticsStatusEvent
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.DeviceInfoUtils
import com.briretia.paylater.challenge.BaseChallengeActivity
import databinding.ChallengeCaptchaBinding
import org.json.JSONObject
import proto.ActionOuterClass
import proto.EventOuterClass
import proto.Page
import timber.log.Timber

@Route(path = "/path/ChallengeCaptchaActivity")
class ChallengeCaptchaActivity : BaseChallengeActivity<ChallengeCaptchaBinding>() {

    /**
     * The viewModels delegate creates the view model lazily, scoped to this activity so it
     * survives configuration changes.
     */
    private val viewModel by viewModels<ChallengeCaptchaViewModel>()

    fun provideViewModel(): ChallengeCaptchaViewModel {
        return viewModel
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_challenge_captcha
    }

    /**
     * No saved state is restored; all setup happens in initViewBinding.
     */
    override fun initData() {
    }

    override fun initViewBinding(binding: ChallengeCaptchaBinding) {
        bindCaptcha(binding)
    }

    fun initObserver() {
    }

    // Back navigation is disabled on this screen.
    override fun onBackPressed() {
    }

    fun onViewEvent(event: ChallengeCaptchaEvent) {
    }

    override fun setupWindow(bundle: Bundle?): Boolean {
        applyDefaultWindow()
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true

        // On API 27 and lower the screen follows the full sensor; on newer versions it is locked
        // to its current orientation.
        requestedOrientation = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }

        return false
    }

    /**
     * Names this page for analytics.
     */
    override fun pageInfo(): PageInfo = PageInfo(Page.PageName.IVSPuzzleSliderVerification)

    // Maps the device language to the language code expected by the captcha.
    private fun mapLanguageCode(): String {
        var lang = resources.configuration.locale.language
        Timber.d("lang mapping before:$lang")
        // For example, an Indonesian locale reports "in" or "id" and both become "ina", "ms"
        // becomes "mys", and "en" passes through unchanged.
        lang = when (lang) {
            "in", "id" -> "ina"
            "ms" -> "mys"
            "th" -> "tha"
            else -> {
                lang
            }
        }
        Timber.d("lang mapping after:$lang")
        return lang
    }

    private fun bindCaptcha(binding: ChallengeCaptchaBinding) {
        val captcha = CaptchaView(this)
        val listener = object : CaptchaListener {

            override fun onClose() {
                Timber.d("onClose")
                // Closing ends the whole flow rather than stepping back.
                flowEngine().exitFlow()
            }

            override fun onError(code: Int) {
                // Errors are only logged; the flow neither advances nor exits.
                Timber.d("onError: $code")
            }

            override fun onReady() {
                Timber.d("onReady")
            }

            override fun onSuccess(rid: CharSequence, pass: Boolean) {
                Timber.d("onSuccess pass: $pass $rid")
                // Tracking runs before the pass check, so failed attempts are recorded too.
                AnalyticsTracker.trackAction(
                    ActionOuterClass.Action.IVSVerifyResult,
                    status = AnalyticsStatusEvent(
                        if (pass) EventOuterClass.StatusMessage.Status.Success
                        else EventOuterClass.StatusMessage.Status.Failure
                    )
                )
                // A failed attempt leaves the flow on this screen.
                if (pass) {
                    val flowBundle = flowEngine().extras()
                    flowBundle.putString(
                        "key_challenge_captcha_type",
                        flowBundle.getString("key_challenge_captcha_type")
                    )
                    // The token must be in the shared extras before next() so the following step
                    // can read it.
                    flowBundle.putString("key_challenge_captcha_token", rid.toString())
                    flowEngine().next()
                }
            }
        }

        val builder = CaptchaView.Options()
        builder.setAppId("YOUR_CAPTCHA_ORGANIZATION_ID")
        // The device id from the app config ties the captcha session to this device.
        builder.setDeviceId(DeviceInfoUtils.getDeviceId())
        builder.setMode("slide")
        builder.setHint(getString(R.string.ivs_captcha_slide_hilt))
        builder.setHtmlUrl("https://castatic.fengkongcloud.com/pr/v1.0.4/index.html")
        // Extra options carry the mapped language code and a style object whose header title comes
        // from a string resource.
        val customUiData: MutableMap<String, Any> = HashMap()
        customUiData["lang"] = mapLanguageCode()
        customUiData["style"] = JSONObject(
            """{
    "customFont":
    {
        "name": "Walsheim",
        "url": "http://castatic-dev.fengkongcloud.com/pr/v1.0.4/assets/GT-Walsheim-Pro-Bold.ttf"
    },
    "fontFamily": "Arial",
    "fontWeight": 600,
    "withTitle": true,
    "headerTitle": "${getString(R.string.ivs_captcha_title)}",
    "hideRefreshOnImage": true,
    "slideBar":
    {
        "border": "none",
        "color": "#141C30",
        "successColor": "#FFF",
        "showTipWhenMove": true,
        "process":
        {
            "border": "none",
            "background": "#F3F8CE",
            "successBackground": "#25BC73",
            "failBackground": "#F5E0E2"
        },
        "button":
        {
            "boxShadow": "none",
            "color": "#333",
            "background": "#F6FF7E",
            "successBackground": "#25BC73",
            "failBackground": "#ED816E"
        }
    }
}"""
        )

        builder.setExtraOptions(customUiData)
        builder.setStaticHost("castatic-xjp.fengkongcloud.com")
        builder.setApiHost("captcha-xjp.fengkongcloud.com")
        // An init failure is logged and exits the flow; the view is not added.
        val code = captcha.initWithOptions(builder, listener)
        if (code != CaptchaView.RESULT_SUCCESS) {
            Timber.d("init failed:$code")
            flowEngine().exitFlow()
            return
        }
        captcha.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Clearing first keeps a repeated bind from stacking a second captcha view.
        binding.captchaContainer.removeAllViews()
        binding.captchaContainer.addView(captcha)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered to this existing instance are forwarded so the flow engine can act on
        // them.
        flowEngine().handleNewIntent(intent)
    }
}
