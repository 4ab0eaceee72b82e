/*
 * Fetches card info through WebViewRepo and exposes it to observers as LiveData, alongside loading
 * and error flags. fetchCardInfo launches a coroutine in viewModelScope, turns the repo response
 * into a resource flow and chains handlers onto it. While running, the error flag is cleared and
 * loading is set. Success posts the map, an error may flag and toast, and completion clears
 * loading. An optional callback receives data passed through ivsFlow.
 */
package com.briretia.paylater.widget.webview.ui.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onRunning
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.utils.ivsFlow
import com.briretia.paylater.widget.webview.data.WebViewRepo
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

class AtomeCardInfoViewModel(
    private val webViewRepo: WebViewRepo,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    val cardInfo = MutableLiveData<Map<String, Any>?>(null)
    val loading = MutableLiveData<Boolean>(true)
    /**
     * Starts true, so observers see an error state until onRunning clears it.
     */
    val error = MutableLiveData<Boolean>(true)

    fun fetchCardInfo(
        cardId: String,
        productLine: String,
        onNeedSecurityVerification: ((Any?) -> Unit)? = null,
    ) {
        viewModelScope.launch {
            val response = webViewRepo.getCardInfo(cardId, productLine)
            val cardInfoRun = response
                .asFlowResource()
                .onSuccess { cardInfo.postValue(it) }
                .onError { _, code, message ->
                    if (onNeedSecurityVerification == null) {
                        error.postValue(true)
                    }
                    // No toast for the security verification code
                    if (code != "NEED_SECURITY_VERIFICATION") {
                        message?.let {
                            ToastUtils.showToast(it, ToastType.FAIL)
                        }
                    }
                }
                .onRunning {
                    loading.postValue(true)
                    error.postValue(false)
                }

            // onCompletion runs after success, error or cancellation, so the loading state always
            // ends with the request.
            val cardInfoCompleted = cardInfoRun.onCompletion {
                loading.postValue(false)
            }
            // Only the first ivsFlow argument is forwarded, and without a callback this step does
            // nothing.
            val cardInfoFlow = cardInfoCompleted.ivsFlow { data, _, _ ->
                onNeedSecurityVerification?.invoke(data)
            }

            // Collecting with no action is what drives the chain, and the handlers above fire as
            // values pass through.
            cardInfoFlow.collect()
        }
    }
}
