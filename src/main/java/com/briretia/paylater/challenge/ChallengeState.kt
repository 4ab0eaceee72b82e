package com.briretia.paylater.challenge

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.briretia.commonbiz.R

/** How a verification step shows itself on a page that several steps share: its icon and title. */
class ChallengeState private constructor(@DrawableRes val iconRes: Int, @StringRes val titleRes: Int) {
    companion object {
        /** The look of the step [type]; null for a page used outside a verification. */
        fun from(type: String?): ChallengeState? = when (type) {
            "IVS_SECURE_PASSCODE" -> ChallengeState(R.drawable.ic_challenge_passcode, R.string.challenge_title_passcode)
            "OTP" -> ChallengeState(R.drawable.ic_challenge_otp, R.string.challenge_title_otp)
            else -> null
        }
    }
}
