/*
 * Runs caller blocks as coroutines in viewModelScope, sending any failure except cancellation to
 * an error block; launchOnIO uses the IO dispatcher, launchOnUI the scope's main dispatcher.
 */
package com.briretia.commonbiz.mvvm.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class BaseViewModel : ViewModel() {

    fun launchOnIO(responseBlock: suspend CoroutineScope.() -> Unit, errorBlock: suspend CoroutineScope.(e: Throwable) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                responseBlock()
            } catch (error: Throwable) {
                // Cancellation is rethrown so the coroutine ends quietly when the scope is
                // cancelled; errorBlock itself runs on the IO thread pool.
                if (error is CancellationException) throw error
                errorBlock(error)
            }
        }
    }

    fun launchOnUI(responseBlock: suspend CoroutineScope.() -> Unit, errorBlock: suspend CoroutineScope.(e: Throwable) -> Unit) {
        viewModelScope.launch {
            try {
                responseBlock()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                errorBlock(error)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops coroutines still running from both helpers.
        viewModelScope.cancel()
    }
}
