/*
 * Drives the OCR flow from page to page. doAction reads the flags in OcrPageActionData, picks the
 * next OcrPageState from the current one and publishes it through a StateFlow that observers
 * collect via getStateFlow. setState overwrites the page without any rules. An action that the
 * current page does not accept throws, and the state then stays as it was.
 */
package app.ocr

import com.briretia.paylater.moudle.kyc.newocr.statemachine.OcrPageActionData
import com.briretia.paylater.moudle.kyc.newocr.statemachine.OcrPageState
import com.briretia.paylater.moudle.kyc.newocr.statemachine.OcrPageStateException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ocrstate.OcrStateMachine
import timber.log.Timber

class OcrStateMachineImpl : OcrStateMachine {

    /**
     * Starts at Initial and holds only the current page. Being a StateFlow, collectors are not
     * notified again when the same page is assigned twice.
     */
    private val stateFlow = MutableStateFlow<OcrPageState>(OcrPageState.Initial)
    override fun doAction(data: OcrPageActionData) {

        val isOcrReview = data.toOcrReview
        val isLandingPg = data.showLadingPage
        val isFullPhoto = data.isFullPhoto
        val icPhotoSource = data.icPhotoSource
        val isBackPreviousPage = data.backToPreviousPage
        Timber.a.a("OcrStateMachineImpl doAction: before ${(stateFlow.value as OcrPageState).fragmentName}, data: $data")
        // Example: from Initial with toOcrReview and isFullPhoto false and showLadingPage true,
        // the state goes to LandingPage. An action with icPhotoSource "TAKE_PICTURE" then moves it
        // to CameraStyleTwo, and a non-back action from there moves it to ReviewVerify.
        stateFlow.value = when (stateFlow.value) {
            is OcrPageState.Initial -> {
                when (isOcrReview || isFullPhoto) {
                    true -> OcrPageState.ReviewVerify
                    false -> if (isLandingPg) {
                        OcrPageState.LandingPage
                    } else {
                        OcrPageState.CameraStyleTwo
                    }
                }
            }
            is OcrPageState.CameraStyleTwo -> {
                if (isBackPreviousPage) {
                    if (isLandingPg) {
                        OcrPageState.LandingPage
                    } else {
                        // Going back from the camera is only allowed when a landing page is shown.
                        // Otherwise the exception escapes before the assignment, so the state is
                        // unchanged.
                        throw OcrPageStateException.BackToPreviousPageException()
                    }
                } else {
                    OcrPageState.ReviewVerify
                }
            }
            is OcrPageState.LandingPage -> {
                // Only "TAKE_PICTURE" leaves the landing page; any other source, including null,
                // throws.
                when (icPhotoSource) {
                    "TAKE_PICTURE" -> {
                        OcrPageState.CameraStyleTwo
                    }
                    else -> {
                        throw OcrPageStateException.PageStateException()
                    }
                }
            }
            is OcrPageState.ReviewVerify -> {
                // Both photo-source branches lead to CameraStyleTwo, so from review only
                // showLadingPage changes the outcome.
                when (isLandingPg) {
                    true -> OcrPageState.LandingPage
                    false -> {
                        when (data.icPhotoSource) {
                            "TAKE_PICTURE" -> {//拍照
                                OcrPageState.CameraStyleTwo
                            }
                            else -> {
                                OcrPageState.CameraStyleTwo
                            }
                        }
                    }
                }
            }
            else -> {
                // Any page not listed above, reachable only through setState, rejects every
                // action.
                throw OcrPageStateException.PageStateException()
            }
        }
        Timber.a.a("OcrStateMachineImpl doAction: after ${(stateFlow.value as OcrPageState).fragmentName}, data: $data")
    }

    override fun getStateFlow(): StateFlow<OcrPageState> {
        return stateFlow
    }

    /**
     * Bypasses the transition table, for example to restore a page directly.
     */
    override fun setState(state: OcrPageState) {

        stateFlow.value = state
    }
}
