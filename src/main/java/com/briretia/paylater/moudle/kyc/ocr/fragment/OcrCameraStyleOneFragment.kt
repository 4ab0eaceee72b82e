/*
 * Runs an ID-document photo screen: a back-lens camera preview, a front card slot and, for ID
 * types with a back side, a back card slot, plus a confirm button that submits the credit
 * application. One integer, VerifyIdentityViewModel.photoStatus, holds the screen state. initData
 * observes it, and updateUiStatus redraws the masks, retake buttons, shutter binding and camera
 * start/stop for each value from -1 to 8. A captured file comes back through the view model's
 * frontFile/backFile; upload sends it on IO and posts 4 or 8 on success, while errors go to
 * handleFailed on the main thread. idType is read from the arguments in onCreate and nearly every
 * method reads it, and onStart asks for camera permission before startCamera rebuilds the camera
 * that onStop stops.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import android.Manifest
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.launcher.ARouter
import app.card.data.PaymentIntentHelper
import app.image.loadInto
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.OcrResult
import com.briretia.commonbiz.network.PhotoResponse
import com.briretia.commonbiz.permission.AtomePermission
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onSuccessWithExtraAndMsg
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.dp
import com.briretia.core.utils.gone
import com.briretia.core.utils.setMarginTop
import com.briretia.core.utils.showToast
import com.briretia.core.utils.string
import com.briretia.core.utils.toResId
import com.briretia.core.utils.visible
import com.briretia.core.utils.visibleIf
import com.briretia.core.view.CommonPopup
import com.briretia.core.widget.VisibleObserveableImageButton
import com.briretia.paylater.deeplink.toPickerOptions
import com.briretia.paylater.moudle.kyc.ProcessKycResultHandle
import com.briretia.paylater.moudle.kyc.newocr.vm.OcrPageViewModel
import com.briretia.paylater.moudle.kyc.ocr.OcrFaqDialog
import com.briretia.paylater.moudle.kyc.ocr.VerifyIdentityViewModel
import com.briretia.paylater.moudle.kyc.KycViewModel
import com.briretia.paylater.utils.showPermissionSettingsDialog
import databinding.VerifyIdentityBinding
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.log.fileLogger
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.autoFlash
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.autoRedEye
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestSensorSensitivity
import io.fotoapparat.selector.infinity
import io.fotoapparat.selector.off
import io.fotoapparat.selector.torch
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import picker.PickerBottomSheet
import proto.ActionOuterClass
import proto.Page
import timber.log.Timber

/**
 * Hosts the capture UI; the capture and upload work goes to VerifyIdentityViewModel, and the KYC
 * data shared with the activity lives in KycViewModel and OcrPageViewModel.
 */
class OcrCameraStyleOneFragment : Hilt_OcrCameraStyleOneFragment() {

    /**
     * Stays null until startCamera runs initFotoapparat. Every start/stop call uses ?. so calls
     * made before that are no-ops, and takePhoto returns early while it is null.
     */
    private var fotoapparat: Fotoapparat? = null

    private lateinit var binding: VerifyIdentityBinding

    private lateinit var typefaceBold: Typeface
    private lateinit var typefaceRegular: Typeface

    /**
     * Set from the fragment arguments in onCreate and replaced when the user picks another type in
     * showIdTypePicker. Labels, placeholders and the back-side layout all follow its current
     * value.
     */
    lateinit var idType: IDType

    val kycViewModel: KycViewModel by activityViewModels()

    private var isIdTypeSelected = true
    /**
     * Evaluated once, on first use, so later edits to the field are not seen. A missing field or a
     * null editable both count as pickable; only editable == false turns the picker off.
     */
    private val isIdTypePickable: Boolean by lazy { kycViewModel.getIdTypeField()?.editable != false }

    @Inject
    lateinit var paymentIntentHelper: PaymentIntentHelper
    @Inject
    lateinit var processHandler: ProcessKycResultHandle

    private val verifyIdentityViewModel: VerifyIdentityViewModel by viewModels()
    private val ocrPageViewModel: OcrPageViewModel by activityViewModels()

    /**
     * Read from the KYC view model on each access and null when that view model has no user info;
     * it is only used for the compliance-label check.
     */
    private val businessLine: String?
        get() = kycViewModel.userInfoForBuryPoint?.businessLine

    /**
     * Re-read on every access; it is sent with each photo upload and with the final submit, and
     * may be null.
     */
    private val creditApplicationId: String?
        get() = kycViewModel.userInfoForBuryPoint?.creditApplicationId

    /**
     * Builds a new camera on the preview view each time the camera starts, optionally capping
     * photo and preview resolution by the configured OCR max width.
     */
    private fun initFotoapparat() {
        val builder = CameraConfiguration.builder()
        // A missing OCR size config gives 0, and the range check below skips the resolution cap
        // for that value.
        val maxResolution = BridgeManager.getInstance().getAppConfig().getOcrMaxSize()?.width ?: 0
        // With a positive cap such as 1920, a device offering 1920x1080 and 4000x3000 keeps only
        // sizes at most 1920 wide and picks the largest area, here 1920x1080. Int.MAX_VALUE is
        // excluded by until, so it also means no cap.
        if (maxResolution in 1 until Int.MAX_VALUE) {
            builder.photoResolution { filter { it.width <= maxResolution }.maxByOrNull { it.area } }
            builder.previewResolution { filter { it.width <= maxResolution }.maxByOrNull { it.area } }
        }
        // Each firstAvailable takes the first mode in the list that the device supports, so
        // continuous picture focus wins when present and fixed focus is the last fallback.
        val configuration = builder
            .focusMode(firstAvailable(continuousFocusPicture(), autoFocus(), infinity(), fixed()))
            .flash(
                firstAvailable(
                    autoRedEye(),
                    autoFlash(),
                    torch(),
                    off()
                )
            )
            .previewFpsRange(highestFps())
            .sensorSensitivity(highestSensorSensitivity())
            .build()

        // startCamera can run on every onStart, so the previous instance is stopped before it is
        // replaced; otherwise two cameras would hold the same preview.
        fotoapparat?.stop()
        fotoapparat = Fotoapparat(
            context = requireContext(),
            view = binding.cameraView,
            lensPosition = back(),
            scaleType = ScaleType.CenterCrop,
            cameraConfiguration = configuration,
            cameraErrorCallback = OcrCameraStyleOneFragmentCameraError,
            logger = loggers(logcat(), fileLogger(requireContext())),
        )

        // The flash selector above prefers red-eye or auto flash. This update, posted to the
        // preview view's queue, then forces the flash off on the new instance.
        binding.cameraView.post {
            fotoapparat?.updateConfiguration(UpdateConfiguration(flashMode = off()))
        }
    }

    /**
     * Sent as the page parameter when the shutter button becomes visible.
     */
    fun pageLocation(): AnalyticsLocation {
        return AnalyticsLocation(Page.PageName.TakeIdPhoto, null)
    }

    /**
     * Shows the ID-type row only when OcrPageViewModel offers more than one type; with one type or
     * none the row is gone and the type cannot change here.
     */
    private fun initIdTypeLayout() {
        if (ocrPageViewModel.getIdTypes().size > 1) {
            binding.layoutIdTypeColumn.root.visible()

            // Tighten the spacing when the ID type column gets too close to the bottom tip
            binding.layoutIdTypeColumn.root.post {
                // Read inside post so the capture area and the bottom tip have already been laid
                // out; before layout both positions would still be 0.
                val bottom = binding.layoutCapture.bottom
                if (binding.llButtomTip.top - bottom < 5.dp()) {
                    binding.tvQa.setMarginTop(8.dp())
                    binding.layoutIdTypeColumn.root.setMarginTop(8.dp())
                }
            }

            // Shows the current type's name and opens the picker on tap. The change button is
            // disabled when the KYC field is marked not editable.
            binding.layoutIdTypeColumn.tvChangeIdType.isEnabled = isIdTypePickable
            binding.layoutIdTypeColumn.tvChangeIdType.typeface = typefaceBold
            binding.layoutIdTypeColumn.tvIdTypeName.text = idType.displayName
            binding.layoutIdTypeColumn.tvChangeIdType.clickWithDebounce {
                showIdTypePicker()
            }
        } else {
            binding.layoutIdTypeColumn.root.gone()
        }
    }

    /**
     * Draws the initial slots for the current idType: placeholders, labels and the one- or
     * two-card layout.
     */
    private fun initViews() {
        showPlaceholderImages()
        showPhotoLabel()
        updateBackLayout(idType.hasBack)
    }

    /**
     * Returns false when the fragment is not attached, because there is no context to check
     * against.
     */
    private fun checkCameraPermission(): Boolean {
        return context?.let { AtomePermission.hasPermissions(it, arrayOf(Manifest.permission.CAMERA)) } ?: false
    }

    /**
     * Records the permission state at screen setup, before any request is made, with the same
     * action as the post-request log.
     */
    private fun logCameraAccessAuth() {
        val isPermissionGranted = checkCameraPermission()
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.CameraAccessAuthResult, params = mapOf(
                "result" to isPermissionGranted.toString()
            )
        )
    }

    /**
     * The three lambdas handle denial, a permanent "never ask" denial and a grant. On grant the
     * state is checked again and logged, but onGranted runs whatever that check returns, so
     * callers that need certainty check again themselves.
     */
    private fun requestCameraPermission(onGranted: () -> Unit) {
        AtomePermission.request(
            this,
            listOf(Manifest.permission.CAMERA),
            { onCameraPermissionDenied() },
            { onCameraNeverAskAgain() },
            {
                val isPermissionGranted = checkCameraPermission()
                AnalyticsTracker.logAction(
                    ActionOuterClass.Action.CameraAccessAuthResult, params = mapOf(
                        "result" to isPermissionGranted.toString()
                    )
                )
                onGranted()
            }
        )
    }

    /**
     * Restores front/back photos already stored in KycViewModel. A side counts only when both its
     * local path and its remote URL are non-empty. Its slot is filled, marked not enabled, and the
     * status is set to 4 for the front and then 8 for the back. With both cached, the last state
     * set is 8; with only the back cached it is 8 alone.
     */
    private fun loadIcPhotos() {
        kycViewModel.getFrontPhoto()?.let { ic ->
            if (!ic.path.isNullOrEmpty() && !ic.url.isNullOrEmpty()) {
                binding.ivFront.loadInto(ic.url, idType.placeholderDrawable?.first.toResId())
                verifyIdentityViewModel.frontPhotoPath = ic.path
                verifyIdentityViewModel.frontPhotoUrl = ic.url
                // enabled = false marks the slot as already holding a photo, the same flag the
                // upload observers clear when a capture starts.
                verifyIdentityViewModel.frontEnabled = false
                verifyIdentityViewModel.photoStatus.value = 4
            }
        }

        // The back photo is skipped for single-sided types even if one is cached.
        if (idType.hasBack) {
            kycViewModel.getBackPhoto()?.let { ic ->
                if (!ic.path.isNullOrEmpty() && !ic.url.isNullOrEmpty()) {
                    binding.ivBack.loadInto(
                        ic.url,
                        idType.placeholderDrawable?.second.toResId()
                    )
                    verifyIdentityViewModel.backPhotoPath = ic.path
                    verifyIdentityViewModel.backPhotoUrl = ic.url
                    verifyIdentityViewModel.backEnabled = false
                    verifyIdentityViewModel.photoStatus.value = 8
                }
            }
        }
    }

    /**
     * Puts back the placeholder art. Nothing changes when the type has no placeholder pair, and
     * the back image is set only for two-sided types that have a second drawable.
     */
    private fun showPlaceholderImages() {
        idType.placeholderDrawable?.let {
            binding.ivFront.setImageResource(it.first.toResId())
            if (idType.hasBack) {
                it.second?.let {
                    binding.ivBack.setImageResource(it.toResId())
                }
            }
        }
    }

    /** Keeps what the upload read from the photo as the step's OCR info (name, IC number). */
    private fun fillPersonalInfo(result: OcrResult) {
        // The ID number prefers idNumber and falls back to icNumber; when both are null the key is
        // still written, with a null value.
        kycViewModel.updateOcrInfo(mapOf(
            "fullName" to result.fullName,
            "icNumber" to (result.idNumber ?: result.icNumber)
        ))
    }

    /**
     * Switches between two layouts. With a back side, both cards share the row, split at
     * guideline1, and the back card starts disabled until the front is done. Without one, only a
     * fixed 165x105 dp front card remains.
     */
    fun updateBackLayout(hasBack: Boolean) {
        if (hasBack) {
            binding.backCard.isEnabled = false
            binding.tvSelectPhotoBackSide.isEnabled = false
            binding.tvSelectPhotoBackSide.typeface = typefaceRegular
            binding.backCard.visibility = View.VISIBLE
            binding.frontCard.setPadding(5.dp(), 5.dp(), 5.dp(), 5.dp())
            binding.frontCard.layoutParams = (binding.frontCard.layoutParams as ConstraintLayout.LayoutParams).apply {
                this.marginStart = 16.dp()
                this.marginEnd = 8.dp()
                this.topMargin = 15.dp()
                // The front card takes the back card's current measured size; the width is taken
                // as it stands at the moment of the call.
                width = binding.backCard.width
                height = binding.backCard.height

                startToStart = ConstraintSet.PARENT_ID
                topToTop = ConstraintSet.PARENT_ID
                endToStart = R.id.guideline1
            }
            binding.tvSelectPhotoBackSide.visibility = View.VISIBLE
        } else {
            binding.frontCard.layoutParams = (binding.frontCard.layoutParams as ConstraintLayout.LayoutParams).apply {
                this.marginStart = 0
                this.marginEnd = 0
                width = 165.dp()
                height = 105.dp()
                endToEnd = ConstraintSet.PARENT_ID
                endToStart = ConstraintSet.UNSET
            }
            binding.backCard.visibility = View.GONE
            binding.tvSelectPhotoBackSide.visibility = View.GONE
        }
        // Runs for both layouts, so a type switch never leaves a back retake button showing.
        binding.btnRetakeForBack.visibility = View.GONE
        hideBackViews()
    }

    /**
     * Always false; passed into the view model with each capture.
     */
    fun isAutoCaptureEnabled(): Boolean = false

    /**
     * Always false; passed into the view model with each capture.
     */
    fun isFlashEnabled(): Boolean = false

    /**
     * Captures one frame for the given side. The result goes to the view model together with the
     * app's files directory and the current pixel sizes of the preview and of the frame overlay.
     * The view model later reports back through frontFile/backFile.
     */
    fun takePhoto(isFront: Boolean) {
        if (fotoapparat == null) {
            return
        }
        AnalyticsTracker.logAction(ActionOuterClass.Action.TakeUploadPhotoClick, params = mapOf(
            "side" to if (isFront) "front" else "back",
            "IDType" to idType.type
        ))
        val cameraSize = Pair(binding.cameraView.width, binding.cameraView.height)
        val frameSize = Pair(binding.cameraFrame.width, binding.cameraFrame.height)
        verifyIdentityViewModel.takePhoto(
            fotoapparat!!.takePicture(),
            requireActivity().filesDir, isFront,
            cameraSize,
            frameSize,
            isAutoCaptureEnabled(), isFlashEnabled()
        )
    }

    /**
     * A full reset clears both sides' paths, URLs and images and goes back to state 0. A partial
     * reset clears only the back path and image and returns to state 4, keeping the front photo.
     * Cached IC photos are removed only for sides that OcrPageViewModel says are retakable for
     * this type.
     */
    fun resetCapture(fullReset: Boolean = true) {
        if (fullReset) {
            verifyIdentityViewModel.frontEnabled = true
            verifyIdentityViewModel.backEnabled = true
            verifyIdentityViewModel.frontPhotoUrl = null
            verifyIdentityViewModel.frontPhotoPath = null
            verifyIdentityViewModel.backPhotoPath = null
            verifyIdentityViewModel.backPhotoUrl = null
            showPlaceholderImages()
            hideBackViews()
            resetFrontViews()
            if (ocrPageViewModel.isBackRetakable(idType.type)) {
                kycViewModel.getIcPhotoCache()?.remove("icBackPhoto")
            }
            // postValue hands the change to the main thread later, so the views updated above show
            // before the state redraw. Several posts before dispatch deliver only the last value.
            verifyIdentityViewModel.photoStatus.postValue(0)
        } else {
            verifyIdentityViewModel.backEnabled = true
            verifyIdentityViewModel.backPhotoPath = null
            idType.placeholderDrawable?.second?.let {
                binding.ivBack.setImageResource(it.toResId())
            }
            hideBackViews()
            verifyIdentityViewModel.photoStatus.postValue(4)
        }
    }

    /**
     * Does nothing for single-sided types, whose back views are already gone.
     */
    private fun hideBackViews() {
        if (idType.hasBack) {
            binding.btnRetakeForBack.visibility = View.GONE
            binding.backMask.visibility = View.GONE
            binding.backLoading.visibility = View.GONE
            binding.backDone.visibility = View.GONE
        }
    }

    /**
     * Also drops the cached front photo, but only when the front is retakable for this ID type.
     */
    private fun resetFrontViews() {
        if (ocrPageViewModel.isFrontRetakable(idType.type)) {
            kycViewModel.getIcPhotoCache()?.remove("icFrontPhoto")
        }
        binding.btnRetakeForFront.visibility = View.GONE
        binding.frontMask.visibility = View.GONE
        binding.frontLoading.visibility = View.GONE
        binding.frontDone.visibility = View.GONE
    }

    /**
     * Only clears the uploading flag for the given side; the path, URL and status are updated by
     * the caller.
     */
    private fun onUploadFinished(isFront: Boolean) {
        if (isFront) {
            verifyIdentityViewModel.frontUploading = false
        } else {
            verifyIdentityViewModel.backUploading = false
        }
    }

    /**
     * Redraws the screen for one state value; values outside -1..8 change nothing. Several states
     * re-bind the shutter with clickWithDebounce, and the state last drawn decides which side the
     * next tap captures. Called from the status observer and again from onResume.
     */
    private fun updateUiStatus(status: Int) {
        when (status) {
            // no camera permission
            -1 -> {
                binding.cameraView.visibility = View.INVISIBLE
                binding.ivCenterBg.setImageResource(R.mipmap.ic_no_camera_permission)
                // In the no-permission state the shutter becomes a permission prompt. The camera
                // starts only if the recheck passes, since the grant callback runs onGranted
                // without its own check.
                binding.ivCameraBtn.clickWithDebounce {
                    requestCameraPermission {
                        if (checkCameraPermission()) {
                            startCamera()
                        }
                    }
                }
            }
            // ready to capture
            0 -> {
                // Entering state 0 asks for permission each time; once granted, startCamera
                // rebuilds the camera.
                requestCameraPermission {
                    startCamera()
                }
                binding.cameraView.visibility = View.VISIBLE
                binding.frontCard.isEnabled = true
                binding.tvSelectPhoto.isEnabled = true
                binding.tvSelectPhoto.typeface = typefaceBold
                binding.btnRetakeForFront.visibility = View.GONE
                binding.frontMask.visibility = View.GONE
                binding.frontLoading.visibility = View.GONE
                binding.frontDone.visibility = View.GONE
                if (idType.hasBack) {
                    binding.backCard.isEnabled = false
                    binding.tvSelectPhotoBackSide.isEnabled = false
                    binding.tvSelectPhotoBackSide.typeface = typefaceRegular
                }
                binding.ivCenterBg.visibility = View.GONE
                binding.layoutCapture.visibility = View.VISIBLE
                binding.ivCameraBtn.isEnabled = true
                binding.btnConfirmOcr.visibility = View.GONE
                // A no-op while the camera has not been built; the permission callback above
                // builds it.
                fotoapparat?.start()

                binding.ivCameraBtn.clickWithDebounce {
                    requestCameraPermission {
                        takePhoto(true)
                    }
                }
            }
            // capturing front side
            1 -> {
                // The preview stops while the capture is processed, and the shutter is disabled so
                // a second tap cannot start another capture.
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.frontCard.isEnabled = true
                binding.tvSelectPhoto.isEnabled = true
                binding.tvSelectPhoto.typeface = typefaceBold
                binding.btnRetakeForFront.visibility = View.GONE
                binding.frontMask.visibility = View.GONE
                binding.frontLoading.visibility = View.GONE
                binding.ivCameraBtn.isEnabled = false
                if (idType.hasBack) {
                    binding.backCard.isEnabled = false
                    binding.tvSelectPhotoBackSide.isEnabled = false
                    binding.tvSelectPhotoBackSide.typeface = typefaceRegular
                }
            }
            // uploading front side
            2 -> {
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.frontMask.visibility = View.VISIBLE
                binding.frontLoading.visibility = View.VISIBLE
                binding.btnRetakeForFront.visibility = View.GONE
                binding.ivCameraBtn.isEnabled = false
                // While the front uploads, a two-sided type whose back slot is free moves straight
                // on to the back: the camera restarts and the shutter captures the back.
                if (idType.hasBack && verifyIdentityViewModel.isBackAvailable) {
                    fotoapparat?.start()
                    binding.cameraView.visibility = View.VISIBLE
                    binding.frontCard.isEnabled = false
                    binding.tvSelectPhoto.isEnabled = false
                    binding.tvSelectPhoto.typeface = typefaceRegular
                    binding.backCard.isEnabled = true
                    binding.tvSelectPhotoBackSide.isEnabled = true
                    binding.tvSelectPhotoBackSide.typeface = typefaceBold
                    binding.ivCameraBtn.isEnabled = true
                    binding.layoutCapture.visibility = View.VISIBLE
                    binding.btnConfirmOcr.visibility = View.GONE

                    binding.ivCameraBtn.clickWithDebounce {
                        requestCameraPermission {
                            takePhoto(false)
                        }
                    }
                }
            }
            // front side uploaded
            3 -> {
                // Marks the front as finished. A two-sided type keeps the camera live with the
                // shutter on the front side; a single-sided type stops the camera and shows the
                // confirm button disabled, with the warning image.
                verifyIdentityViewModel.frontEnabled = true
                verifyIdentityViewModel.frontFinished = true
                if (idType.hasBack) {
                    fotoapparat?.start()
                    binding.cameraView.visibility = View.VISIBLE
                    binding.frontMask.visibility = View.GONE
                    binding.frontLoading.visibility = View.GONE
                    binding.btnRetakeForFront.visibility = View.VISIBLE
                    binding.ivCameraBtn.isEnabled = true
                    binding.ivCameraBtn.clickWithDebounce {
                        requestCameraPermission {
                            takePhoto(true)
                        }
                    }
                } else {
                    fotoapparat?.stop()
                    binding.cameraView.visibility = View.GONE
                    binding.frontMask.visibility = View.GONE
                    binding.frontLoading.visibility = View.GONE
                    binding.btnRetakeForFront.visibility = View.VISIBLE
                    binding.ivCenterBg.visibility = View.VISIBLE
                    binding.ivCenterBg.setImageResource(R.mipmap.ic_warning_big)
                    binding.btnConfirmOcr.isEnabled = false
                    binding.btnConfirmOcr.visibility = View.VISIBLE
                    binding.ivCameraBtn.isEnabled = true
                    binding.layoutCapture.visibility = View.GONE
                }
            }
            // front side photo ready
            4 -> {
                // isFrontAvailable false means the front slot holds a photo, so it gets the done
                // mark and, when retakable, the retake button. The switch to the back side happens
                // only when the back slot is free and not uploading.
                if (idType.hasBack) {
                    binding.frontMask.visibility = View.GONE
                    binding.frontLoading.visibility = View.GONE
                    if (!verifyIdentityViewModel.isFrontAvailable) {
                        binding.btnRetakeForFront.visibleIf(ocrPageViewModel.isFrontRetakable(idType.type))
                        binding.frontDone.visibility = View.VISIBLE
                    }
                    if (verifyIdentityViewModel.isBackAvailable && !verifyIdentityViewModel.isBackInProgress) {
                        fotoapparat?.start()
                        binding.cameraView.visibility = View.VISIBLE
                        binding.frontCard.isEnabled = false
                        binding.tvSelectPhoto.isEnabled = false
                        binding.tvSelectPhoto.typeface = typefaceRegular
                        binding.backCard.isEnabled = true
                        binding.tvSelectPhotoBackSide.isEnabled = true
                        binding.tvSelectPhotoBackSide.typeface = typefaceBold
                        binding.ivCenterBg.visibility = View.GONE
                        binding.ivCameraBtn.isEnabled = true
                        binding.layoutCapture.visibility = View.VISIBLE
                        binding.btnConfirmOcr.visibility = View.GONE
                        binding.ivCameraBtn.clickWithDebounce {
                            requestCameraPermission {
                                takePhoto(false)
                            }
                        }
                    }
                } else {
                    // Single-sided types end here: camera stopped and hidden, the capture area
                    // replaced by the done image, and confirm enabled.
                    fotoapparat?.stop()
                    binding.cameraView.visibility = View.INVISIBLE
                    binding.frontCard.isEnabled = false
                    binding.tvSelectPhoto.isEnabled = false
                    binding.tvSelectPhoto.typeface = typefaceRegular
                    binding.frontMask.visibility = View.GONE
                    binding.frontLoading.visibility = View.GONE
                    binding.btnRetakeForFront.visibleIf(ocrPageViewModel.isFrontRetakable(idType.type))
                    binding.frontDone.visibility = View.VISIBLE
                    binding.ivCameraBtn.isEnabled = true
                    binding.layoutCapture.visibility = View.GONE
                    binding.btnConfirmOcr.visibility = View.VISIBLE
                    binding.ivCameraBtn.clickWithDebounce {
                        requestCameraPermission {
                            takePhoto(true)
                        }
                    }
                    binding.ivCenterBg.setImageResource(R.mipmap.ic_photo_done)
                    binding.ivCenterBg.visibility = View.VISIBLE
                    binding.btnConfirmOcr.isEnabled = true
                }
            }
            // capturing back side
            5 -> {
                // Same as state 1 but for the back: the preview stops and the shutter is disabled
                // until the capture result arrives.
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.frontCard.isEnabled = false
                binding.tvSelectPhoto.isEnabled = false
                binding.tvSelectPhoto.typeface = typefaceRegular
                binding.backCard.isEnabled = true
                binding.tvSelectPhotoBackSide.isEnabled = true
                binding.tvSelectPhotoBackSide.typeface = typefaceBold
                binding.btnRetakeForBack.visibility = View.GONE
                binding.backMask.visibility = View.GONE
                binding.backLoading.visibility = View.GONE
                binding.ivCameraBtn.isEnabled = false
            }
            // uploading back side
            6 -> {
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.backMask.visibility = View.VISIBLE
                binding.backLoading.visibility = View.VISIBLE
                binding.btnRetakeForBack.visibility = View.GONE
                binding.ivCameraBtn.isEnabled = false
                // While the back uploads, the camera moves back to the front if the front slot is
                // still free, so the front can be shot during the upload.
                if (verifyIdentityViewModel.isFrontAvailable) {
                    fotoapparat?.start()
                    binding.cameraView.visibility = View.VISIBLE
                    binding.frontCard.isEnabled = true
                    binding.tvSelectPhoto.isEnabled = true
                    binding.tvSelectPhoto.typeface = typefaceBold
                    binding.backCard.isEnabled = false
                    binding.tvSelectPhotoBackSide.isEnabled = false
                    binding.tvSelectPhotoBackSide.typeface = typefaceRegular
                    binding.ivCameraBtn.isEnabled = true
                    binding.layoutCapture.visibility = View.VISIBLE
                    binding.btnConfirmOcr.visibility = View.GONE

                    binding.ivCameraBtn.clickWithDebounce {
                        requestCameraPermission {
                            takePhoto(true)
                        }
                    }
                }
            }
            // back side uploaded
            7 -> {
                // Marks the back as finished and leaves the camera live, with the shutter bound to
                // retaking the back.
                verifyIdentityViewModel.backEnabled = true
                verifyIdentityViewModel.backFinished = true
                fotoapparat?.start()
                binding.cameraView.visibility = View.VISIBLE
                binding.backMask.visibility = View.GONE
                binding.backLoading.visibility = View.GONE
                binding.btnRetakeForBack.visibility = View.VISIBLE
                binding.ivCameraBtn.isEnabled = true
                binding.ivCameraBtn.clickWithDebounce {
                    requestCameraPermission {
                        takePhoto(false)
                    }
                }
            }
            // back side photo ready
            8 -> {
                // The camera stays running only when the front still needs a photo.
                if (!verifyIdentityViewModel.isFrontAvailable) {
                    fotoapparat?.stop()
                }
                binding.backCard.isEnabled = false
                binding.tvSelectPhotoBackSide.isEnabled = false
                binding.tvSelectPhotoBackSide.typeface = typefaceRegular
                binding.backMask.visibility = View.GONE
                binding.backLoading.visibility = View.GONE
                binding.btnRetakeForBack.visibleIf(ocrPageViewModel.isBackRetakable(idType.type))
                binding.backDone.visibility = View.VISIBLE
                // Both sides done and no front upload pending: hide the camera and show confirm,
                // done image and front done mark. An OCR warning from the view model switches to
                // the warning image and keeps confirm disabled.
                if (!verifyIdentityViewModel.isFrontAvailable && !verifyIdentityViewModel.isFrontInProgress) {
                    binding.cameraView.visibility = View.INVISIBLE
                    binding.frontCard.isEnabled = false
                    binding.tvSelectPhoto.isEnabled = false
                    binding.tvSelectPhoto.typeface = typefaceRegular
                    binding.frontMask.visibility = View.GONE
                    binding.frontLoading.visibility = View.GONE
                    binding.btnRetakeForFront.visibleIf(ocrPageViewModel.isFrontRetakable(idType.type))
                    binding.ivCameraBtn.isEnabled = true
                    binding.layoutCapture.visibility = View.GONE
                    binding.btnConfirmOcr.visibility = View.VISIBLE
                    binding.btnConfirmOcr.isEnabled = true
                    binding.ivCameraBtn.clickWithDebounce {
                        requestCameraPermission {
                            takePhoto(false)
                        }
                    }
                    binding.ivCenterBg.setImageResource(R.mipmap.ic_photo_done)
                    binding.ivCenterBg.visibility = View.VISIBLE
                    binding.frontDone.visibility = View.VISIBLE

                    if (verifyIdentityViewModel.isOcrWarning) {
                        binding.btnConfirmOcr.isEnabled = false
                        binding.ivCenterBg.setImageResource(R.mipmap.ic_warning_big)
                    }
                }
            }
        }
    }

    /**
     * Sets the status synchronously, so the observer redraws state -1 at once and the shutter
     * becomes a permission retry.
     */
    fun onCameraPermissionDenied() {
        Toast.makeText(requireContext(), R.string.camera_permission_denied_hint, Toast.LENGTH_SHORT).show()
        verifyIdentityViewModel.photoStatus.value = -1
    }

    /**
     * Moves to state -1 first, then shows the hint and a dialog that leads to the system settings,
     * the only way back from a permanent denial.
     */
    fun onCameraNeverAskAgain() {
        verifyIdentityViewModel.photoStatus.value = -1
        Toast.makeText(requireContext(), R.string.camera_permission_never_ask_hint, Toast.LENGTH_SHORT).show()
        requireContext().showPermissionSettingsDialog(
            R.string.request_camera,
            R.string.camera_open_seting
        )
    }

    /**
     * Sets the front label from the type's label pair; the back label is set only for two-sided
     * types that have a second label.
     */
    fun showPhotoLabel() {
        idType.photoLabel?.let {
            binding.tvSelectPhoto.text = it.first
            if (idType.hasBack) {
                it.second?.let {
                    binding.tvSelectPhotoBackSide.text = it
                }
            }
        }
    }

    /**
     * Sets up the layout and cached photos before registering the observers. A LiveData observer
     * gets the current value once it is active, so a status set by loadIcPhotos during this setup
     * is still drawn.
     */
    override fun initData() {
        initIdTypeLayout()
        initViews()
        loadIcPhotos()
        logCameraAccessAuth()

        // A null bitmap puts the placeholder back, which is how a cleared capture goes back to its
        // empty slot.
        verifyIdentityViewModel.frontBitmap.observe(this) { bitmap ->
            if (bitmap != null) {
                binding.ivFront.setImageBitmap(bitmap)
            } else {
                idType.placeholderDrawable?.first?.let {
                    binding.ivFront.setImageResource(it.toResId())
                }
            }
        }

        verifyIdentityViewModel.backBitmap.observe(this) { bitmap ->
            if (bitmap != null) {
                binding.ivBack.setImageBitmap(bitmap)
            } else {
                idType.placeholderDrawable?.second?.let {
                    binding.ivBack.setImageResource(it.toResId())
                }
            }
        }

        // Each status change redraws the whole screen through updateUiStatus and is logged with
        // the view model tag.
        verifyIdentityViewModel.photoStatus.observe(this) { status ->
            updateUiStatus(status)
            Timber.tag("VerifyIdentityViewModel").d("Status->:$status")
        }

        // upload file
        verifyIdentityViewModel.frontFile.observe(this) { file ->
            verifyIdentityViewModel.frontEnabled = false
            // The slot is marked taken and uploading for every emission, including a null one, but
            // only a non-null file starts an upload.
            verifyIdentityViewModel.frontUploading = true
            file?.let { upload(it, true) }
        }

        verifyIdentityViewModel.backFile.observe(this) { file ->
            verifyIdentityViewModel.backEnabled = false
            // Back-side counterpart of the front observer: marks the slot taken and uploading,
            // then uploads a non-null file.
            verifyIdentityViewModel.backUploading = true
            file?.let { upload(it, false) }
        }
    }

    /**
     * Wraps the repository upload as a Flow; nothing is sent until it is collected in upload.
     */
    private fun uploadPhoto(
        file: File,
        applicationId: String?
    ): Flow<ApiResponse<PhotoResponse>> =
        verifyIdentityViewModel.photoRepo.upload(file, creditApplicationId = applicationId)

    /**
     * Must run on the main thread, since it shows dialogs. Three OCR error codes reset both sides
     * and offer a retry popup whose confirm resets again. Any other HTTP error shows a popup whose
     * confirm clears the payment intent and routes to /path/main. A non-HTTP failure only shows a
     * failure toast.
     */
    internal fun handleFailed(throwable: Throwable?, errorMsg: String?) {
        // Hides the spinner that verifyNext's onLoading shows; the same handler also receives
        // upload errors.
        LoadingUtils.hideLoading(activity)
        if (throwable is AtomeHttpException) {
            when (throwable.meta.code) {
                "IC_NUMBER_ERROR_BY_OCR",
                "OCR_SCAN_FAILED",
                "IC_NUMBER_DO_NOT_MATCH_BY_ID_TYPE" -> {
                    resetCapture()
                    CommonPopup.Builder(
                        requireContext(),
                    ).setContent(errorMsg ?: "")
                        .setConfirmText(resources.getString(R.string.ocr_popup_confirm_upload_again))
                        .setModuleName("ApplicationError")
                        .setCancelable(false)
                        .setOnCancelListener { }
                        .setOnConfirmListener {
                            resetCapture()
                        }
                        .show(requireContext())
                }
                else -> {
                    CommonPopup.Builder(
                        requireContext(),
                    ).setContent(errorMsg ?: resources.getString(R.string.unable_to_process))
                        .setConfirmText(resources.getString(R.string.ok))
                        .setModuleName("ApplicationError")
                        .setCancelable(false)
                        .setOnConfirmListener {
                            // jumpToHomePage
                            paymentIntentHelper.clear()
                            Timber.d("navigationTo " + "/path/main")
                            ARouter.getInstance().build("/path/main").navigation(null)
                        }
                        .show(requireContext())
                }
            }
        } else {
            showToast(string(R.string.payment_request_middle_page_tv_status_fail), ToastType.FAIL)
        }
    }

    private fun upload(file: File, isFront: Boolean) {
        // Posts the uploading state, 2 for the front or 6 for the back, before the network call,
        // so the mask and spinner show and the camera can move to the other side meanwhile.
        verifyIdentityViewModel.photoStatus.postValue(if (isFront) 2 else 6)
        // Collection runs on IO, so status changes inside it use postValue, never setValue.
        lifecycleScope.launch(Dispatchers.IO) {
            uploadPhoto(file, creditApplicationId)
                .asResource()
                .onSuccess { response ->
                    onUploadFinished(isFront)
                    // An OCR result overwrites the name and ID number the step keeps.
                    // Without a result, they are left as is.
                    response?.ocrResult?.let { fillPersonalInfo(it) }
                    // The path and URL are stored before the ready state is posted, so the redraw
                    // for 4 or 8 sees the new photo.
                    if (isFront) {
                        verifyIdentityViewModel.frontPhotoPath = file.path
                        verifyIdentityViewModel.frontPhotoUrl = response?.url
                    } else {
                        verifyIdentityViewModel.backPhotoPath = file.path
                        verifyIdentityViewModel.backPhotoUrl = response?.url
                    }
                    // 4 and 8 are the "photo ready" states (3 and 7 are the failed-upload ones).
                    verifyIdentityViewModel.photoStatus.postValue(if (isFront) 4 else 8)
                }
                .onError { throwable, _, message ->
                    onUploadFinished(isFront)
                    // The popups and the toast need the main thread; the upload runs on IO.
                    launch(Dispatchers.Main) { handleFailed(throwable, message) }
                }
                .collect()
        }
    }

    /**
     * Submits the application with the uploaded photo URLs and the type code; a side that was
     * never uploaded sends a null URL. The flow is collected on the lifecycle scope's main
     * dispatcher, so the loading callback can touch the activity directly.
     */
    private fun verifyNext() {
        val applicationInfo = ApplicationInfo(
            creditApplicationId = creditApplicationId,
            submitModules = kycViewModel.submitModules(),
            icFrontPhoto = verifyIdentityViewModel.frontPhotoUrl,
            icBackPhoto = verifyIdentityViewModel.backPhotoUrl,
            idType = idType.type
        )
        // One submit path: the result handler decides the next step (VerifyNextSuccess sends the
        // "next" result to the OCR screen) and reports refusals; the OCR codes come back to
        // handleFailed (VerifyNextFailure).
        lifecycleScope.launch {
            kycViewModel.submitCreditApplication(applicationInfo)
                .onLoading { LoadingUtils.showLoading(activity) }
                .onSuccessWithExtraAndMsg { result, extra, msg ->
                    OcrCameraStyleOneFragmentVerifyNextSuccess(this@OcrCameraStyleOneFragment)(result, extra, msg)
                }
                .onErrorWithExtra { throwable, code, msg, data ->
                    OcrCameraStyleOneFragmentVerifyNextFailure(this@OcrCameraStyleOneFragment)(throwable ?: IllegalStateException(msg), code, msg, data)
                }
                .collect()
        }
    }

    /**
     * Lists the available types by display name with the current one preselected. The listener is
     * registered on the child fragment manager before the sheet is shown, so the first selection
     * is caught.
     */
    private fun showIdTypePicker() {
        val dialog = PickerBottomSheet.newInstance(
            ocrPageViewModel.getIdTypes().map { it.displayName }.toPickerOptions(),
            idType.displayName,
            string(R.string.personal_info_idtype_title)
        )

        PickerBottomSheet.setOnItemSelectedListener(childFragmentManager, this,
            object : PickerBottomSheet.OnItemSelectedListener {
                override fun onItemSelected(position: Int, data: String) {
                    // Picking the current name again does nothing. A new pick is looked up by
                    // display name; with duplicate names the first match wins, and if nothing
                    // matches the old type stays. For example, switching from a two-sided to a
                    // single-sided type sets backEnabled false, removes the back card and resets
                    // to state 0.
                    if (data != idType.displayName) {
                        binding.layoutIdTypeColumn.tvIdTypeName.text = data
                        idType = ocrPageViewModel.getIdTypes().firstOrNull { it.displayName == data } ?: idType
                        isIdTypeSelected = true
                        verifyIdentityViewModel.frontEnabled = true
                        verifyIdentityViewModel.backEnabled = idType.hasBack
                        showPhotoLabel()
                        updateBackLayout(idType.hasBack)
                        resetCapture()
                    }
                }
            }
        )
        dialog.show(childFragmentManager, "PickerBottomSheet")
    }

    /**
     * Redraws the last state after the screen comes back; a stored 0 also re-requests camera
     * permission through state 0.
     */
    override fun onResume() {
        super.onResume()
        verifyIdentityViewModel.photoStatus.value?.let { updateUiStatus(it) }
    }

    override fun onStart() {
        super.onStart()
        // Asks again on every start, so a permission granted in system settings while the screen
        // was away takes effect on return.
        requestCameraPermission {
            startCamera()
        }
    }

    /**
     * Rebuilds the camera, moves a no-permission state to 0 and restores any cached photos;
     * loadIcPhotos can then move the state on to 4 or 8.
     */
    fun startCamera() {
        initFotoapparat()

        if (verifyIdentityViewModel.photoStatus.value == -1) {
            // setValue runs the observer at once, so state 0 redraws and starts the new camera.
            verifyIdentityViewModel.photoStatus.value = 0
        }
        loadIcPhotos()
    }

    override fun onStop() {
        super.onStop()
        // Releases the camera whenever the screen is no longer visible; onStart builds a new one.
        fotoapparat?.stop()
    }

    override fun getLayoutId(): Int = R.layout.verify_identity_fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An argument that is missing or not an IDType becomes a placeholder IDType built from
        // fixed strings.
        arguments?.let { args ->
            idType = args.getSerializable("arg_id_type") as? IDType ?: IDType("UNK", "")
        }
    }

    /**
     * Caches the two typefaces used to mark the active and inactive side, then wires the buttons
     * that work outside the state machine.
     */
    override fun initViewBinding(binding: VerifyIdentityBinding) {
        typefaceBold = Typeface.DEFAULT_BOLD
        typefaceRegular = Typeface.DEFAULT
        this.binding = binding

        binding.tvCompliance.visibleIf(BridgeManager.getInstance().getAppConfig().isComplianceShown(businessLine ?: ""))

        binding.tvQa.clickWithDebounce {
            OcrFaqDialog.show(childFragmentManager)
        }

        // Retaking the front drops its cached photo, clears the finished flag and sets state 0
        // synchronously, so the shutter is bound to the front again.
        binding.btnRetakeForFront.clickWithDebounce {
            AnalyticsTracker.logAction(ActionOuterClass.Action.RetakeClick, params = mapOf(
                "side" to "front",
                "IDType" to idType.type
            ))
            kycViewModel.getIcPhotoCache()?.remove("icFrontPhoto")
            it.visibility = View.GONE
            verifyIdentityViewModel.frontFinished = false
            verifyIdentityViewModel.frontEnabled = true
            verifyIdentityViewModel.photoStatus.value = 0
            binding.ivCenterBg.visibility = View.GONE
            binding.btnRetakeForFront.visibility = View.GONE
            binding.frontDone.visibility = View.GONE
            idType.placeholderDrawable?.let {
                binding.ivFront.setImageResource(it.first.toResId())
            }
        }

        // Retaking the back returns to state 2 while the front is still uploading, otherwise to
        // state 4; with the back slot now free, either state binds the shutter to the back.
        binding.btnRetakeForBack.clickWithDebounce {
            AnalyticsTracker.logAction(ActionOuterClass.Action.RetakeClick, params = mapOf(
                "side" to "back",
                "IDType" to idType.type
            ))
            kycViewModel.getIcPhotoCache()?.remove("icBackPhoto")
            it.visibility = View.GONE
            verifyIdentityViewModel.backFinished = false
            verifyIdentityViewModel.backEnabled = true
            binding.ivCenterBg.visibility = View.GONE
            idType.placeholderDrawable?.second?.let {
                binding.ivBack.setImageResource(it.toResId())
            }
            binding.btnRetakeForBack.visibility = View.GONE
            binding.backDone.visibility = View.GONE
            if (verifyIdentityViewModel.isFrontInProgress) {
                verifyIdentityViewModel.photoStatus.value = 2
            } else {
                verifyIdentityViewModel.photoStatus.value = 4
            }
        }

        // Confirm is enabled only by states 4 and 8, which is when both required sides are done.
        binding.btnConfirmOcr.clickWithDebounce {
            verifyNext()
        }

        // Logs an impression each time the shutter button becomes visible.
        binding.ivCameraBtn.setOnVisibilityChangedListener(object : VisibleObserveableImageButton.OnVisibilityChangedListener {
            override fun onVisibilityChanged(visibility: Int) {
                if (visibility == View.VISIBLE) {
                    AnalyticsTracker.logAction(ActionOuterClass.Action.TakeUploadPhotoButtonShow, params = mapOf("page" to pageLocation().toString()))
                }
            }
        })

        // The bottom tip row is shown only when the first value of the configured tip icon pair is
        // true.
        binding.llButtomTip.visibleIf(BridgeManager.getInstance().getAppConfig().tipIcon().first)
    }

    companion object {
        /**
         * The argument key must match the one onCreate reads, or the fragment falls back to the
         * placeholder IDType.
         */
        fun newInstance(idType: IDType) = OcrCameraStyleOneFragment().apply {
            arguments = Bundle().apply {
                putSerializable("arg_id_type", idType)
            }
        }
    }
}
