/*
 * Shows the captured KTP photo, checks it for a face, and then either uploads it or asks the user
 * to try again. All state lives in the activity-scoped KtpViewModel: its ktpPhoto pair triggers
 * each pass, and its rotation counter limits how often a faceless photo is rejected.
 */
package com.briretia.moudle.credit.fragment

import androidx.fragment.app.activityViewModels
import com.briretia.commonbiz.mvvm.base.BaseFragment
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.moudle.credit.viewmodel.KtpViewModel
import databinding.KtpDetectBinding
import id.co.shopintar.R
import proto.Page

class KtpDetectFragment : BaseFragment<KtpDetectBinding>() {

    private val viewModel: KtpViewModel by activityViewModels()

    override fun getLayoutId(): Int = R.layout.fragment_ktp_detect

    override fun getAnalyticsPage() = AnalyticsLocation(Page.PageName.IdPhotoUpload)

    override fun initViewBinding(binding: KtpDetectBinding) {
    }

    override fun initData() {
        dataBinding.tvMessage.setText(R.string.analyzing_photo)
        viewModel.ktpPhoto.observe(this) {
            val bitmap = it.second
            val ktpIv = dataBinding.ivPhoto
            ktpIv.setImageBitmap(bitmap)

            // 处理人脸模型失败概率
            var times = viewModel.rotation.value ?: 0
            if (!viewModel.hasFace(bitmap) && times < 2) {
                ToastUtils.showToast(getString(R.string.face_detection_failed), ToastType.FAIL)
                viewModel.submitEnabled.postValue(true)
            } else {
                dataBinding.tvMessage.setText(R.string.uploading_message)
                // it.first is the value that gets uploaded, tagged "KTP". The bitmap in it.second
                // is used only for display and the face check.
                viewModel.uploadPhoto(it.first, "KTP")
            }
            // The count goes up after either branch, so uploads raise it too. postValue sets it
            // asynchronously.
            viewModel.rotation.postValue(++times)
        }
    }
}
