/*
 * Hosts a captcha step inside a flow engine. Once the binding exists it registers two fragment
 * result listeners and then opens a page. A detach result finishes the activity. A token result is
 * copied into the flow engine's extras, and then the flow advances with next(). New intents go to
 * the same engine, so its extras are the state all callbacks share.
 */
package com.briretia.paylater.challenge.captch.cf

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.core.analytics.PageInfo
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.utils.AppEnv
import com.briretia.core.utils.DeviceInfoUtils
import com.briretia.paylater.challenge.BaseChallengeActivity
import com.briretia.paylater.challenge.captch.ChallengeCaptchaEvent
import com.briretia.paylater.challenge.captch.ChallengeCaptchaViewModel
import com.briretia.paylater.moudle.web.DefaultWebViewDialogFragment
import appconfig.RegionCodes
import appconfig.UrlSegments
import proto.Page
import databinding.ActivityChallengeCaptchaCfBinding
import java.util.UUID

@Route(path = "/path/ChallengeCaptchaCfActivity")
class ChallengeCaptchaCfActivity : BaseChallengeActivity<ActivityChallengeCaptchaCfBinding>() {

    private val captchaViewModel: ChallengeCaptchaViewModel by viewModels()

    fun getViewModel(): ChallengeCaptchaViewModel {
        return captchaViewModel
    }

    fun onPreCreate(savedInstanceState: Bundle?) {
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        applyDefaultWindow()
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        // Full-sensor rotation is kept only on API 27 (O_MR1) and below; newer releases lock the
        // screen in its current orientation.
        requestedOrientation =
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1)
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else
                ActivityInfo.SCREEN_ORIENTATION_LOCKED
        return false
    }

    override fun initViewBinding(binding: ActivityChallengeCaptchaCfBinding) {
        setupBinding(binding)
    }

    override fun initView() {
    }

    override fun pageInfo(): PageInfo {
        return PageInfo(Page.PageName.IVSPuzzleSliderVerification)
    }

    override fun getLayoutId(): Int = R.layout.activity_challenge_captcha_cf

    /**
     * Only ChallengeCaptchaEvent instances may arrive here; null or any other event type fails the
     * cast.
     */
    fun onUiEvent(data: UiEvent?) {
        onChallengeEvent(data as ChallengeCaptchaEvent)
    }

    protected fun onChallengeEvent(viewEvents: ChallengeCaptchaEvent) {
    }

    protected fun setupBinding(binding: ActivityChallengeCaptchaCfBinding) {
        // Both listeners use this activity as lifecycle owner, so results are delivered only while
        // it is at least started, and the listeners are removed when it is destroyed.
        supportFragmentManager.setFragmentResultListener("REQUEST_KEY_ON_DETACH", this@ChallengeCaptchaCfActivity, ::onDetachResult)
        supportFragmentManager.setFragmentResultListener("REQUEST_KEY_CF_RESULT", this@ChallengeCaptchaCfActivity, ::onCfResult)

        DefaultWebViewDialogFragment.show(supportFragmentManager, UUID.randomUUID().toString(), "${AppEnv.getBaseUrl()}${UrlSegments.toSegment(RegionCodes.codeOf(BridgeManager.getInstance().getAppConfig().getPhoneCountryCode()))}/captcha/cf?uniqueKey=${DeviceInfoUtils.getDeviceId()}", true)
    }

    private fun onDetachResult(requestKey: String, result: Bundle) {
        finish()
    }

    private fun onCfResult(requestKey: String, result: Bundle) {
        // getString yields null when the bundle lacks the token, and that null is stored as is.
        val type = result.getString("key_challenge_captcha_token")

        val msg = flowEngine().extras()
        msg.putString("key_challenge_captcha_type", msg.getString("key_challenge_captcha_type"))
        msg.putString("key_challenge_captcha_token", type)
        flowEngine().next()
    }

    /**
     * Because super is not called, a back press does not leave this screen; the detach result
     * listener finishes it instead.
     */
    override fun onBackPressed() {
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        flowEngine().handleNewIntent(intent)
    }
}
