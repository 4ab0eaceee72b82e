/*
 * Runs a camera screen that shoots either an identity document ("KTP") or a selfie, depending on
 * what getDocumentType returns. initData wires the buttons and the mask overlay, then posts the
 * initial lens and flash setup. onResume starts the camera and onPause stops it. The lens and
 * flash state lives in useBackCamera and flashEnabled, and the lens choice is also pushed to the
 * activity-scoped KtpViewModel. Tapping the shutter only requests the camera permission.
 * PermissionResultCallback takes the picture once the permission is granted, and hands the result
 * to the view model with a temporary file.
 */
package com.briretia.moudle.credit.fragment

import android.Manifest
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.briretia.commonbiz.mvvm.base.BaseFragment
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.moudle.credit.viewmodel.KtpViewModel
import com.briretia.paylater.moudle.credit.ui.camera.ImageUtil
import com.briretia.paylater.utils.showPermissionSettingsDialog
import com.blankj.utilcode.util.Utils
import databinding.FragmentCameraBaseBinding
import id.co.shopintar.R
import io.fotoapparat.exception.camera.UnavailableSurfaceException
import io.fotoapparat.selector.*
import proto.ActionOuterClass.Action
import proto.Page
import timber.log.Timber

open class BaseCameraFragment : BaseFragment<FragmentCameraBaseBinding>() {

    /**
     * Scoped to the hosting activity, so any fragment of that activity using activityViewModels
     * gets this same KtpViewModel instance.
     */
    private val ktpViewModel by activityViewModels<KtpViewModel>()
    /**
     * Built on first access, which must come after dataBinding exists. UnavailableSurfaceException
     * is ignored; every other camera error is logged and shown as a failure toast.
     */
    private val fotoapparat by lazy {
        createFotoapparat(requireContext(), dataBinding.cameraView) {
            if (it !is UnavailableSurfaceException) {
                Timber.e(it)
                onCaptureFailed(it)
            }
        }
    }

    /**
     * Both flags track the current hardware state, so each toggle handler inverts them.
     */
    private var useBackCamera = false
    private var flashEnabled = false
    /**
     * The empty default sends the mask, the analytics page and the starting lens down their
     * non-KTP (selfie) branches; only "KTP" selects the document ones.
     */
    open fun getDocumentType() = ""

    /**
     * Registered in a property initializer so registration happens while the fragment is
     * constructed, which the Activity Result API requires.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            PermissionResultCallback(Manifest.permission.CAMERA, this, this, this)
        )

    override fun getAnalyticsPage() =
        AnalyticsLocation(if (getDocumentType() == "KTP") Page.PageName.IdPhotoUpload else Page.PageName.SelfieUpload)

    override fun initViewBinding(binding: FragmentCameraBaseBinding) {
        binding.viewModel = ktpViewModel
    }

    override fun initData() {
        dataBinding.ivFlash.setOnClickListener { onFlashClick(it) }
        dataBinding.ivSwitchCamera.setOnClickListener { onSwitchCameraClick(it) }

        dataBinding.ivMask.setImageResource(if (getDocumentType() == "KTP") R.drawable.ic_ktp_mask else R.drawable.ic_selfie_mask)
        // Posted to the view's queue, so the lazy camera is built and configured after initData
        // has returned.
        dataBinding.ivSwitchCamera.post {
            initCameraSettings()
        }
        dataBinding.ivTakePicture.setOnClickListener { onTakePictureClick(it) }
    }

    override fun getLayoutId() = R.layout.fragment_camera_base

    override fun onPause() {
        super.onPause()
        fotoapparat.stop()
    }

    override fun onResume() {
        super.onResume()
        fotoapparat.start()
    }

    private fun onFlashClick(it: View?) {
        // The flag is flipped before it is read, so the logged status is the new state: turning
        // the flash on logs "on".
        setFlashEnabled(!flashEnabled)
        val checkStatus = if (flashEnabled) "on" else "off"
        AnalyticsTracker.track(Action.FlashIconClick, params = mapOf("status" to checkStatus))
    }

    private fun onSwitchCameraClick(it: View?) {
        setBackCamera(!useBackCamera)
        AnalyticsTracker.track(Action.SwitchCameraClick)
    }

    private fun initCameraSettings() {
        // KTP starts on the back lens and anything else on the front one. Flash is forced off
        // either way, replacing the flash selector in the shared configuration.
        setBackCamera(getDocumentType() == "KTP")
        setFlashEnabled(false)
    }

    private fun onTakePictureClick(it: View){
        if (getDocumentType() == "KTP"){
            AnalyticsTracker.track(
                Action.TakeUploadPhotoClick,
                params = mapOf("IDType" to "KTP", "side" to "front"))
        }else{
            AnalyticsTracker.track(Action.TakeUploadPhotoClick)
        }
        // No picture is taken here; capture happens only in the permission callback, on a granted
        // result.
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Handles the result of the camera permission request
    class PermissionResultCallback(
        private val permission: String,
        private val fragment: Fragment,
        private val host: BaseCameraFragment,
        callback: BaseCameraFragment
    ) : ActivityResultCallback<Boolean> {

            override fun onActivityResult(result: Boolean) {
                onResult(result)
            }

            /**
             * Three outcomes. Granted: capture, then log "true". Denied while a rationale can
             * still be shown: only log "false". Denied otherwise, for example permanently denied:
             * show the settings dialog, with nothing logged.
             */
            fun onResult(result: Boolean) {
                if (result) {
                    host.takePicture()
                    AnalyticsTracker.track(
                        Action.CameraAccessAuthResult,
                        params = mapOf("result" to "true")
                    )
                } else if (fragment.shouldShowRequestPermissionRationale(permission)) {
                    AnalyticsTracker.track(
                        Action.CameraAccessAuthResult,
                        params = mapOf("result" to "false")
                    )
                } else {
                    host.showCameraPermissionDialog()
                }
            }
    }

    private fun showCameraPermissionDialog() {
        requireContext().showPermissionSettingsDialog(
            R.string.request_camera_title,
            R.string.camera_open_seting
        )
    }

    private fun onCaptureFailed(e: Exception) {
        // IllegalStateException is excluded from logging, but every failure still shows the toast.
        if (e !is IllegalStateException) {
            Timber.e(e)
        }
        ToastUtils.show(
            context?.getString(R.string.take_picture_failed),
            ToastType.FAIL
        )
    }

    // The flash button is only available with the back camera
    private fun setBackCamera(isBack: Boolean) {
        useBackCamera = isBack
        // Passes the shared base configuration, so the flash setting comes from its selector
        // rather than from flashEnabled.
        fotoapparat.switchTo(
            if (isBack) back() else front(),
            configuration
        )
        dataBinding.ivFlash.isEnabled = isBack
        dataBinding.ivFlash.visibility = if (isBack) View.VISIBLE else View.GONE
        // The view model takes the inverse flag: true means the front lens is active.
        ktpViewModel.setFrontCamera(!useBackCamera)
    }

    private fun setFlashEnabled(enabled: Boolean) {
        flashEnabled = enabled
        // Copies the shared configuration and changes only the flash mode, so the other selectors
        // stay as built.
        fotoapparat.updateConfiguration(
            configuration.copy(
                flashMode =
                if (enabled) on()
                else off()
            )
        )
        val resId = if (enabled) R.drawable.ic_flash_on else R.drawable.ic_flash_off
        dataBinding.ivFlash.setImageResource(resId)
    }

    private fun takePicture() {
        // Target file in the app's internal files directory; the 1 is passed through unchanged.
        val tmpFile = ImageUtil.getOutputMediaFile(
            1,
            Utils.getApp().filesDir
        )
        // Capture result goes to the view model unprocessed, together with the file and the
        // document type.
        val photoResult = fotoapparat.takePicture()
        ktpViewModel.takePhoto(tmpFile, photoResult, getDocumentType())
    }
}
