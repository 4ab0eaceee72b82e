package com.briretia.paylater.moudle.kyc.myinfo

import androidx.annotation.StringRes
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.mvi.base.ViewState

/** What the personal-info entry shows: a request running, and the label of its other way in ([labelRes]). */
data class PersonalInfoState(
    val isLoading: Boolean = false,
    @StringRes val labelRes: Int = 0,
) : ViewState

/** What the personal-info entry asks of its view model (its effects are the MyInfo entry's [EnhancedKycEffect]). */
sealed class PersonalInfoAction : UiAction {
    object Start : PersonalInfoAction()
    /** An empty [redirectUrl] lets the backend send the browser to its own callback. */
    data class Authorize(val redirectUrl: String = "") : PersonalInfoAction()
    object Resume : PersonalInfoAction()
    object Pause : PersonalInfoAction()
    object Refresh : PersonalInfoAction()
}
