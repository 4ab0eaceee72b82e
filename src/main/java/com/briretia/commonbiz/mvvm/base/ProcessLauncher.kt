package com.briretia.commonbiz.mvvm.base

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.briretia.commonbiz.network.ChallengeResponse
import com.briretia.commonbiz.network.ChallengeStep

/** The request code under which a verification answers the screen that started it. */
const val PROCESS_REQUEST_CODE = 0x1F0

/**
 * Starts the captcha that the backend asked the page at [path] for before it goes on: [extras]
 * name its type ("key_challenge_captcha_type"). The host screen gets them back in
 * setChallengeResult, with the solved captcha's token and the scenario "SECURE_CAPTCHA".
 */
fun Fragment.launchProcess(path: String, extras: Bundle) = requireActivity().launchProcess(path, extras)

/** [launchProcess] from a page that is a screen of its own. */
fun Activity.launchProcess(path: String, extras: Bundle) {
    val captchaType = extras.getString("key_challenge_captcha_type") ?: return
    extras.putString("scenario", "SECURE_CAPTCHA")
    extras.putString("source_path", path)
    FlowEngine.start(this, ChallengeResponse(challenges = listOf(ChallengeStep(captchaType))), extras)
}
