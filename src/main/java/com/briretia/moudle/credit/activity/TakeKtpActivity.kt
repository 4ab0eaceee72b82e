/*
 * Hosts the KTP photo steps as fragments swapped into one container: a guide, the camera, a detect
 * step and a confirm step. Each switch goes through showFragment, which records the shown fragment
 * in currentFragment; the toolbar title and back handling both read that field. LiveData from the
 * KTP view model drives the forward path: an enabled submit triggers the camera permission
 * request, a new photo opens detection, and a non-null upload response opens confirmation. A
 * credit application result moves on to the next process.
 */
package com.briretia.moudle.credit.activity

import android.Manifest
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.moudle.credit.fragment.KtpCameraFragment
import com.briretia.moudle.credit.fragment.KtpConfirmFragment
import com.briretia.moudle.credit.fragment.KtpDetectFragment
import com.briretia.moudle.credit.fragment.KtpGuideFragment
import com.briretia.moudle.credit.viewmodel.KtpViewModel
import com.briretia.paylater.moudle.kyc.KycViewModel
import com.briretia.paylater.utils.showPermissionSettingsDialog
import databinding.ActivityTakeKtpBinding
import id.co.shopintar.R
import app.card.data.PaymentIntentHelper
import proto.ActionOuterClass

@Route(path = "/ktp/TakeKtpActivity")
class TakeKtpActivity : BaseCreditActivity<ActivityTakeKtpBinding>() {

    lateinit var paymentIntentHelper: PaymentIntentHelper

    /**
     * One instance is reused for every visit, so its arguments and any photo path it holds survive
     * switching away and back.
     */
    private val confirmFragment = KtpConfirmFragment()
    /**
     * Starts as the confirm fragment only as a placeholder; initData replaces it with the guide
     * before any screen is shown.
     */
    private var currentFragment: Fragment = confirmFragment
    private var leaveCallback: () -> Unit = { paymentIntentHelper.clear() }
    private val ktpViewModel by viewModels<KtpViewModel>()
    override val kycViewModel: KycViewModel by viewModels()

    private val cameraPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission(),
        CameraPermissionCallback(Manifest.permission.CAMERA, this, this))

    /**
     * Generic in O only to satisfy ActivityResultCallback; onActivityResult casts the result to
     * Boolean, which matches the RequestPermission contract it is registered with.
     */
    class CameraPermissionCallback<O>(
        private val permission: String,
        private val host: AppCompatActivity,
        private val activity: TakeKtpActivity
    ) : ActivityResultCallback<O> {

        fun onPermissionResult(
            isAllow: Boolean
        ) {
            if (isAllow) {
                activity.showCameraOrGuideFragment()
                AnalyticsTracker.track(
                    ActionOuterClass.Action.CameraAccessAuthResult,
                    params = mapOf(
                        "result" to true.toString()
                    )
                )
            } else {
                // When the rationale should still be shown, the denial is only tracked and the
                // user stays on the current screen.
                if (host.shouldShowRequestPermissionRationale(permission)) {
                    AnalyticsTracker.track(
                        ActionOuterClass.Action.CameraAccessAuthResult,
                        params = mapOf(
                            "result" to false.toString()
                        )
                    )
                } else {
                    // Permission permanently denied: point the user to the settings
                    activity.showCameraPermissionDialog()
                }
            }
        }

        override fun onActivityResult(result: O) {
            onPermissionResult(result as Boolean)
        }
    }

    private fun showCameraPermissionDialog() {
        showPermissionSettingsDialog(
            R.string.request_camera_title,
            R.string.camera_open_seting
        )
    }

    /**
     * The default true opens the camera, so a call with no argument, as from the permission
     * callback and from back on the detect step, never shows the guide.
     */
    private fun showCameraOrGuideFragment(isAllow: Boolean = true) {
        if (isAllow) {
            showFragment(KtpCameraFragment())
        } else {
            showFragment(KtpGuideFragment())
        }
    }

    /**
     * commit runs asynchronously, but currentFragment and the title change at once, so back
     * handling follows the requested fragment even before the transaction executes.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.content, fragment)
            .commit()
        currentFragment = fragment
        updateToolbarTitle()
    }

    private fun updateToolbarTitle() {
        // Only the confirm step gets its own title; the guide, camera and detect steps all share
        // the photo title.
        when (currentFragment) {
            is KtpConfirmFragment -> binding.toolbar.setTitle(getString(R.string.confirm_ktp_detail))
            else -> binding.toolbar.setTitle(getString(R.string.take_ktp_photo))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_take_ktp

    override fun initViewBinding(binding: ActivityTakeKtpBinding) {
        this.binding.toolbar.setBackClickListener {
            // The activity finishes only when handleBackPressed reports the press as unhandled.
            if (!handleBackPressed()) {
                finish()
            }
        }
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        val decorView = window.decorView
        // A light status bar gives dark icons over the transparent bar set next.
        decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    override fun initData() {
        super.initData()

        val bundle = bundleExtras
        // Extras reach the confirm fragment before it is ever shown, whichever path leads there.
        confirmFragment.arguments = bundle
        showFragment(KtpGuideFragment())

        // The user as the backend sent it with the application (a JSON object).
        kycViewModel.userInfoForBuryPoint?.userInfo?.apply {
            // A wrong type fails the as? cast to null and counts as blank. For example, with
            // icFrontPhoto = {url: "x"}, icNumber = "1" and fullName = "A", the guide shown just
            // above is replaced by the confirm step. A string icFrontPhoto, or one empty field,
            // leaves the guide.
            if (!((get("icFrontPhoto") as? Map<*, *>)?.get("url") as? String).isNullOrBlank()
                &&
                !(get("icNumber") as? String).isNullOrBlank()
                &&
                !(get("fullName") as? String).isNullOrBlank()
            ) {
                showFragment(confirmFragment)
            }
        }

        binding.toolbar.setTotalProgress(kycViewModel.getTotalProgress())
        // The second value of the pair is fixed at 1f here.
        binding.toolbar.setProgress(Pair(kycViewModel.getCurrentProgress(), 1f))
        // 如果是未完成状态，需要展示进度条；反之，隐藏
        binding.toolbar.setProgressVisible(!kycViewModel.isProgressHidden())

        ktpViewModel.submitEnabled.observe(this) {
            if (it) {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

        kycViewModel.creditApplicationResult.observe(this) {
            goToNextProcess()
        }

        ktpViewModel.photoResponse.observe(this) {
            // A null response is ignored, so the current step stays on screen.
            if (null != it) {
                showFragment(confirmFragment)
            }
        }
        // Any emitted photo opens detection, whatever its value.
        ktpViewModel.ktpPhoto.observe(this) {
            showFragment(KtpDetectFragment())
        }

        // 错误处理
        ktpViewModel.uploadFailed.observe(this) { isUploadFailed ->
            if (isUploadFailed) {
                ToastUtils.show(getString(R.string.failed_to_upload_photo), ToastType.FAIL)
            }
        }
    }

    override fun onBackPressed() {
        when (currentFragment) {
            is KtpCameraFragment -> {
                // Leaving the camera returns to confirmation when a photo was already taken,
                // otherwise to the guide.
                if (confirmFragment.hasPhotoPath()) {
                    showFragment(confirmFragment)
                } else {
                    showFragment(KtpGuideFragment())
                }
            }

            is KtpDetectFragment -> {
                // Returns to the camera without asking for the permission again.
                showCameraOrGuideFragment()
            }

            else -> {
                super.onBackPressed()
            }
        }
    }
}
