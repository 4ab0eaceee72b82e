/*
 * Runs the splash-time startup work. It queues two offline web tasks under the "splash" key,
 * starts them, and logs how long that took along with free storage. It then holds for at least one
 * second before setting the ready flag that observers watch. The token, instance-id and
 * remote-config calls run right after the coroutine is launched, so they do not wait for the unzip
 * or the delay.
 */
package com.briretia.paylater.moudle.splash.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.offlinepackage.work.OfflineWorkManager
import com.briretia.paylater.service.message.AppInstanceIdReporter
import com.briretia.paylater.service.message.FirebaseToken
import com.briretia.paylater.weboffline.WebOfflineDefaultTask
import com.briretia.paylater.weboffline.WebOfflineTask
import com.briretia.paylater.widget.webview.ui.FileChooserFragment
import com.blankj.utilcode.util.Utils

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import proto.ActionOuterClass.Action

import com.briretia.core.service.IRemoteConfigService

class SplashViewModel(
    private val firebaseToken: FirebaseToken,
    private val appInstanceIdReporter: AppInstanceIdReporter,
    private val iRemoteConfigService: IRemoteConfigService
) : BaseViewModel() {
    /**
     * The flag starts false and becomes true only at the end of the init coroutine; outside code
     * reads it through the read-only ready property.
     */
    private val readyState = MutableLiveData(false)
    val ready: LiveData<Boolean> = readyState
    fun init() {
        viewModelScope.launch {
            // The start time is taken before the tasks are added, so the measured duration covers
            // both queuing and starting.
            val startTime = System.currentTimeMillis()
            try {
                // Both tasks must be added under "splash" before start is called with the same
                // key.
                OfflineWorkManager.addTask("splash", WebOfflineTask())
                OfflineWorkManager.addTask("splash", WebOfflineDefaultTask)
                OfflineWorkManager.start("splash", true)
            } catch (e: Throwable) {
                e.printStackTrace()
                // Any failure from adding or starting is caught, so the splash still finishes; the
                // event records the error message and the free bytes in the app files directory.
                AnalyticsTracker.logAction(
                    Action.ATOME_APP_DEBUG,
                    params = hashMapOf(
                        "type" to "web_offline_unzip_error",
                        "errorMsg" to e.message,
                        "freeSpace" to Utils.getApp().applicationContext.filesDir.freeSpace.toString()
                    )
                )
            }
            val endTime = System.currentTimeMillis()
            // For example, a 300 ms unzip gives a 700 ms delay below, while an unzip of 1000 ms or
            // more adds no delay.
            val unzipTime = endTime - startTime
            AnalyticsTracker.logAction(
                Action.ATOME_APP_DEBUG,
                params = hashMapOf(
                    "type" to "web_offline_unzip_success",
                    "duration" to unzipTime.toString(),
                    "freeSpace" to Utils.getApp().applicationContext.filesDir.freeSpace.toString()
                )
            )
            // Keep the splash shown for at least one second
            if (unzipTime < 1000) {
                delay(1000 - unzipTime)
            }
            FileChooserFragment.cleanUp()
            // postValue hands the value to observers on the main thread.
            readyState.postValue(true)
        }
        firebaseToken.report()
        appInstanceIdReporter.reportOnLogin()
        iRemoteConfigService.fetch()
        iRemoteConfigService.activate()
    }
}
