/*
 * Shows the selfie of the user holding their ID card, and lets them retake it or submit it as part
 * of a credit application. State is shared with the host activity through two activity-scoped view
 * models. On start, a photo path and image already in the user info fill the screen, and the
 * submit button stays disabled while the path is empty. Each new photo is face-checked before
 * upload. Submitting sends the application id, photo path and modules, then hands a success result
 * to the KYC result handler.
 */
package com.briretia.moudle.credit.fragment

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.clickWithDebounce
import com.briretia.moudle.credit.activity.TakeSelfieActivity
import com.briretia.moudle.credit.viewmodel.KtpViewModel
import com.briretia.paylater.moudle.kyc.ProcessKycResultHandle
import com.briretia.paylater.moudle.kyc.KycViewModel
import databinding.SelfieConfirmBinding
import androidx.lifecycle.ViewModelProvider
import id.co.shopintar.R
import com.briretia.paylater.utils.loadImage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.Page

@AndroidEntryPoint
class SelfieConfirmFragment : Hilt_SelfieConfirmFragment() {

    @Inject
    lateinit var factory: ViewModelProvider.Factory

    private val ktpViewModel: KtpViewModel by activityViewModels()
    private val kycViewModel: KycViewModel by activityViewModels()

    @Inject
    lateinit var processHandler: ProcessKycResultHandle

    /**
     * Missing user info gives a null application id, which is passed on unchanged, as is a photo
     * path that was never set.
     */
    private fun uploadInfo() {
        val value = kycViewModel.userInfoForBuryPoint
        val creditApplicationId = value?.creditApplicationId
        val modules = kycViewModel.submitModules()
        val photoPath
        = ktpViewModel.photoPath.value
        val applicationInfo = ApplicationInfo(
            creditApplicationId = creditApplicationId,
            KtpHoldingPath = photoPath,
            modules = modules
        )
        // The flow is collected in the fragment's lifecycleScope, so it is cancelled when the
        // fragment is destroyed.
        lifecycleScope.launch {
            kycViewModel.submitCreditApplication(applicationInfo)
                .onSuccess { receiveSafeUserDataVo ->
                    if (receiveSafeUserDataVo != null) {
                        // Only a non-null success payload reaches the handler. Its callback casts
                        // the host to TakeSelfieActivity, so this fragment must be hosted there.
                        processHandler.handleSuccess(kycViewModel, receiveSafeUserDataVo) {
                            (requireActivity() as TakeSelfieActivity).goToNextProcess()
                        }
                    }
                }
                .onError { _, _, msg ->
                    LoadingUtils.hideLoading(requireActivity())
                    // The loader is hidden before any toast, so an error with a null message just
                    // closes the loader.
                    if (msg != null) {
                        ToastUtils.show(msg, ToastType.FAIL)
                    }
                }
                .onLoading {
                    LoadingUtils.showLoading()
                }
                .collect()
        }
    }


    override fun initViewBinding(binding: SelfieConfirmBinding) {
    }

    override fun getAnalyticsPage(): AnalyticsLocation {
        return AnalyticsLocation(Page.PageName.SelfieUpload)
    }

    override fun initData() {
        // set selfie photo for selfieConfirm page
        val value = kycViewModel.userInfoForBuryPoint
        if (value != null) {
            value.userInfo?.let {
                // The user as the backend sent it (a JSON object).
                val icHoldingPhoto = it["icHoldingPhoto"] as? Map<*, *>
                if (icHoldingPhoto != null) {
                    // A missing or non-string path is stored as "". The photoPath observer then
                    // disables submit.
                    ktpViewModel.photoPath.value = icHoldingPhoto["path"] as? String ?: ""
                    dataBinding.iv.loadImage(icHoldingPhoto["url"] as? String)
                }
            }
        }
        dataBinding.tvSubmit.clickWithDebounce {
            uploadInfo()
        }

        ktpViewModel.loading.observe(this) {
            if (it) LoadingUtils.showLoading() else LoadingUtils.hideLoading()
        }
        ktpViewModel.photoPath.observe(this) {
            dataBinding.tvSubmit.isEnabled = it.isNotEmpty()
        }

        dataBinding.tvRetake.clickWithDebounce {
            // Retake and tapping the image both post true to submitEnabled. The value arrives on
            // the main thread later.
            ktpViewModel.submitEnabled.postValue(true)
            AnalyticsTracker.logAction(ActionOuterClass.Action.RetakeClick)

        }
        dataBinding.iv.clickWithDebounce {
            ktpViewModel.submitEnabled.postValue(true)

        }
        // The pair's first value is sent to uploadPhoto, and its second, a bitmap, is shown and
        // face-checked. Example: a faceless photo at count 0 shows a toast and sets count to 1.
        // Another at 1 sets it to 2. The third photo is uploaded whatever it shows.
        ktpViewModel.selfiePhoto.observe(this) {
            dataBinding.iv.setImageBitmap(it.second)
            var count = ktpViewModel.orientation.value ?: 0
            // after two failed face detections the photo is uploaded anyway
            if (!ktpViewModel.hasFace(it.second) && count < 2) {
                ToastUtils.show(getString(R.string.face_detection_failed), ToastType.FAIL)
                ktpViewModel.submitEnabled.postValue(true)
            } else {
                ktpViewModel.uploadPhoto(it.first, "KTPHolding")
            }
            // The count also goes up after photos that did have a face, because the post is
            // outside the if.
            ktpViewModel.orientation.postValue(++count)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_selfie_confirm
    }
}
