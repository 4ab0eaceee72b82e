/*
 * Runs a take-a-selfie-with-KTP flow by swapping a guide, a camera and a confirmation fragment
 * into R.id.content. It starts on the guide, or on confirmation when the passed user info already
 * holds a non-blank icHoldingPhoto url. KtpViewModel events drive the swaps: a true submitEnabled
 * asks for camera permission and a grant opens the camera, a new selfiePhoto shows confirmation,
 * and uploadFailed shows a toast. A creditApplicationResult from KycViewModel leads to
 * goToNextProcess(). Back presses on the camera step return to confirmation or the guide instead
 * of leaving.
 */
package com.briretia.moudle.credit.activity

import android.Manifest
import android.os.Bundle
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.moudle.credit.fragment.SelfieCameraFragment
import com.briretia.moudle.credit.fragment.SelfieConfirmFragment
import com.briretia.moudle.credit.fragment.SelfieGuideFragment
import com.briretia.moudle.credit.viewmodel.KtpViewModel
import com.briretia.paylater.moudle.kyc.KycViewModel
import com.briretia.paylater.utils.showPermissionSettingsDialog
import databinding.ActivityTakeSelfieBinding
import app.card.data.PaymentIntentHelper
import id.co.shopintar.R
import proto.ActionOuterClass

@Route(path = "/ktp/TakeSelfieActivity")
class TakeSelfieActivity : BaseCreditActivity<ActivityTakeSelfieBinding>() {

    lateinit var paymentIntentHelper: PaymentIntentHelper

    /**
     * One confirmation instance is reused for every swap, so the arguments set in initData stay
     * with it each time it is shown again.
     */
    private val confirmFragment = SelfieConfirmFragment()
    /**
     * Tracks the last fragment passed to setCurrentFragment; the toolbar title and onBackPressed
     * read this field rather than asking the FragmentManager.
     */
    private var currentFragment: Fragment = confirmFragment
    private val viewModel: KtpViewModel by viewModels()
    override val kycViewModel: KycViewModel by viewModels()
    private var leaveCallback: (() -> Unit)? = { paymentIntentHelper.clear() }

    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            CameraPermissionCallback(Manifest.permission.CAMERA, this, this, this)
        )

    // Opens the camera step when granted; otherwise logs the denial or sends the user to the settings.
    class CameraPermissionCallback(
        private val permission: String,
        private val appCompatActivity: AppCompatActivity,
        private val activity: TakeSelfieActivity,
        owner: TakeSelfieActivity
    ) : ActivityResultCallback<Boolean> {
        // Three outcomes: a grant opens the camera and logs "true"; a denial with no rationale to
        // show opens the settings dialog and logs nothing; a denial that still allows a rationale
        // logs "false".
        override fun onActivityResult(result: Boolean) {
            if (result) {
                activity.showSelfieStep(true)
                AnalyticsTracker.trackAction(
                    action = ActionOuterClass.Action.CameraAccessAuthResult,
                    extras = mapOf(
                        "result" to "true"
                    )
                )
            } else {
                // After a denial, a false rationale means the system will not show the prompt
                // again, so only the app settings screen can grant the camera.
                if (!appCompatActivity.shouldShowRequestPermissionRationale(permission)) {
                    activity.showCameraSettingsDialog()
                } else {
                    AnalyticsTracker.trackAction(
                        action = ActionOuterClass.Action.CameraAccessAuthResult,
                        extras = mapOf(
                            "result" to "false"
                        )
                    )
                }
            }
        }

    }

    private fun showCameraSettingsDialog() {
        showPermissionSettingsDialog(R.string.request_camera_title, R.string.camera_open_seting)
    }

    /**
     * True opens the camera step and false opens the guide; the default opens the camera.
     */
    fun showSelfieStep(showCamera: Boolean = true) {
        if (showCamera) {
            setCurrentFragment(SelfieCameraFragment())
        } else {
            setCurrentFragment(SelfieGuideFragment())
        }
    }

    private fun setCurrentFragment(fragment: Fragment) {
        // commit() runs later, but currentFragment and the title change at once, so the title
        // follows the requested fragment even before the swap shows.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content, fragment)
            .commit()
        currentFragment = fragment
        updateToolbarTitle()
    }

    private fun updateToolbarTitle() {
        if (currentFragment is SelfieConfirmFragment) {
            binding.toolbar.setTitle(getString(R.string.confirm_selfie_photo))
        } else {
            binding.toolbar.setTitle(getString(R.string.take_selfie_with_ktp))
        }
    }

    override fun initViewBinding(binding: ActivityTakeSelfieBinding) {
        // The toolbar back button finishes only when handleBackPressed() returns false.
        binding.toolbar.setBackClickListener { if (!handleBackPressed()) finish() }
    }

    override fun initData() {
        super.initData()
        // When a saved photo url exists, two transactions are committed in a row and the
        // confirmation screen replaces the guide.
        setCurrentFragment(SelfieGuideFragment())
        val bundle = bundleExtras
        val userInfoForBuryPoint = bundle.getSerializable("user_info_for_bury_point") as? UserInfoForBuryPoint
        // The confirmation fragment gets the full extras bundle before it is first committed, by
        // either path.
        confirmFragment.arguments = bundle
        if (!((userInfoForBuryPoint?.userInfo?.get("icHoldingPhoto") as? Map<*, *>)?.get("url") as? String).isNullOrBlank()) {
            setCurrentFragment(confirmFragment)
        }
        binding.toolbar.setTotalProgress(kycViewModel.getTotalProgress())
        // Progress is passed as a pair of the KYC step's current progress and 1f.
        binding.toolbar.setProgress(Pair(kycViewModel.getCurrentProgress(), 1f))
        binding.toolbar.setProgressVisible(!kycViewModel.isProgressHidden())
        // Any new selfie value switches to confirmation, whatever step is showing.
        viewModel.selfiePhoto.observe(this, {
            setCurrentFragment(confirmFragment)
        })
        viewModel.submitEnabled.observe(this, {
            if (it) {
                // Each true emission launches a new permission request; the result arrives in
                // CameraPermissionCallback.
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        })
        viewModel.uploadFailed.observe(this, {
            if (it) {
                ToastUtils.showToast(
                    getString(R.string.failed_to_upload_photo),
                    ToastType.FAIL
                )
            }
        })
        kycViewModel.creditApplicationResult.observe(this, {
            goToNextProcess()
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_take_selfie
    }

    override fun onBackPressed() {
        // Only the camera step is intercepted: with no photo path yet it falls back to the guide,
        // otherwise to the confirmation of the taken photo. Other steps use the default back
        // behaviour.
        if (currentFragment is SelfieCameraFragment) {
            val photoPath = viewModel.photoPath.value
            if (photoPath.isNullOrEmpty())
                setCurrentFragment(SelfieGuideFragment())
            else
                setCurrentFragment(confirmFragment)
        } else {
            super.onBackPressed()
        }
    }


}
