package com.briretia.commonbiz.mvvm.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.launcher.ARouter

/** The request code under which a security check's page answers the screen that started it. */
const val PROCESS_REQUEST_CODE = 0x1F0

/**
 * Starts the security check that the backend asked the page at [path] for: [extras] name it (a
 * captcha by "challenge_captcha_type"). The check's page opens for a result.
 */
fun Fragment.launchProcess(path: String, extras: Bundle) {
    val node = extras.getString("challenge_captcha_type") ?: return
    ARouter.getInstance().build(CHALLENGE_ROUTES[node] ?: return)
        .with(extras)
        .withString("scenario_path", path)
        .navigation(requireActivity(), PROCESS_REQUEST_CODE)
}

/** The page of each security check, by the node code the backend uses for it. */
private val CHALLENGE_ROUTES = mapOf(
    "IVS_CAPTCHA_SM" to "/path/ChallengeCaptchaActivity",
    "IVS_CAPTCHA_CF" to "/path/ChallengeCaptchaCfActivity",
)
