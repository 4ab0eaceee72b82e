/*
 * Runs a camera screen that captures the front of an identity document and, for ID types with a
 * back, the back, uploads each shot, then either requests OCR analysis or moves straight on.
 * Fotoapparat drives the preview. OcrModuleViewModel holds an integer step status whose observer
 * feeds updateCameraStatus, and that method sets the camera, masks, labels and take-photo button
 * for each value. Cropped files come back through the front/back file LiveData into
 * takePhotoAndUpload, which posts the uploading status and starts the upload. The activity-scoped
 * KycViewModel and OcrPageViewModel supply ID types, retake rules and the shared photo cache, and
 * results go to the host as a fragment result.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels

import com.briretia.commonbiz.R
import com.briretia.commonbiz.permission.AtomePermission
import com.briretia.commonbiz.user.IcPhoto
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.getColorById
import com.briretia.core.utils.dp
import com.briretia.core.utils.hide
import com.briretia.core.utils.resString
import com.briretia.core.utils.toResId
import com.briretia.core.utils.visible
import com.briretia.core.utils.visibleIf
import com.briretia.core.view.CommonPopup
import com.briretia.core.widget.VisibleObserveableImageButton
import com.briretia.paylater.deeplink.toPickerOptions
import com.briretia.paylater.moudle.kyc.newocr.vm.OcrPageViewModel
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleViewModel
import com.briretia.paylater.moudle.kyc.KycViewModel
import com.briretia.paylater.utils.requestAppPermissionPopup
import com.lxj.xpopup.core.BasePopupView

import databinding.OcrCameraStyleTwoBinding
import app.image.loadInto
import picker.PickerBottomSheet

import io.fotoapparat.Fotoapparat
import io.fotoapparat.log.fileLogger
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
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

import proto.ActionOuterClass

import timber.log.Timber

/**
 * binding is lateinit and is assigned only in initViewBinding. That hook must therefore run before
 * initData, onResume's status replay or any camera or permission callback touches views; otherwise
 * Kotlin throws UninitializedPropertyAccessException.
 */
class OcrCameraStyleTwoFragment : BaseBindingFragment2<OcrCameraStyleTwoBinding>() {
    /**
     * Null until initFotoapparat first runs. Every use goes through ?., so start and stop calls
     * made earlier do nothing, and capturePhoto returns early. Each initFotoapparat call stops and
     * replaces the previous instance.
     */
    private var fotoapparat: Fotoapparat? = null
    /**
     * Last step status other than -1 that updateCameraStatus applied. If the camera comes up while
     * the step status is still -1, startFotoapparat posts this value back, so the screen returns
     * to where it was. For example, status 4 before a denial leads to postStep(4) after the grant.
     */
    private var cameraStatus: Int = 0
    /**
     * Settings popup shown when the camera permission can no longer be requested. onStart and
     * onCameraPermissionNeverAsk check isShow so a second request or popup is not stacked on it,
     * and maybeShowIdTypePicker dismisses it once the permission exists.
     */
    private var permissionPopup: BasePopupView? = null
    /**
     * Last picker sheet created; showIdTypePicker checks its isVisible so two sheets are not open
     * at once.
     */
    private var idTypePicker: PickerBottomSheet? = null
    /**
     * Set after the first automatic opening, so maybeShowIdTypePicker opens the picker at most
     * once per fragment instance. Opening it through the change-type button does not set this
     * flag.
     */
    private var idTypePickerShown: Boolean = false
    /** Whether the last upload of the front (back) failed: the done icon turns to a warning. */
    private var frontError = false
    private var backError = false

    /**
     * Builds a camera configuration and a new back-lens Fotoapparat bound to cameraView, then
     * calls onComplete from the view's queue. It never starts the camera. Starting happens in
     * updateCameraStatus, reached through the step-status observer or the status that
     * startFotoapparat's onComplete posts.
     */
    private fun initFotoapparat(onComplete: () -> Unit) {
        val builder = CameraConfiguration.builder()
        // Maximum edge length from the app config. A missing config or width gives 0, which skips
        // the resolution limit below.
        val maxSize = BridgeManager.getInstance().getAppConfig().getOcrMaxSize()?.width ?: 0
        // Only values from 1 to Int.MAX_VALUE - 1 apply a limit. With maxSize 1920, sizes
        // 1920x1080 and 1280x720 pass the filter and 1920x1080 wins on area. With 0 or a negative
        // value, the library's default selection stays.
        if (maxSize in 1 until Int.MAX_VALUE) {
            // Limit photo and preview resolutions to the configured maximum
            builder.photoResolution {
                // maxByOrNull returns the first size with the largest width*height, or null when
                // no size fits under the limit.
                filter { it.width <= maxSize && it.height <= maxSize }.maxByOrNull { it.width * it.height }
            }
            builder.previewResolution {
                filter { it.width <= maxSize && it.height <= maxSize }.maxByOrNull { it.width * it.height }
            }
        }
        // Each firstAvailable list is tried in order, and the first mode the device supports is
        // used. For example, a camera without continuous picture focus falls back to auto focus,
        // then infinity, then fixed.
        val configuration = builder
            .focusMode(
                firstAvailable(
                    continuousFocusPicture(),
                    autoFocus(),
                    infinity(),
                    fixed()
                )
            )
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
        // Stops any earlier instance before replacing it, so the old object lets go of the camera
        // before a new one is created.
        fotoapparat?.stop()
        // CenterCrop fills cameraView and crops the overflow. capturePhoto later reads
        // cameraView's width and height as the screen size for cropping, so crop math follows this
        // same view.
        fotoapparat = Fotoapparat(
            context = requireContext(),
            view = binding.cameraView,
            lensPosition = back(),
            scaleType = ScaleType.CenterCrop,
            cameraConfiguration = configuration,
            cameraErrorCallback = {},
            logger = loggers(logcat(), fileLogger(requireActivity()))
        )
        // Deferred to the view's message queue, so it runs on the UI thread after the current
        // work. onComplete only runs after the configuration update.
        binding.cameraView.post {
            // Flash is forced off after creation even though the builder prefers red-eye, auto
            // flash or torch, so the preview starts without flash.
            fotoapparat?.updateConfiguration(UpdateConfiguration(flashMode = off()))
            onComplete()
        }
    }

    /**
     * The two activity-scoped models are shared with other KYC screens and outlive this fragment.
     * The module model is scoped to this fragment, so its capture state belongs to this screen
     * only.
     */
    private val kycViewModel: KycViewModel by activityViewModels()
    private val pageViewModel: OcrPageViewModel by activityViewModels()
    private val moduleViewModel: OcrModuleViewModel by viewModels()

    private lateinit var binding: OcrCameraStyleTwoBinding

    /**
     * Bold marks the side being captured and regular the other side. Both are set to platform
     * defaults in initViewBinding and must not be read before that.
     */
    private lateinit var typefaceBold: Typeface
    private lateinit var typefaceRegular: Typeface

    /**
     * Read from the arguments in onCreate. When true, initData clears every retakable side before
     * restoring previews.
     */
    private var isRetake = false

    /** Current IDType being captured — determines layout and labels. */
    private var idType: IDType = IDType("UNK", "")

    /** Whether the user is allowed to change the ID type; defaults to true when the field does not say. */
    private val isIdTypeEditable: Boolean by lazy {
        // The lazy value is computed on first use, so later changes to the ID type field are not
        // seen by this fragment instance.
        kycViewModel.getIdTypeField()?.editable != false
    }

    companion object {
        /**
         * Stores the ID type as Serializable and the retake flag under the same keys that onCreate
         * reads back. A key changed in one place must be changed in the other.
         */
        fun newInstance(idType: IDType, isRetake: Boolean): OcrCameraStyleTwoFragment {
            val fragment = OcrCameraStyleTwoFragment()
            val args = Bundle()
            args.putSerializable("arg_id_type", idType)
            args.putBoolean("fragment_argument_is_retake", isRetake)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_ocr_camera_style_two
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The typed getSerializable overload exists from Android 13 (TIRAMISU); older versions
            // use the deprecated call with a cast. On Android 13 and later, a missing entry gives
            // null, and the UNK fallback is used.
            idType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable("arg_id_type", IDType::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializable("arg_id_type") as IDType
            } ?: IDType("UNK", "")
            // A missing flag reads as false.
            isRetake = it.getBoolean("fragment_argument_is_retake")
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the current step status so the views and camera match it again after the
        // screen resumes. A null status is skipped.
        moduleViewModel.getStepStatus().value?.let { updateCameraStatus(it) }
    }

    override fun onStart() {
        // With permission, the camera is rebuilt and the picker may open. Without it, a request is
        // made unless the settings popup is already showing, so returning to the screen while that
        // popup is up does not ask again.
        super.onStart()
        if (hasCameraPermission()) {
            startFotoapparat()
            maybeShowIdTypePicker()
            return
        }
        if (permissionPopup?.isShow == true) return
        requestCameraPermission { startFotoapparat() }
    }

    override fun onStop() {
        super.onStop()
        // Releases the camera whenever the fragment leaves the screen. onStart builds a fresh
        // instance when it returns.
        fotoapparat?.stop()
    }

    // ── Camera permission ────────────────────────────────────────────────────

    private fun hasCameraPermission(): Boolean {
        // Returns false while the fragment has no context.
        return context?.let {
            AtomePermission.hasPermissions(it, arrayOf("android.permission.CAMERA"))
        } ?: false
    }

    fun startFotoapparat() {
        // After the camera is built, reposts the remembered status only when the step status is
        // -1. For example, with cameraStatus 0 this posts 0, and updateCameraStatus then starts
        // the live preview. For any other status nothing is posted, and the camera starts only
        // when a status branch that calls start is applied.
        initFotoapparat {
            val value = moduleViewModel.getStepStatus().value
            if (value != null && value == -1) {
                moduleViewModel.postStep(cameraStatus)
            }
        }
    }

    /**
     * Auto-show the ID type picker once, if there is more than one type to choose from
     * and either no photo is complete or no IC number is known yet.
     */
    private fun maybeShowIdTypePicker() {
        // Runs from onStart and from the grant callback. Without permission it returns, so the
        // picker never opens over the permission flow.
        if (!hasCameraPermission()) return
        // The permission now exists, so the settings popup is no longer needed.
        permissionPopup?.dismiss()
        if (idTypePickerShown) return
        if (pageViewModel.getIdTypes().size < 2) return
        // && binds tighter than ||, so the picker shows when neither side is complete, or when no
        // IC number is known. Front complete, back missing, IC number known gives no picker. Both
        // complete but no IC number gives the picker.
        if (!isFrontPhotoComplete() && !isBackPhotoComplete() || !hasIcNumber()) {
            showIdTypePicker()
            idTypePickerShown = true
        }
    }

    /**
     * Wraps AtomePermission.request with handlers for a denial, a never-ask-again answer and a
     * grant. onComplete runs only on a grant, after the picker check and permission tracking.
     */
    private fun requestCameraPermission(onComplete: () -> Unit) = AtomePermission.request(
        this,
        listOf("android.permission.CAMERA"),
        { onCameraPermissionDenied() },
        { onCameraPermissionNeverAsk() },
        {
            maybeShowIdTypePicker()
            trackCameraPermissionResult()
            onComplete()
        }
    )

    /**
     * Lays out the current ID type, clears retakable sides when retaking, restores saved photos
     * (which may set status 4 or 8), then subscribes to the module model with this fragment as
     * lifecycle owner.
     */
    override fun initData() {
        initIdTypeLayout()
        initLayoutForIdType()
        // refreshRetakeState uses postValue, which is delivered on a later main-thread pass. Its
        // status therefore replaces any value that restorePhotoPreviews sets directly on the next
        // line.
        if (isRetake) refreshRetakeState()
        restorePhotoPreviews()

        // A null bitmap means the side was cleared, so the ID type's placeholder image is shown
        // instead. Without a placeholder, the old image stays.
        moduleViewModel.getFrontBitmap().observe(this) { bitmap ->
            if (bitmap != null) {
                binding.ivFront.setImageBitmap(bitmap)
            } else {
                idType.placeholderDrawable?.first?.let {
                    binding.ivFront.setImageResource(it.toResId())
                }
            }
        }
        moduleViewModel.getBackBitmap().observe(this) { bitmap ->
            if (bitmap != null) {
                binding.ivBack.setImageBitmap(bitmap)
            } else {
                idType.placeholderDrawable?.second?.let {
                    binding.ivBack.setImageResource(it.toResId())
                }
            }
        }
        // Every status change, whether set here or by the module model, drives the view state
        // machine below.
        moduleViewModel.getStepStatus().observe(this) {
            updateCameraStatus(it)
            Timber.tag("OcrModuleViewModel").d("Status->:$it")
        }
        // A new front file means a cropped photo exists. The front stops being ready for capture,
        // is marked pending, and its upload starts. Status 8 reads these two flags to decide
        // whether the front still needs the camera.
        moduleViewModel.getFrontFile().observe(this) {
            moduleViewModel.setFrontReady(false)
            moduleViewModel.setFrontPending(true)
            takePhotoAndUpload(it, getBusinessLine(), true)
        }
        moduleViewModel.getBackFile().observe(this) {
            moduleViewModel.setBackReady(false)
            moduleViewModel.setBackPending(true)
            takePhotoAndUpload(it, getBusinessLine(), false)
        }
        moduleViewModel.getSubmitEnabled().observe(this) { }
        moduleViewModel.getProcessing().observe(this) {
            // Clears retakable sides whenever processing turns true.
            if (it == true) refreshRetakeState()
        }
        // Successful OCR stores the result, caches the complete photos and signals the host to
        // continue, with the same bundle the OCR-off path in requestOcrAnalysis sends.
        moduleViewModel.getAnalysisResult().observe(this) { data ->
            kycViewModel.updateOcrInfo(data)
            saveIcPhotosState()
            setFragmentResult(
                "fragment_request_key_camera_gallery",
                bundleOf(
                    "fragment_action_next" to true,
                    "fragment_argument_id_type" to idType,
                    "icPhotoSource" to "TAKE_PICTURE"
                )
            )
        }
        // The pair holds the error first and any recognized IC number second.
        moduleViewModel.getErrorEvent().observe(this) { pair ->
            showOcrError(pair.first, pair.second)
        }
        // Logs the click, then either runs OCR or skips straight to the host, depending on the
        // module config.
        dataBinding.btnNext.clickWithDebounce {
            AnalyticsTracker.logAction(ActionOuterClass.Action.NextClick)
            requestOcrAnalysis()
        }
    }

    /**
     * Logs the page entry and the current permission state, stores the binding every later view
     * call uses, then wires the retake buttons, the take-button visibility tracking and the
     * compliance views.
     */
    override fun initViewBinding(binding: OcrCameraStyleTwoBinding) {
        // Tracking：进入OCR拍照页
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.EnterSubPage,
            params = mapOf(
                "subPage" to "TakePhoto",
                "creditApplicationId" to getCreditApplicationId()
            )
        )

        // Tracking:授权结果
        trackCameraPermissionResult()

        this.binding = binding
        typefaceBold = Typeface.DEFAULT_BOLD
        typefaceRegular = Typeface.DEFAULT

        // Front retake: drops the cached front URL, clears the error flag and marks the front
        // ready for capture. It then requests permission, which rebuilds the camera on a grant,
        // and sets status 0.
        binding.btnRetakeForFront.clickWithDebounce {
            AnalyticsTracker.logAction(
                ActionOuterClass.Action.RetakeClick,
                params = mapOf(
                    "side" to "front",
                    "IDType" to idType.type
                )
            )
            // 重拍正面：清空正面照片的 URL
            kycViewModel.getIcPhotoCache()?.remove("icFrontPhoto")
            it.visibility = View.GONE
            frontError = false
            moduleViewModel.setFrontReady(true)
            requestCameraPermission { startFotoapparat() }
            // setValue notifies active observers right away on the main thread. The status-0 views
            // are therefore applied before the lines below hide the status icon, retake button and
            // done badge.
            moduleViewModel.getStepStatus().value = 0
            binding.ivCameraStatus.visibility = View.GONE
            binding.btnRetakeForFront.visibility = View.GONE
            binding.ivFrontDone.visibility = View.GONE
            idType.placeholderDrawable?.let { placeholder ->
                binding.ivFront.setImageResource(placeholder.first.toResId())
            }
        }

        // Back retake: drops the cached back URL, clears the error flag, marks the back ready for
        // capture, resets its placeholder and badges, and requests permission so the camera is
        // rebuilt on a grant.
        binding.btnRetakeForBack.clickWithDebounce {
            AnalyticsTracker.logAction(
                ActionOuterClass.Action.RetakeClick,
                params = mapOf(
                    "side" to "back",
                    "IDType" to idType.type
                )
            )
            // 重拍背面：清空背面照片的 URL
            kycViewModel.getIcPhotoCache()?.remove("icBackPhoto")
            it.visibility = View.GONE
            backError = false
            moduleViewModel.setBackReady(true)
            binding.ivCameraStatus.visibility = View.GONE
            idType.placeholderDrawable?.second?.let { second ->
                binding.ivBack.setImageResource(second.toResId())
            }
            binding.btnRetakeForBack.visibility = View.GONE
            binding.ivBackDone.visibility = View.GONE
            requestCameraPermission { startFotoapparat() }
            // With the front upload still pending, status 2 applies, and its branch opens the back
            // camera because the back is now ready. Otherwise status 4 applies, whose branch opens
            // the back camera only when no back path is stored.
            if (moduleViewModel.isFrontPending()) {
                moduleViewModel.getStepStatus().value = 2
            } else {
                moduleViewModel.getStepStatus().value = 4
            }
        }

        // Logs an event each time the take-photo button becomes visible.
        binding.btnTakePhoto.setOnVisibilityChangedListener(object :
            VisibleObserveableImageButton.OnVisibilityChangedListener {
            override fun onVisibilityChanged(visibility: Int) {
                if (visibility == View.VISIBLE) {
                    AnalyticsTracker.logAction(
                        ActionOuterClass.Action.TakeUploadPhotoButtonShow
                    )
                }
            }
        })

        updateComplianceViews()
    }

    private fun updateComplianceViews() {
        // tipIcon gives whether to show the tip and its image. The dashed line shows when either
        // the tip or the compliance text shows. A null business line is checked as an empty
        // string.
        val (showSsaInfo, ssaResId) = BridgeManager.getInstance().getAppConfig().tipIcon()
        val showDukIcon = BridgeManager.getInstance().getAppConfig().isComplianceShown(getBusinessLine() ?: "")

        dataBinding.dashLine.visibleIf(showSsaInfo || showDukIcon)

        dataBinding.layoutKycTip.root.visibleIf(showSsaInfo)
        dataBinding.layoutKycTip.ivKycTip.setImageResource(ssaResId)
        dataBinding.tvCompliance.visibleIf(showDukIcon)
    }

    fun onCameraPermissionDenied() {
        Toast.makeText(requireContext(), R.string.camera_permission_denied_hint, Toast.LENGTH_SHORT).show()
        // Status -1 switches the screen to the no-permission state, where the take button asks
        // again.
        moduleViewModel.getStepStatus().value = -1
    }

    fun onCameraPermissionNeverAsk() {
        // Sets -1, shows a hint and opens the settings popup, unless that popup is already
        // showing.
        if (permissionPopup?.isShow == true) return
        moduleViewModel.getStepStatus().value = -1
        Toast.makeText(requireContext(), R.string.camera_permission_never_ask_hint, Toast.LENGTH_SHORT).show()
        val context = requireContext()
        permissionPopup = requestAppPermissionPopup(
            context,
            getString(R.string.request_camera),
            getString(R.string.camera_open_seting),
            false,
            false
        )
    }

    // ── ID Type Picker ───────────────────────────────────────────────────────

    private fun showIdTypePicker() {
        // Does nothing when the type is locked. The visibility check below stops a second sheet
        // from opening over the first.
        if (!isIdTypeEditable) return
        val options = pageViewModel.getIdTypes().map { it.displayName }
        if (idTypePicker?.isVisible == true) return
        idTypePicker = PickerBottomSheet.newInstance(
            options.toPickerOptions(),
            idType.displayName,
            R.string.personal_info_idtype_title.resString()
        )
        PickerBottomSheet.setOnItemSelectedListener(childFragmentManager, this, object :
            PickerBottomSheet.OnItemSelectedListener {
            override fun onItemSelected(index: Int, data: String) {
                // Picking the current type does nothing. Otherwise the type is looked up by
                // display name, keeping the old one when none match. Labels, back layout and
                // retake state then follow the new type. Without permission, -1 is posted so the
                // no-permission state stays in place.
                if (data != idType.displayName) {
                    dataBinding.layoutIdTypeColumn.tvIdTypeName.text = data
                    idType = pageViewModel.getIdTypes()
                        .firstOrNull { it.displayName == data } ?: idType
                    updatePhotoLabels()
                    updateBackLayout(idType.hasBack)
                    refreshRetakeState()
                    if (!hasCameraPermission()) {
                        moduleViewModel.postStep(-1)
                    }
                    // Tracking：切换证件类型
                    AnalyticsTracker.logAction(
                        ActionOuterClass.Action.ChooseIDTypeClick,
                        params = mapOf("IDType" to idType.type)
                    )
                }
            }
        })
        idTypePicker?.show(childFragmentManager, "PickerBottomSheet")
    }

    // ── Layout helpers ───────────────────────────────────────────────────────

    private fun initIdTypeLayout() {
        // The ID-type row shows only with two or more types, and its change button is disabled
        // when the type is locked.
        if (pageViewModel.getIdTypes().size > 1) {
            binding.layoutIdTypeColumn.root.visible()
            binding.layoutIdTypeColumn.tvChangeIdType.isEnabled = isIdTypeEditable
            binding.layoutIdTypeColumn.tvChangeIdType.typeface = typefaceBold
            binding.layoutIdTypeColumn.tvIdTypeName.text = idType.displayName
            binding.layoutIdTypeColumn.tvChangeIdType.clickWithDebounce {
                // Tracking：点击切换证件类型
                AnalyticsTracker.logAction(
                    ActionOuterClass.Action.ChangeIDTypeClick
                )
                showIdTypePicker()
            }
        } else {
            binding.layoutIdTypeColumn.root.hide()
        }
    }

    private fun initLayoutForIdType() {
        // Placeholders, then labels, then the back layout, all taken from the current idType.
        applyPlaceholderImages()
        updatePhotoLabels()
        updateBackLayout(idType.hasBack)
    }

    private fun applyPlaceholderImages() {
        // Does nothing without placeholders. The back placeholder is set only for types that have
        // a back.
        val placeholder = idType.placeholderDrawable ?: return
        binding.ivFront.setImageResource(placeholder.first.toResId())
        if (!idType.hasBack) return
        placeholder.second?.let { binding.ivBack.setImageResource(it.toResId()) }
    }

    private fun restorePhotoPreviews() {
        // Copies any saved front and back photos into the module model. Each complete side (path
        // and URL both present) is then shown and marked as captured.
        val icFrontPhoto = kycViewModel.getFrontPhoto()
        val icBackPhoto = kycViewModel.getBackPhoto()
        moduleViewModel.setFrontPath(icFrontPhoto?.path)
        moduleViewModel.setFrontUrl(icFrontPhoto?.url)
        moduleViewModel.setBackPath(icBackPhoto?.path)
        moduleViewModel.setBackUrl(icBackPhoto?.url)

        if (isFrontPhotoComplete()) {
            binding.ivFront.loadInto(
                moduleViewModel.getFrontUrl(),
                idType.placeholderDrawable?.first.toResId()
            )
            moduleViewModel.setFrontReady(false)
            // Set directly, so the observer runs at once. When both sides are complete, the later
            // 8 is the value left standing.
            moduleViewModel.getStepStatus().value = 4
        }
        // A saved back photo is ignored for types without a back.
        if (idType.hasBack && isBackPhotoComplete()) {
            binding.ivBack.loadInto(
                moduleViewModel.getBackUrl(),
                idType.placeholderDrawable?.second.toResId()
            )
            moduleViewModel.setBackReady(false)
            moduleViewModel.getStepStatus().value = 8
        }
    }

    /**
     * Clears the front and/or back photo where a retake is allowed for the current ID type
     * and moves the capture status back accordingly.
     */
    fun refreshRetakeState() {
        // Statuses are posted, so they land later on the main thread. When both sides are
        // retakable, both posts are 0 and capture restarts from the front. With only the back
        // retakable, 4 is posted and the front counts as done.
        if (pageViewModel.isFrontRetakable(idType.type)) {
            moduleViewModel.resetFront()
            kycViewModel.getIcPhotoCache()?.remove("icFrontPhoto")
            idType.placeholderDrawable?.first?.let {
                binding.ivFront.setImageResource(it.toResId())
            }
            hideFrontViews()
            moduleViewModel.getStepStatus().postValue(0)
            setTakeConfirmVisibility(showTake = true, showConfirm = false)
        }
        if (pageViewModel.isBackRetakable(idType.type)) {
            moduleViewModel.resetBack()
            kycViewModel.getIcPhotoCache()?.remove("icBackPhoto")
            idType.placeholderDrawable?.second?.let {
                binding.ivBack.setImageResource(it.toResId())
            }
            hideBackViews()
            if (pageViewModel.isFrontRetakable(idType.type)) {
                moduleViewModel.getStepStatus().postValue(0)
            } else {
                moduleViewModel.getStepStatus().postValue(4)
            }
            setTakeConfirmVisibility(showTake = true, showConfirm = false)
        }
    }

    private fun hideFrontViews() {
        binding.btnRetakeForFront.visibility = View.GONE
        binding.frontUploadingMask.visibility = View.GONE
        binding.pbFrontUploading.visibility = View.GONE
        binding.ivFrontDone.visibility = View.GONE
    }

    private fun hideBackViews() {
        // Back views are touched only for types that have a back.
        if (idType.hasBack) {
            binding.btnRetakeForBack.visibility = View.GONE
            binding.backUploadingMask.visibility = View.GONE
            binding.pbBackUploading.visibility = View.GONE
            binding.ivBackDone.visibility = View.GONE
        }
    }

    /** Applies idType label from data model. */
    fun updatePhotoLabels() {
        // photoLabel is destructured into front and back labels. The back label is applied only
        // when the type has a back and the label is non-null.
        idType.photoLabel?.let { (frontLabel, backLabel) ->
            binding.tvFront.text = frontLabel
            if (idType.hasBack && backLabel != null) {
                binding.tvBack.text = backLabel
            }
        }
    }

    /**
     * Shows or hides the back-side views and resizes the front card accordingly.
     */
    fun updateBackLayout(hasBack: Boolean) {
        // Two-card mode: the front card spans from the parent start to guideline1, with the back
        // card's size and a 5 dp padding. The back card starts disabled in regular type until a
        // status moves capture to it.
        if (hasBack) {
            binding.layoutBack.isEnabled = false
            binding.tvBack.isEnabled = false
            binding.tvBack.typeface = typefaceRegular
            binding.layoutBack.visibility = View.VISIBLE
            binding.layoutFront.setPadding(5.dp(), 5.dp(), 5.dp(), 5.dp())
            binding.layoutFront.updateLayoutParams<ConstraintLayout.LayoutParams> {
                marginStart = 16.dp()
                marginEnd = 8.dp()
                topMargin = 16.dp()
                // The back card's size is read at call time, so before the first layout pass it is
                // 0.
                width = binding.layoutBack.width
                height = binding.layoutBack.height
                // 0 is ConstraintLayout's PARENT_ID, which pins the card to the parent's start and
                // top.
                startToStart = 0
                topToTop = 0
                endToStart = R.id.guideline1
            }
            binding.tvBack.visibility = View.VISIBLE
            binding.btnRetakeForBack.visibility = View.GONE
        } else {
            // Single-card mode: a fixed 165x105 dp front card constrained to the parent end.
            // endToStart -1 is UNSET and drops the guideline link left over from two-card mode.
            binding.layoutFront.updateLayoutParams<ConstraintLayout.LayoutParams> {
                marginStart = 0
                marginEnd = 0
                width = 165.dp()
                height = 105.dp()
                endToEnd = 0
                endToStart = -1
            }
            binding.layoutBack.visibility = View.GONE
            binding.tvBack.visibility = View.GONE
        }
    }

    /**
     * A side counts as complete only when both the local path and the uploaded URL are non-empty.
     */
    private fun isFrontPhotoComplete() =
        !moduleViewModel.getFrontPath().isNullOrEmpty() && !moduleViewModel.getFrontUrl().isNullOrEmpty()

    private fun isBackPhotoComplete() =
        !moduleViewModel.getBackPath().isNullOrEmpty() && !moduleViewModel.getBackUrl().isNullOrEmpty()

    private fun hasIcNumber() = !kycViewModel.getIcNumber().isNullOrEmpty()

    /**
     * Shows either the take-photo row or the confirm row at the bottom.
     */
    private fun setTakeConfirmVisibility(showTake: Boolean, showConfirm: Boolean) {
        dataBinding.clCameraTake.visibleIf(showTake)
        dataBinding.clConfirm.visibleIf(showConfirm)
    }

    // ── Camera status state machine ──────────────────────────────────────────

    private fun updateCameraStatus(cameraStatus: Int) {
        // -1 is never remembered, so cameraStatus keeps the last real state for startFotoapparat
        // to restore. Each branch below also rebinds the take button where the next tap must
        // capture a different side.
        if (cameraStatus != -1) {
            this.cameraStatus = cameraStatus
        }
        when (cameraStatus) {
            -1 -> {
                binding.cameraView.visibility = View.INVISIBLE
                binding.ivCameraStatus.visible()
                binding.ivCameraStatus.setImageResource(R.mipmap.ic_no_camera_permission)
                binding.btnTakePhoto.clickWithDebounce {
                    requestCameraPermission { startFotoapparat() }
                }
                binding.maskView.setMaskColor(getColorById(R.color.light_white))
                binding.confirmStateMask.visible()
            }

            // Front capture: the preview shows and the camera starts. The front label is bold and
            // the back label regular. The take button captures the front after a permission check.
            0 -> {
                binding.cameraView.visibility = View.VISIBLE
                binding.layoutFront.isEnabled = true
                binding.tvFront.isEnabled = true
                binding.tvFront.typeface = typefaceBold
                binding.btnRetakeForFront.visibility = View.GONE
                binding.frontUploadingMask.visibility = View.GONE
                binding.pbFrontUploading.visibility = View.GONE
                binding.ivFrontDone.visibility = View.GONE
                binding.maskView.setMaskColor(getColorById(R.color.dark_black))
                binding.confirmStateMask.hide()
                if (idType.hasBack) {
                    binding.layoutBack.isEnabled = false
                    binding.tvBack.isEnabled = false
                    binding.tvBack.typeface = typefaceRegular
                }
                binding.ivCameraStatus.visibility = View.GONE
                setTakeConfirmVisibility(showTake = true, showConfirm = false)
                binding.btnTakePhoto.isEnabled = true
                fotoapparat?.start()
                binding.btnTakePhoto.clickWithDebounce {
                    requestCameraPermission { capturePhoto(true) }
                }
            }

            // The camera stops and the take button is disabled while the front stays highlighted.
            // The button's click action is not rebound here.
            1 -> {
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.layoutFront.isEnabled = true
                binding.tvFront.isEnabled = true
                binding.tvFront.typeface = typefaceBold
                binding.btnRetakeForFront.visibility = View.GONE
                binding.frontUploadingMask.visibility = View.GONE
                binding.pbFrontUploading.visibility = View.GONE
                binding.btnTakePhoto.isEnabled = false
                if (idType.hasBack) {
                    binding.layoutBack.isEnabled = false
                    binding.tvBack.isEnabled = false
                    binding.tvBack.typeface = typefaceRegular
                }
                binding.maskView.setMaskColor(getColorById(R.color.dark_black))
                binding.confirmStateMask.hide()
            }

            // Front uploading, shown with a mask and spinner. If the type has a back that is ready
            // for capture, the camera restarts and the take button shoots the back while the front
            // upload runs.
            2 -> {
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.frontUploadingMask.visibility = View.VISIBLE
                binding.pbFrontUploading.visibility = View.VISIBLE
                binding.btnRetakeForFront.visibility = View.GONE
                binding.btnTakePhoto.isEnabled = false
                if (idType.hasBack && moduleViewModel.isBackReady()) {
                    fotoapparat?.start()
                    binding.cameraView.visibility = View.VISIBLE
                    binding.layoutFront.isEnabled = false
                    binding.tvFront.isEnabled = false
                    binding.tvFront.typeface = typefaceRegular
                    binding.layoutBack.isEnabled = true
                    binding.tvBack.isEnabled = true
                    binding.tvBack.typeface = typefaceBold
                    binding.btnTakePhoto.isEnabled = true
                    setTakeConfirmVisibility(showTake = true, showConfirm = false)
                    binding.btnTakePhoto.clickWithDebounce {
                        requestCameraPermission { capturePhoto(false) }
                    }
                }
                binding.maskView.setMaskColor(getColorById(R.color.dark_black))
                binding.confirmStateMask.hide()
            }

            // Front error: the front becomes ready for capture again and is flagged. Two-sided
            // types keep the camera live, but the take button captures the back, and the front is
            // retaken through its retake button. One-sided types stop the camera and show the
            // warning icon and the confirm row.
            3 -> {
                moduleViewModel.setFrontReady(true)
                frontError = true
                if (idType.hasBack) {
                    fotoapparat?.start()
                    binding.cameraView.visibility = View.VISIBLE
                    binding.frontUploadingMask.visibility = View.GONE
                    binding.pbFrontUploading.visibility = View.GONE
                    binding.btnRetakeForFront.visibility = View.VISIBLE
                    binding.btnTakePhoto.isEnabled = true
                    binding.btnTakePhoto.clickWithDebounce {
                        requestCameraPermission { capturePhoto(false) }
                    }
                } else {
                    fotoapparat?.stop()
                    binding.cameraView.visibility = View.GONE
                    binding.frontUploadingMask.visibility = View.GONE
                    binding.pbFrontUploading.visibility = View.GONE
                    binding.btnRetakeForFront.visibility = View.VISIBLE
                    binding.ivCameraStatus.visibility = View.VISIBLE
                    binding.ivCameraStatus.setImageResource(R.mipmap.ic_warning_big)
                    binding.btnTakePhoto.isEnabled = true
                    setTakeConfirmVisibility(showTake = false, showConfirm = true)
                }
                binding.maskView.setMaskColor(getColorById(R.color.dark_black))
                binding.confirmStateMask.hide()
            }

            // Front done. For two-sided types, the done badge, and the retake button when allowed,
            // show only when the front is not ready for capture. For one-sided types, the camera
            // stops and the confirm row and done icon show.
            4 -> {
                if (idType.hasBack) {
                    binding.frontUploadingMask.visibility = View.GONE
                    binding.pbFrontUploading.visibility = View.GONE
                    if (!moduleViewModel.isFrontReady()) {
                        binding.btnRetakeForFront.visibleIf(pageViewModel.isFrontRetakable(idType.type))
                        binding.ivFrontDone.visibility = View.VISIBLE
                    }
                    // !! on a Boolean is a double negation, so this reads as: back ready for
                    // capture and back path null or empty.
                    if (moduleViewModel.isBackReady() && !!moduleViewModel.getBackPath().isNullOrEmpty()) {
                        fotoapparat?.start()
                        binding.cameraView.visibility = View.VISIBLE
                        binding.layoutFront.isEnabled = false
                        binding.tvFront.isEnabled = false
                        binding.tvFront.typeface = typefaceRegular
                        binding.layoutBack.isEnabled = true
                        binding.tvBack.isEnabled = true
                        binding.tvBack.typeface = typefaceBold
                        binding.ivCameraStatus.visibility = View.GONE
                        binding.btnTakePhoto.isEnabled = true
                        setTakeConfirmVisibility(showTake = true, showConfirm = false)
                        binding.btnTakePhoto.clickWithDebounce {
                            requestCameraPermission { capturePhoto(false) }
                        }
                    }
                    binding.maskView.setMaskColor(getColorById(R.color.dark_black))
                    binding.confirmStateMask.hide()
                } else {
                    fotoapparat?.stop()
                    binding.cameraView.visibility = View.INVISIBLE
                    binding.layoutFront.isEnabled = false
                    binding.tvFront.isEnabled = false
                    binding.tvFront.typeface = typefaceRegular
                    binding.frontUploadingMask.visibility = View.GONE
                    binding.pbFrontUploading.visibility = View.GONE
                    binding.btnRetakeForFront.visible()
                    binding.ivFrontDone.visibility = View.VISIBLE
                    binding.btnTakePhoto.isEnabled = true
                    setTakeConfirmVisibility(showTake = false, showConfirm = true)
                    binding.ivCameraStatus.setImageResource(R.mipmap.ic_photo_done)
                    binding.ivCameraStatus.visibility = View.VISIBLE
                    binding.maskView.setMaskColor(getColorById(R.color.light_white))
                    binding.confirmStateMask.visible()
                }
            }

            5 -> {
                // Back highlighted and front dimmed. The camera is stopped, the take button
                // disabled and the back upload views hidden.
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.layoutFront.isEnabled = false
                binding.tvFront.isEnabled = false
                binding.tvFront.typeface = typefaceRegular
                binding.layoutBack.isEnabled = true
                binding.tvBack.isEnabled = true
                binding.tvBack.typeface = typefaceBold
                binding.btnRetakeForBack.visibility = View.GONE
                binding.backUploadingMask.visibility = View.GONE
                binding.pbBackUploading.visibility = View.GONE
                binding.btnTakePhoto.isEnabled = false
                binding.maskView.setMaskColor(getColorById(R.color.dark_black))
                binding.confirmStateMask.hide()
            }

            6 -> {
                // Back uploading, shown with a mask and spinner. If the front is ready for
                // capture, for example after a front error or retake, the camera restarts and the
                // take button captures the front.
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.backUploadingMask.visibility = View.VISIBLE
                binding.pbBackUploading.visibility = View.VISIBLE
                binding.btnRetakeForBack.visibility = View.GONE
                binding.btnTakePhoto.isEnabled = false
                if (moduleViewModel.isFrontReady()) {
                    fotoapparat?.start()
                    binding.cameraView.visibility = View.VISIBLE
                    binding.layoutFront.isEnabled = true
                    binding.tvFront.isEnabled = true
                    binding.tvFront.typeface = typefaceBold
                    binding.layoutBack.isEnabled = false
                    binding.tvBack.isEnabled = false
                    binding.tvBack.typeface = typefaceRegular
                    binding.btnTakePhoto.isEnabled = true
                    setTakeConfirmVisibility(showTake = true, showConfirm = false)
                    binding.btnTakePhoto.clickWithDebounce {
                        requestCameraPermission { capturePhoto(true) }
                    }
                }
                binding.maskView.setMaskColor(getColorById(R.color.dark_black))
                binding.confirmStateMask.hide()
            }

            7 -> {
                // Back error: the back becomes ready for capture again and is flagged. The camera
                // stays live and the take button captures the back again.
                moduleViewModel.setBackReady(true)
                backError = true
                fotoapparat?.start()
                binding.cameraView.visibility = View.VISIBLE
                binding.backUploadingMask.visibility = View.GONE
                binding.pbBackUploading.visibility = View.GONE
                binding.btnRetakeForBack.visibility = View.VISIBLE
                binding.btnTakePhoto.isEnabled = true
                setTakeConfirmVisibility(showTake = true, showConfirm = false)
                binding.btnTakePhoto.clickWithDebounce {
                    requestCameraPermission { capturePhoto(false) }
                }
                binding.maskView.setMaskColor(getColorById(R.color.dark_black))
                binding.confirmStateMask.hide()
            }

            8 -> {
                // Back done. If the front is neither ready for capture nor pending, both sides are
                // finished: the preview hides, the confirm row shows, and the status icon is the
                // done mark, or the warning when frontError is set. If the front is ready for
                // capture, the camera runs and the take button captures the front. In the
                // remaining case the camera stops.
                binding.layoutBack.isEnabled = false
                binding.tvBack.isEnabled = false
                binding.tvBack.typeface = typefaceRegular
                binding.backUploadingMask.visibility = View.GONE
                binding.pbBackUploading.visibility = View.GONE
                binding.btnRetakeForBack.visibleIf(pageViewModel.isBackRetakable(idType.type))
                binding.ivBackDone.visibility = View.VISIBLE
                binding.maskView.setMaskColor(getColorById(R.color.light_white))
                binding.confirmStateMask.visible()
                if (!moduleViewModel.isFrontReady() && !moduleViewModel.isFrontPending()) {
                    binding.cameraView.visibility = View.INVISIBLE
                    binding.layoutFront.isEnabled = false
                    binding.tvFront.isEnabled = false
                    binding.tvFront.typeface = typefaceRegular
                    binding.frontUploadingMask.visibility = View.GONE
                    binding.pbFrontUploading.visibility = View.GONE
                    binding.btnRetakeForFront.visibleIf(pageViewModel.isFrontRetakable(idType.type))
                    binding.btnTakePhoto.isEnabled = true
                    setTakeConfirmVisibility(showTake = false, showConfirm = true)
                    binding.ivCameraStatus.setImageResource(R.mipmap.ic_photo_done)
                    binding.ivCameraStatus.visibility = View.VISIBLE
                    binding.ivFrontDone.visibility = View.VISIBLE
                    if (frontError) {
                        binding.ivCameraStatus.setImageResource(R.mipmap.ic_warning_big)
                    }
                }
                if (moduleViewModel.isFrontReady()) {
                    fotoapparat?.start()
                    binding.btnTakePhoto.clickWithDebounce {
                        requestCameraPermission { capturePhoto(true) }
                    }
                    binding.ivCameraStatus.visibility = View.GONE
                    binding.maskView.setMaskColor(getColorById(R.color.dark_black))
                    binding.confirmStateMask.hide()
                } else {
                    fotoapparat?.stop()
                }
            }
        }
    }

    // ── Photo capture & upload ───────────────────────────────────────────────

    fun capturePhoto(isFrontPhoto: Boolean) {
        // Returns when no camera exists. Otherwise it sends the picture, the app files directory,
        // the preview size and the mask size minus fixed dp insets to the module model for
        // cropping and compression. The file observers in initData start uploads when new files
        // arrive.
        if (fotoapparat == null) return
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.TakeUploadPhotoClick,
            params = mapOf(
                "side" to if (isFrontPhoto) "front" else "back",
                "IDType" to idType.type
            )
        )

        val screenSize =
            Pair(
                binding.cameraView.width,
                binding.cameraView.height
            )
        val iconSize =
            Pair(
                binding.maskView.width - dp(15.5),
                binding.maskView.height - dp(16)
            )
        moduleViewModel.cropAndCompressPhoto(
            fotoapparat?.takePicture(),
            requireContext().filesDir,
            isFrontPhoto,
            screenSize,
            iconSize
        )
    }

    private fun takePhotoAndUpload(
        file: File,
        businessLine: String?,
        isFrontPhoto: Boolean
    ) {
        // Posts 2 for the front or 6 for the back so the uploading state shows, then starts the
        // upload tagged TAKE_PICTURE with the current idType and application id.
        moduleViewModel
            .getStepStatus()
            .postValue(if (isFrontPhoto) 2 else 6)
        moduleViewModel.uploadImage(
            file,
            businessLine,
            isFrontPhoto,
            idType,
            "TAKE_PICTURE",
            getCreditApplicationId()
        )
    }

    // ── Tracking ─────────────────────────────────────────────────────────────

    private fun getBusinessLine() = kycViewModel.userInfoForBuryPoint?.businessLine
    private fun getCreditApplicationId() = kycViewModel.userInfoForBuryPoint?.creditApplicationId

    private fun trackCameraPermissionResult() {
        // Logs the permission state as "true" or "false"; called from view binding and after each
        // grant.
        val hasPermission = hasCameraPermission()
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.AccessAuthResult,
            params = mapOf(
                "result" to hasPermission.toString(),
                "operationType" to "camera"
            )
        )
    }

    // ── OCR request ──────────────────────────────────────────────────────────

    /**
     * Starts OCR analysis, or caches the photos and moves on directly when OCR analysis is turned off.
     */
    private fun requestOcrAnalysis() {
        // A missing module or control flag counts as OCR on. Only an explicit false skips
        // analysis.
        val ocr = kycViewModel.currentModule?.moduleControl?.ocrAnalysis ?: true
        if (ocr) {
            moduleViewModel.ocrAnalysis(idType, getBusinessLine(), getCreditApplicationId())
        } else {
            saveIcPhotosState()
            setFragmentResult(
                "fragment_request_key_camera_gallery",
                bundleOf(
                    "fragment_action_next" to true,
                    "fragment_argument_id_type" to idType,
                    "icPhotoSource" to "TAKE_PICTURE"
                )
            )
        }
    }

    /**
     * Shows a retake popup for server errors, or a retry popup for other failures.
     */
    private fun showOcrError(error: Throwable?, recognizedIcNumber: String?) {
        // HTTP errors offer a retake, which clears the retakable sides. That popup shows the
        // recognized IC number when one came back, or else a generic failure text. Other errors
        // offer a retry that calls requestOcrAnalysis again, and cancel only closes the popup.
        // Both popups are set not cancelable.
        if (error is AtomeHttpException) {
            val builder = CommonPopup.Builder(requireContext())
                .setContent(
                    if (recognizedIcNumber.isNullOrEmpty()) R.string.ocr_recoginze_failed.resString()
                    else recognizedIcNumber
                )
                .setConfirmText(R.string.retake.resString())
                .setCancelable(false)
                .setOnConfirmListener {
                    refreshRetakeState()
                }
            builder.show(requireContext())
        } else {
            val builder = CommonPopup.Builder(requireContext())
                .setContent(R.string.general_network_error_popup.resString())
                .setConfirmText(R.string.try_again.resString())
                .setCancelText(R.string.paylater_cancel.resString())
                .setCancelable(false)
                .setOnCancelListener { }
                .setOnConfirmListener {
                    requestOcrAnalysis()
                }
            builder.show(requireContext())
        }
    }

    /** Stores the complete front/back photos in the KYC view model's photo cache. */
    private fun saveIcPhotosState() {
        // Collects only the complete sides. When at least one exists, they are merged into the
        // existing cache, so a side absent here keeps its old entry, or the map becomes the cache
        // when none exists yet.
        val photos = LinkedHashMap<String, Any>()

        // Save complete photos
        if (isFrontPhotoComplete()) {
            photos["icFrontPhoto"] = IcPhoto(
                moduleViewModel.getFrontPath(),
                moduleViewModel.getFrontUrl()
            )
        }
        if (isBackPhotoComplete()) {
            photos["icBackPhoto"] = IcPhoto(
                moduleViewModel.getBackPath(),
                moduleViewModel.getBackUrl()
            )
        }

        // Only save if we have at least one photo
        if (photos.isNotEmpty()) {
            if (kycViewModel.getIcPhotoCache() == null) {
                kycViewModel.setIcPhotoCache(photos)
            } else {
                // putAll overwrites the entries for the sides present in this map.
                kycViewModel.getIcPhotoCache()?.putAll(photos)
            }
        }
    }
}
