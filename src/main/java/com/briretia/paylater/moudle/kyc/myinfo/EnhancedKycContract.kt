package com.briretia.paylater.moudle.kyc.myinfo

import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.mvi.base.ViewState

/** What the MyInfo entry screen shows: only whether a request is running. */
data class EnhancedKycState(val isLoading: Boolean = false) : ViewState

/** What the MyInfo entry screen asks of its view model. */
sealed class EnhancedKycAction : UiAction {
    /** Starts an authorization; an empty [redirectUrl] lets the backend send the browser to its own callback. */
    data class Authorize(val redirectUrl: String = "") : EnhancedKycAction()
    object Resume : EnhancedKycAction()
    object Pause : EnhancedKycAction()
    object Refresh : EnhancedKycAction()
}

/** One-off answers of the view model: open the consent page, go on to the confirm page, or a dialog. */
sealed class EnhancedKycEffect : UiEvent {
    data class AuthorizationSuccess(val url: String) : EnhancedKycEffect()
    data class AuthorizationFailure(val message: String?) : EnhancedKycEffect()
    object AuthorizationCancelled : EnhancedKycEffect()
    data class DataLoaded(val myInfoState: String) : EnhancedKycEffect()
    data class DataFailure(val message: String?) : EnhancedKycEffect()
    object DataNotFound : EnhancedKycEffect()
    object DataPending : EnhancedKycEffect()
}
