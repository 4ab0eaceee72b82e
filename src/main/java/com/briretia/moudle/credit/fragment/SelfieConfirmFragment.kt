package com.briretia.moudle.credit.fragment

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.ActivityUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.throttleClick
import com.briretia.moudle.credit.activity.TakeSelfieActivity
import com.briretia.moudle.credit.viewmodel.KtpViewModel
import com.briretia.paylater.moudle.kyc.ProcessKycResultHandle
import com.briretia.paylater.moudle.kyc.personalinfo.normal.KycViewModel
import databinding.SelfieConfirmBinding
import di.AppViewModelFactory
import id.co.shopintar.R
import imageloader.loadImage
import javax.inject.Inject
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.Page

class SelfieConfirmFragment : BaseBindingFragment2<SelfieConfirmBinding>() {

    @Inject
    lateinit var factory: AppViewModelFactory

    /**
     * Both view models are scoped to the host activity, so photo state is shared with it and with
     * the other fragments it hosts.
     */
    private val ktpViewModel: KtpViewModel by activityViewModels()
    private val kycViewModel: KycViewModel by activityViewModels()

    @Inject
    lateinit var processHandler: ProcessKycResultHandle

    private fun uploadInfo() {
        val value = kycViewModel.getUserInfoForBuryPoint()
        val creditApplicationId = value?.creditApplicationId
        val modules = kycViewModel.getSubmitModules()
        val photoPath
        = ktpViewModel.photoPath.value
        val applicationInfo = ApplicationInfo(
            creditApplicationId = creditApplicationId,
            KtpHoldingPath = photoPath,
            modules = modules
        )
        lifecycleScope.launch {
            kycViewModel.submitApplicationInfo(applicationInfo)
                .onSuccess { receiveSafeUserDataVo ->
                    if (receiveSafeUserDataVo != null) {
                        processHandler.handleSuccess(kycViewModel, receiveSafeUserDataVo) {
                            (requireActivity() as TakeSelfieActivity).processNext()
                        }
                    }
                }
                .onError { _, _, msg ->
                    ActivityUtils.dismissLoading(requireActivity())
                    // A failure with no message only dismisses the loading dialog.
                    if (msg != null) {
                        ToastUtils.show(msg, ToastType.FAIL)
                    }
                }
                .onLoading {
                    ActivityUtils.showLoading()
                }
                .collect()
        }
    }


    override fun onBinding(binding: SelfieConfirmBinding) {
    }

    override fun getAnalyticsPage(): AnalyticsLocation {
        return AnalyticsLocation(Page.PageName.SelfieUpload)
    }

    override fun initData() {
        // set selfie photo for selfieConfirm page
        val value = kycViewModel.getUserInfoForBuryPoint()
        if (value != null) {
            value.userInfo?.let {
                if (it.icHoldingPhoto != null) {
                    // Reusing the stored holding photo makes photoPath non-empty, which enables
                    // submit without taking a new selfie.
                    ktpViewModel.photoPath.value = it.icHoldingPhoto!!.path
                    dataBinding.iv.loadImage(it.icHoldingPhoto!!.url, 12, R.drawable.bg_ktp_placeholder)
                }
            }
        }
        dataBinding.tvSubmit.throttleClick {
            uploadInfo()
        }

        ktpViewModel.loading.observe(this) {
            if (it) ActivityUtils.showLoading() else ActivityUtils.hideLoading()
        }
        ktpViewModel.photoPath.observe(this) {
            // Submit stays disabled while the path is empty.
            dataBinding.tvSubmit.isEnabled = it.isNotEmpty()
        }

        dataBinding.tvRetake.throttleClick {
            ktpViewModel.submitEnabled.postValue(true)
            AnalyticsTracker.logAction(ActionOuterClass.Action.RetakeClick)

        }
        dataBinding.iv.throttleClick {
            // Tapping the image posts the same signal as the retake button, but logs no analytics
            // action.
            ktpViewModel.submitEnabled.postValue(true)

        }
        ktpViewModel.selfiePhoto.observe(this) {
            dataBinding.iv.loadImage(it.second, 12, R.drawable.img_handheld)
            // orientation is reused as an attempt counter: null counts as 0, and it grows by one
            // for every selfie that arrives.
            var count = ktpViewModel.orientation.value ?: 0
            // after two failed face detections the photo is uploaded anyway
            if (!ktpViewModel.hasFace(it.second) && count < 2) {
                ToastUtils.show(getString(R.string.face_detection_failed), ToastType.FAIL)
                ktpViewModel.submitEnabled.postValue(true)
            } else {
                ktpViewModel.uploadPhoto(it.first, "KTPHolding")
            }
            // This runs whether the photo was rejected or uploaded. postValue applies the new
            // count later on the main thread, so the next selfie sees it.
            ktpViewModel.orientation.postValue(++count)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_selfie_confirm
    }
}
