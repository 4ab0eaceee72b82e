/*
 * Hosts the login screen: it adds one LoginFragment to its container, binds LoginViewModel to the
 * layout and draws content under a transparent status bar. The deepLink and EntrySourcePageName
 * extras are captured in onCreate and written back into whatever intent the activity later holds.
 * On a fresh (not restored) resume, a one-shot event type and message in the extras become a
 * banned-user popup, a forced-logout popup or a failure toast. Challenge outcomes reach fragments
 * as FragmentResults. Results for two request codes, or a LoginEvent after pausing, close the
 * activity.
 */
package com.briretia.paylater.moudle.login.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf

import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.service.IRemoteConfigService
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.view.CommonPopup
import com.briretia.log_sdk.LogSdk
import com.briretia.paylater.moudle.login.ui.viewmodel.LoginViewModel
import com.briretia.paylater.utils.log.LogUtils

import dagger.hilt.android.AndroidEntryPoint

import databinding.ActivityLoginBinding

import javax.inject.Inject

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import proto.ActionOuterClass

import storage.ProcessStorage

import timber.log.Timber

/**
 * Hilt fills in remoteConfigService, and ARouter can open this screen by its route path.
 */
@AndroidEntryPoint
@Route(path = "/path/login")
class LoginActivity : Hilt_LoginActivity() {

    private var loginFragment: LoginFragment? = null
    /**
     * True once the activity is recreated from saved state; onResume then skips the extras-driven
     * popups.
     */
    private var restoredState = false
    /**
     * Kept from the launch intent so they can be copied into later intents in onNewIntent and
     * setChallengeResult.
     */
    private var deepLink: String? = null
    private var entrySourcePageName: String? = null

    /**
     * Request codes whose result code 1 in onActivityResult finishes this activity.
     */
    private val loginRequestCode = 1
    private val verifyRequestCode = 2

    /**
     * Activity-scoped, and created lazily on first access.
     */
    private val loginViewModel by viewModels<LoginViewModel>()

    @Inject
    lateinit var remoteConfigService: IRemoteConfigService

    /**
     * 沉浸式状态栏设置
     */
    override fun setupWindow(savedInstanceState: Bundle?): Boolean {

        // A non-null bundle means recreation; onRestoreInstanceState sets the same flag.
        restoredState = savedInstanceState != null

        // API 23 and above get a light status bar with dark icons; older versions only keep the
        // layout stable. Both add LAYOUT_FULLSCREEN so content draws behind the transparent status
        // bar set below.
        var systemUiVisibility = if (Build.VERSION.SDK_INT >= 23) {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView?.systemUiVisibility = systemUiVisibility
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun initViewBinding(binding: ActivityLoginBinding) {
        binding.loginVM = loginViewModel
    }

    override fun initData() {
        showLoginFragment()
        // Pushes the remote log configuration, converted by LogUtils, into LogSdk.
        LogSdk.updateConfig(LogUtils.toLogConfig(remoteConfigService.getLogConfig()))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 1 from either known request closes this screen; any other result or request
        // code leaves it open.
        if (requestCode == loginRequestCode || requestCode == verifyRequestCode) {
            if (resultCode == 1) {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored in fields because a replacing intent may not carry these extras.
        deepLink = intent.getStringExtra("deepLink")
        entrySourcePageName = intent.getStringExtra("EntrySourcePageName")

        try {
            // Reports the stored webview display style as a debug action; any failure here is
            // swallowed so it never stops creation.
            val styleFullScreenWebviewDisplay = ProcessStorage.getInstance()
                .getMmkv("global_config").decodeString("STYLE_WEBVIEW_DISPLAY").toString()
            val debug = mapOf("styleFullScreenWebviewDisplay" to styleFullScreenWebviewDisplay)
            AnalyticsTracker.trackAction(ActionOuterClass.Action.ATOME_APP_DEBUG, extras = debug)
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Set true in onPause, so onFinish closes the activity on a LoginEvent only after the activity
     * has been paused at least once.
     */
    private var paused = false

    /**
     * EventBus delivers LoginEvent on the main thread, so finish runs there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFinish(event: LoginEvent) {
        if (paused)
            finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Copies the kept values into the new intent before setIntent, so later reads of intent in
        // onResume and setChallengeResult still find them.
        intent?.putExtra("deepLink", deepLink)
        intent?.putExtra("EntrySourcePageName", entrySourcePageName)

        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        restoredState = true
    }

    override fun onResume() {
        super.onResume()
        // Runs only on a fresh launch. Each key is removed right after it is read, so a later
        // resume with the same intent shows nothing again.
        if (!restoredState) {
            intent.extras?.let { bundle ->
                try {
                    val eventType = bundle.getString("use_rexception_status_event_type")
                    val msg = bundle.getString("use_rexception_status_event_message")
                    intent.removeExtra("use_rexception_status_event_type")
                    intent.removeExtra("use_rexception_status_event_message")
                    when {
                        // The banned-user popup needs a non-empty message and no banned popup
                        // already open; the flag clears only when its confirm button is pressed.
                        eventType == "BANNED_USER" && !msg.isNullOrEmpty() && !bannedDialogShowing -> {
                            bannedDialogShowing = true
                            CommonPopup.Builder(this)
                                .setTitle(getString(R.string.general_user_banded_dialog_title))
                                .setContent(msg)
                                .setConfirmText(ResourceUtils.getString(R.string.got_it))
                                .setCancelable(false)
                                .setOnConfirmListener {
                                    bannedDialogShowing = false
                                }.show(this)
                        }
                        // Forced logout shows fixed verify-failed texts and ignores msg.
                        eventType == "FORCED_LOGOUT" -> {
                            CommonPopup.Builder(this)
                                .setTitle(ResourceUtils.getString(R.string.challenge_dialog_verify_failed_title))
                                .setContent(ResourceUtils.getString(R.string.challenge_dialog_verify_failed_content))
                                .setCancelable(false)
                                .setTextGravity(Gravity.CENTER)
                                .setModuleName("SecurityVerificationFailed")
                                .setReportEvent(false)
                                .setShowIcon(false)
                                .setConfirmText(ResourceUtils.getString(R.string.ok_upper))
                                .show(this)
                        }
                        else -> {
                            // Any other event type, including none, shows msg as a failure toast
                            // when it is non-null.
                            msg?.let {
                                ToastUtils.show(it, ToastType.FAIL)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Failures while reading extras or building popups are only logged.
                    Timber.e(e)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the current phone number, which may be null, in the saved state.
        outState.putString("phoneNumber", loginViewModel.phoneNumber.value)
    }

    /**
     * Keeps a second banned-user popup from stacking while one is open.
     */
    private var bannedDialogShowing: Boolean = false

    /**
     * 登录结果回调，通过 FragmentResult 通知对应页面
     */
    override fun setChallengeResult(result: Boolean, extraInfo: Bundle?) {

        // Rewrites the kept extras into the current intent before reporting the result.
        intent.putExtra("deepLink", deepLink)
        intent.putExtra("EntrySourcePageName", entrySourcePageName)

        // A false result sends nothing. On success, the SECURE_CAPTCHA scenario forwards extraInfo
        // itself under TAG_IVS_CAPTCHA. Any other scenario, or a null extraInfo, sends
        // TAG_LOGIN_SUCCESS with KEY_CHALLENGE_RESULT true.
        if (result) {
            if (extraInfo?.getString("scenario") == "SECURE_CAPTCHA") {
                supportFragmentManager.setFragmentResult(
                    "TAG_IVS_CAPTCHA", extraInfo
                )
            } else {
                supportFragmentManager.setFragmentResult(
                    "TAG_LOGIN_SUCCESS",
                    bundleOf("KEY_CHALLENGE_RESULT" to result)
                )
            }
        }
    }

    private fun showLoginFragment() {
        // Picks up a LoginFragment the fragment manager already holds, for example one restored
        // after recreation.
        supportFragmentManager.fragments.forEach {
            if (it is LoginFragment) {
                loginFragment = it
            }
        }

        // If any fragment is already attached, nothing is added, so recreation does not stack a
        // second copy.
        if (supportFragmentManager.fragments.size > 0) {
            return
        }

        if (loginFragment == null) {
            loginFragment = LoginFragment()
        }

        // Adds the fragment to fragmentContainer when it is not yet added, and otherwise only
        // shows it.
        if (!loginFragment!!.isAdded)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, loginFragment!!).commit()
        else
            supportFragmentManager.beginTransaction()
                .show(loginFragment!!).commit()
    }
}
