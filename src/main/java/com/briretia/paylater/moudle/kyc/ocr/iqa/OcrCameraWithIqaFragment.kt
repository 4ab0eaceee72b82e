/*
 * Runs the KYC identity-document photo flow: it sets up the camera, checks the IQA licence,
 * captures each side, uploads it, runs analysis and reports the outcome to the host under the
 * result key "fragment_request_key_camera_iqa". onCreate builds an OcrCameraConfig from the
 * arguments. initData wires the camera callback and the LiveData observers, and onStart decides
 * whether capture is still needed and asks for camera permission. startCamera posts a "taking"
 * step, stores a copied config and only starts scanning or capture after the licence check
 * succeeds. Captured bitmaps and files go into OcrModuleViewModel, whose observers upload them and
 * choose the next side. Photo path/url state lives in that fragment-scoped view model and is
 * mirrored from and back into the activity-scoped KycViewModel.
 */
package com.briretia.paylater.moudle.kyc.ocr.iqa

import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.os.bundleOf
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.R
import com.briretia.commonbiz.permission.AtomePermission
import com.briretia.commonbiz.user.IcPhoto
import com.briretia.commonbiz.permission.PermissionStatus
import com.briretia.commonbiz.widget.RequestPermissionsFragment
import com.briretia.commonbiz.widget.UIConfig
import com.briretia.commonbiz.widget.getPermissionStatus
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.toResId
import com.briretia.core.utils.dp
import com.briretia.core.utils.hide
import com.briretia.core.utils.setVisible
import com.briretia.core.utils.show
import com.briretia.core.view.CommonPopup
import com.briretia.core.widget.VisibleObserveableImageButton
import com.briretia.paylater.deeplink.toPickerOptions
import com.briretia.paylater.moudle.kyc.ProcessKycResultHandle
import com.briretia.paylater.moudle.kyc.newocr.vm.OcrPageViewModel
import com.briretia.paylater.moudle.kyc.ocr.OcrCameraCallback
import com.briretia.paylater.moudle.kyc.ocr.OcrCameraConfig
import com.briretia.paylater.moudle.kyc.ocr.OcrCameraService
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleViewModel
import com.briretia.paylater.moudle.kyc.KycViewModel
import databinding.FragmentOcrIqaCameraBinding
import java.io.File
import proto.ActionOuterClass.Action
import timber.log.Timber
import picker.PickerBottomSheet
import app.image.loadInto
import kotlinx.coroutines.launch

/**
 * No line in this class assigns the lateinit fields, so they must be set before initData, onStop
 * or onDestroy reach ocrCameraService.
 */
class OcrCameraWithIqaFragment : Hilt_OcrCameraWithIqaFragment() {

    /**
     * These two are activity-scoped and shared with other screens. ocrModuleViewModel below is
     * scoped to this fragment, so its photo state starts empty, which is why syncPhotosToModule
     * copies photos in from kycViewModel.
     */
    private val kycViewModel: KycViewModel by activityViewModels()
    private val ocrPageViewModel: OcrPageViewModel by activityViewModels()
    private val ocrModuleViewModel: OcrModuleViewModel by viewModels()
    lateinit var appViewModelFactory: ViewModelProvider.Factory
    lateinit var processKycResultHandle: ProcessKycResultHandle
    lateinit var ocrCameraService: OcrCameraService
    /**
     * Used when the arguments carry no IDType. It is replaced in onCreate, restored from saved
     * state and changed by the picker.
     */
    private var idType = IDType("UNK", "")
    /**
     * The lazy delegate delays reading kycViewModel until onCreate first reads autoScanTimeout.
     */
    private val iqaScanTimeout by lazy { kycViewModel.iqaScanTimeout() }
    /**
     * Computed in initData. When true, a successful licence check also calls tryStartCamera, which
     * may show the ID-type picker.
     */
    private var isLicenceReady = true
    /**
     * Kept so that pickerBottomSheetShow does not open a second sheet while one is visible.
     */
    private var pickerBottomSheet: PickerBottomSheet? = null

    /**
     * Read from the arguments. When true, initData clears the retakable sides and restarts
     * capture.
     */
    private var isRetake = false

    /**
     * Both typefaces are read by initIdTypeLayout, updateIdTypeLayout and updateTakeStatus, so
     * initViewBinding must assign them first.
     */
    private lateinit var typefaceBold: Typeface
    private lateinit var typefaceRegular: Typeface
    /**
     * Remembers the status seen by the last onStart so a status that has not changed does not
     * prompt again. For example, denied then denied again gives one prompt only.
     */
    private var lastPermissionStatus: PermissionStatus? = null
    /**
     * Makes tryStartCamera show the picker at most once for each fragment instance.
     */
    private var iqaStarted = false
    /**
     * startCamera replaces this with a copy. The manual shutter passes a scan-off copy to the
     * service without storing it.
     */
    private lateinit var ocrCameraConfig: OcrCameraConfig

    override fun getLayoutId() = R.layout.fragment_ocr_iqa_camera

    /**
     * Reads the ID type and flags from the arguments, then builds the camera config from them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            val serializable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getSerializable("arg_id_type", IDType::class.java)
            } else {
                args.getSerializable("arg_id_type") as IDType
            }
            idType = serializable ?: IDType("UNK", "")
            // A missing key yields false, so a retake happens only when it is asked for
            // explicitly.
            isRetake = args.getBoolean("fragment_argument_is_retake")
        }
        (savedInstanceState?.getSerializable("arg_id_type") as? IDType)?.let { idType = it }

        // This local shadows the field and holds only the type code string passed to the config.
        val idType = idType.type
        // Scan mode defaults to true when the flag or the whole arguments bundle is missing.
        // Capture always starts on the front, and the timeout comes from kycViewModel.
        ocrCameraConfig = OcrCameraConfig(
            env = BridgeManager.getInstance().appBridge().ocrEnv(),
            isScanMode = arguments?.getBoolean("AUTO_SCAN_ENABLE", true) ?: true,
            isFront = true,
            idTypeCode = idType,
            autoScanTimeout = autoScanTimeout,
            sameKeyDelay = 2000
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // onStop only stops the camera. The service is released here when the fragment itself is
        // destroyed.
        ocrCameraService.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the current type, which may differ from the argument after a picker choice, so
        // onCreate can restore it.
        outState.putSerializable("arg_id_type", idType)
        super.onSaveInstanceState(outState)
    }

    override fun initViewBinding(binding: FragmentOcrIqaCameraBinding) {
        // 追踪页面进入
        AnalyticsTracker.track(
            action = Action.EnterSubPage,
            params = mapOf("subPage" to "TakePhoto", "creditApplicationId" to ocrCreditApplicationId)
        )
        // Records the camera permission state on entry, before any prompt is shown.
        logCameraAccessResult()
        // 初始化视图
        dataBinding.frontPhotoContainer.isEnabled = false
        dataBinding.frontBadge.isEnabled = false
        dataBinding.frontLabel.isEnabled = false
        dataBinding.backLabel.isEnabled = false
        typefaceBold = Typeface.DEFAULT_BOLD
        typefaceRegular = Typeface.DEFAULT

        // 设置按钮点击
        binding.btnRetakeForFront.clickWithDebounce {
            // A front retake is tracked with the current scan mode, then goes through the
            // permission request. When permission is granted, the front restarts in auto-scan
            // mode.
            AnalyticsTracker.track(
                action = Action.RetakeClick,
                params = mapOf(
                    "side" to "front",
                    "IDType" to idType.type,
                    "rd_operationType" to if (ocrCameraConfig.isScanMode) "auto" else "manual"
                )
            )
            requestCameraPermission(
                requireActivity(),
                childFragmentManager,
                true
            )
        }
        // Same as the front retake, but the callback starts the back side.
        binding.btnRetakeForBack.clickWithDebounce {
            AnalyticsTracker.track(
                action = Action.RetakeClick,
                params = mapOf(
                    "side" to "back",
                    "IDType" to idType.type,
                    "rd_operationType" to if (ocrCameraConfig.isScanMode) "auto" else "manual"
                )
            )
            requestCameraPermission(
                requireActivity(),
                childFragmentManager,
                false
            )
        }
        // Sends an analytics event each time the manual shutter becomes visible. That happens only
        // when startCamera runs with autoScan false.
        binding.btnTakePhoto.setOnVisibilityChangedListener(object :
            VisibleObserveableImageButton.OnVisibilityChangedListener {
            override fun onVisibilityChanged(visibility: Int) {
                if (visibility == View.VISIBLE) {
                    AnalyticsTracker.track(
                        action = Action.TakeUploadPhotoButtonShow,
                        location = currentPage()
                    )
                }
            }
        })
        // The capture panel stays visible but stops being clickable, which blocks repeat taps
        // until the next step updates the view.
        dataBinding.btnTakePhoto.clickWithDebounce {
            // 手动拍照
            updateCameraTakeView(true, false)
            // Only this capture uses the scan-off copy. The stored ocrCameraConfig keeps its scan
            // flag.
            ocrCameraService.restartCapture(ocrCameraConfig.copy(isScanMode = false))
        }

        // Sets the initial submit state for the current type before any photo arrives.
        ocrModuleViewModel.updateSubmitState(idType)

        // KYC 提示
        initKycTip()
    }

    /**
     * Order matters here: the camera service must exist before anything calls startCamera, and
     * restorePhotos and the presence checks read the paths copied by syncPhotosToModule.
     */
    override fun initData() {
        initCameraService()
        initIdTypeLayout()
        initHeaderViews()
        if (isRetake) {
            retakeIfNeeded()
        }
        syncPhotosToModule()
        restorePhotos()

        // Examples: with no IC number this is true. With an IC number and both sides missing it is
        // true. With an IC number and the front present it is false.
        isLicenceReady = !hasKycUserInfo() || (!hasFrontPhoto() && !hasBackPhoto())

        // 观察拍照结果
        ocrModuleViewModel.getFrontBitmap().observe(this) { bitmap ->
            bitmap?.let { dataBinding.ivFront.setImageBitmap(it) }
        }

        ocrModuleViewModel.getBackBitmap().observe(this) { bitmap ->
            bitmap?.let { dataBinding.ivBack.setImageBitmap(it) }
        }

        // 观察拍照状态 LiveData
        ocrModuleViewModel.getStepStatus().observe(this) { status ->
            updateTakeStatus(status)
            Timber.d("takeStatusLiveData: $status")
        }

        // 观察拍照结果（自动/手动拍照结果）
        ocrModuleViewModel.getFrontFile().observe(this) { path ->
            uploadIqaPhoto(path, businessLine, true)
        }

        ocrModuleViewModel.getBackFile().observe(this) { path ->
            uploadIqaPhoto(path, businessLine, false)
        }

        // 参数为是否正面，决定下一步拍哪一面或结束拍摄
        ocrModuleViewModel.getFrontPhotoEvent().observe(this) { isFront ->
            if (isFront) {
                if (idType.hasBack && !hasBackPhoto()) {
                    startCamera(false, true)
                } else {
                    ocrCameraService.done()
                }
            } else {
                if (hasFrontPhoto().not()) {
                    startCamera(true, true)
                } else {
                    ocrCameraService.done()
                }
            }
        }

        // 重新拍摄指定面（参数：是否为正面）
        ocrModuleViewModel.getPhotoFailEvent().observe(this) { isFront ->
            startCamera(isFront, true)
        }

        // 分析结果事件
        ocrModuleViewModel.getAnalysisResult().observe(this) { result ->
            kycViewModel.updateOcrInfo(result)

            // 保存照片信息
            submitPhotosToKyc()

            // 发送分析完成事件
            if (isAdded) {
                // Uses the androidx extension, so the result goes to the parent fragment manager
                // under the same key the failure path uses.
                setFragmentResult(
                    "fragment_request_key_camera_iqa",
                    bundleOf(
                        "fragment_action_next" to true,
                        "arg_id_type" to idType, // 透传
                        "icPhotoSource" to "IQA_SCAN"
                    )
                )
            }
        }

        // The error event is destructured into the throwable and its optional message.
        ocrModuleViewModel.getErrorEvent().observe(this) { (error, errorMsg) ->
            handleOcrAnalysisError(error, errorMsg)
        }
        // The confirm area is visible exactly when submit is enabled.
        ocrModuleViewModel.getSubmitEnabled().observe(this) { enabled ->
            dataBinding.clConfirm.setVisible(enabled)
        }

        dataBinding.btnNext.clickWithDebounce {
            AnalyticsTracker.track(Action.NextClick)

            proceedToNext()
        }
    }

    /**
     * A non-empty IC number is taken to mean the user already has KYC details.
     */
    private fun hasKycUserInfo() = !kycViewModel.getIcNumber().isNullOrEmpty()

    /**
     * A side counts as present only when both its local path and its URL are non-empty. A path
     * without a URL still counts as missing.
     */
    private fun hasFrontPhoto() =
        !ocrModuleViewModel.getFrontPath().isNullOrEmpty() && !ocrModuleViewModel.getFrontUrl().isNullOrEmpty()

    private fun hasBackPhoto() =
        !ocrModuleViewModel.getBackPath().isNullOrEmpty() && !ocrModuleViewModel.getBackUrl().isNullOrEmpty()

    /**
     * 上传拍摄得到的证件照片
     * @param path 拍摄得到的图片文件
     */
    private fun uploadIqaPhoto(path: File, businessLine: String?, isFront: Boolean) {
        ocrModuleViewModel.postStep(if (isFront) FRONT_UPLOAD else BACK_UPLOAD)
        ocrModuleViewModel.uploadImage(
            file = path,
            businessLine = businessLine,
            isFront = isFront,
            idType = idType,
            icPhotoSource = "IQA_SCAN",
            creditApplicationId = ocrCreditApplicationId
        )
    }

    /**
     * The preview is bound into ffCameraPreview. Capture results reach the rest of the screen only
     * through the view model's LiveData.
     */
    private fun initCameraService() {
        ocrCameraService.initCamera(requireActivity())
        ocrCameraService.bindPreview(dataBinding.ffCameraPreview, 0)
        // A captured side is shown and handed to the upload through the view model's observers.
        ocrCameraService.setCallback(object : OcrCameraCallback {
            override fun onCaptured(frame: Bitmap, image: File, isFront: Boolean) {
                // The bitmap is set before the file so the preview updates before the file
                // observer starts the upload. Setting value needs the main thread.
                if (isFront) ocrModuleViewModel.getFrontBitmap().value = frame else ocrModuleViewModel.getBackBitmap().value = frame
                if (isFront) ocrModuleViewModel.getFrontFile().value = image else ocrModuleViewModel.getBackFile().value = image
            }
        })
    }

    /**
     * The tip config's first value controls visibility of the dash line and the tip. Its second
     * value is the tip image resource.
     */
    private fun initKycTip() = dataBinding.run {
        val kycTipConfig = BridgeManager.getInstance().appBridge().kycTipConfig()
        dashLine.setVisible(kycTipConfig.first)
        layoutKycTip.root.setVisible(kycTipConfig.first)
        layoutKycTip.ivKycTip.setImageResource(kycTipConfig.second)
    }

    /**
     * Runs the licence check in lifecycleScope, so it is cancelled with the fragment. "SUCCESS"
     * starts scanning or capture according to the config that was passed in. "LICENSE_EXPIRE"
     * shows a popup that only exits. Any other code offers a retry or an exit.
     */
    private fun checkOrFetchIqaServiceLicence(config: OcrCameraConfig) {
        lifecycleScope.launch {
            val code = ocrModuleViewModel.checkOrFetchIqaServiceLicence(ocrCameraService)
            Timber.i("checkOrFetchIqaServiceLicence code = $code")
            when (code) {
                "SUCCESS" -> {
                    if (config.isScanMode) {
                        ocrCameraService.startScanning(config)
                    } else {
                        ocrCameraService.startCapture(config)
                    }
                    // After a successful check, tryStartCamera may open the ID-type picker on top
                    // of the running camera.
                    if (isLicenceReady) tryStartCamera()
                }
                "LICENSE_EXPIRE" -> {
                    CommonPopup.Builder(requireContext())
                        .setTitle(ResourceUtils.getString(R.string.general_service_unavailable))
                        .setContent(ResourceUtils.getString(R.string.liveness_device_time_reminder))
                        .setConfirmText(ResourceUtils.getString(R.string.got_it))
                        .setOnConfirmListener {
                            showLandingOrExitPage()
                        }
                        .setCancelable(false)
                        .show(requireContext())
                }
                else -> {
                    CommonPopup.Builder(requireContext())
                        .setTitle(ResourceUtils.getString(R.string.iqa_license_error_header))
                        .setContent(ResourceUtils.getString(R.string.iqa_license_error_content))
                        .setConfirmText(ResourceUtils.getString(R.string.retry))
                        .setCancelText(ResourceUtils.getString(R.string.paylater_cancel))
                        .setOnConfirmListener {
                            // A retry reuses the config captured when this call began, not the
                            // current field.
                            checkOrFetchIqaServiceLicence(config)
                        }
                        .setOnCancelListener {
                            showLandingOrExitPage()
                        }
                        .setCancelable(false)
                        .show(requireContext())
                }
            }
        }
    }

    /**
     * Runs on every start. onStop stops the camera, so returning to the screen re-runs this check
     * and restarts capture if needed.
     */
    override fun onStart() {
        super.onStart()
        // 如果不需要进行相机操作（即所有照片已准备好），直接结束拍摄
        if (!needsPhotoCapture()) {
            ocrCameraService.done()
        } else {
            requestCameraPermissionIfNeeded()
        }
    }

    private fun needsPhotoCapture(): Boolean {
        // Example: a one-sided type with its front present gives false. A two-sided type with the
        // front present and the back missing gives true.
        return !hasFrontPhoto() || (idType.hasBack && !hasBackPhoto())
    }

    /**
     * 请求相机权限
     * 根据权限状态决定是请求权限还是直接启动相机
     */
    private fun requestCameraPermissionIfNeeded() {
        val status = getPermissionStatus("camera", requireContext())
        // Prompts only when permission is not granted and the status changed since the last check.
        // An unchanged denial falls through, records the status and starts nothing.
        if (status != PermissionStatus.Authorized && lastPermissionStatus != status) {
            requestCameraPermission(requireActivity(), childFragmentManager, isRetakeOrBackFront())
            lastPermissionStatus = status
        } else {
            lastPermissionStatus = status
            // 已授权，启动相机
            if (status == PermissionStatus.Authorized) {
                // When permission is already granted, the camera starts at the next missing side
                // with the stored scan mode.
                startCamera(
                    isFront = isRetakeOrBackFront(),
                    autoScan = ocrCameraConfig.isScanMode
                )
            }
        }
    }

    /**
     * 判断下一步是否拍摄正面
     * @return true-正面，false-背面
     */
    private fun isRetakeOrBackFront(): Boolean {
        // This reduces to !hasFrontPhoto(): the front is chosen whenever it is missing, otherwise
        // the back.
        return !hasFrontPhoto() && !hasBackPhoto() || !hasFrontPhoto()
    }

    private fun requestCameraPermission(
        activity: FragmentActivity,
        fragmentManager: FragmentManager,
        isFront: Boolean
    ) {
        // The callback logs the permission result again. A grant starts the given side in
        // auto-scan mode, and any other status asks the host to show its landing page or exit.
        RequestPermissionsFragment.requestPermissions(
            activity,
            fragmentManager,
            "camera",
            false,
            null,
            UIConfig.defaultConfig(),
            permissionStatus = { status ->
                logCameraAccessResult()
                if (status == PermissionStatus.Authorized) {
                    startCamera(isFront, true)
                } else {
                    showLandingOrExit()
                }
            }
        )
    }

    private fun logCameraAccessResult() {
        // Sent as the string "true" or "false" under the "camera" operation type.
        val granted = AtomePermission.hasPermissions(requireContext(), arrayOf("android.permission.CAMERA"))
        AnalyticsTracker.track(
            action = Action.AccessAuthResult,
            params = mapOf("result" to granted.toString(), "operationType" to "camera")
        )
    }

    override fun onStop() {
        super.onStop()
        // Stops capture whenever the fragment leaves the started state. onDestroy releases the
        // service.
        ocrCameraService.stopCamera()
    }

    private fun initIdTypeLayout() {
        // The type switcher appears only when more than one ID type is offered. It is editable
        // unless the ID-type field says otherwise, and it defaults to editable when there is no
        // field.
        if (ocrPageViewModel.getIdTypes().size > 1) {
            dataBinding.layoutIdTypeColumn.root.show()
            dataBinding.layoutIdTypeColumn.tvChangeIdType.isEnabled =
                kycViewModel.getIdTypeField()?.editable ?: true
            dataBinding.layoutIdTypeColumn.tvChangeIdType.typeface = typefaceBold
            dataBinding.layoutIdTypeColumn.tvIdTypeName.text = idType.displayName
            dataBinding.layoutIdTypeColumn.tvChangeIdType.clickWithDebounce {
                // The camera stops while the picker is open. A later selection restarts it through
                // retakeIfNeeded or the licence check.
                ocrCameraService.stopCamera()
                pickerBottomSheetShow()
                AnalyticsTracker.track(
                    action = Action.ChangeIDTypeClick
                )
            }
        } else {
            dataBinding.layoutIdTypeColumn.root.hide()
        }
    }

    private fun initHeaderViews() {
        showPlaceholderImages()
        showPhotoLabels()
        // Lays out the header for the current type, using one column or two depending on hasBack.
        updateIdTypeLayout(idType.hasBack)
    }

    /**
     * 同步照片信息到 ViewModel
     */
    private fun syncPhotosToModule() {
        // A null photo clears the module's path and URL for that side, so the presence checks
        // treat that side as missing.
        val frontPhoto = kycViewModel.getFrontPhoto()
        val backPhoto = kycViewModel.getBackPhoto()

        ocrModuleViewModel.setFrontPath(frontPhoto?.path)
        ocrModuleViewModel.setFrontUrl(frontPhoto?.url)
        ocrModuleViewModel.setBackPath(backPhoto?.path)
        ocrModuleViewModel.setBackUrl(backPhoto?.url)
    }

    /**
     * 满足条件时显示证件类型选择器
     * 返回是否已显示
     */
    private fun tryStartCamera(): Boolean {
        // Returns false at the first failing guard. The picker opens only once, when a licence is
        // cached, camera access is granted, at least two types exist, and the user does not have
        // both an IC number and a stored photo.
        if (iqaStarted) {
            return false
        }

        // A null or empty cached licence means no licence has been fetched yet.
        val licence = IqaLicenseCache.get()
        if (licence.isNullOrEmpty()) {
            return false
        }

        val status = getPermissionStatus("camera", requireContext())
        if (status != PermissionStatus.Authorized) {
            return false
        }

        if (ocrPageViewModel.getIdTypes().size < 2) {
            return false
        }

        if (hasKycUserInfo() && (hasFrontPhoto() || hasBackPhoto())) {
            return false
        }

        // 显示证件类型选择器
        pickerBottomSheetShow()
        iqaStarted = true
        return true
    }

    private fun pickerBottomSheetShow() {
        // The options are the display names of the offered types, and the current type's name is
        // preselected.
        val displayNames = ocrPageViewModel.getIdTypes().map { it.displayName }
        if (pickerBottomSheet?.isVisible == true) {
            return
        }
        pickerBottomSheet = PickerBottomSheet.newInstance(
            displayNames.toPickerOptions(),
            idType.displayName,
            ResourceUtils.getString(R.string.personal_info_idtype_title)
        )
        // The listener is registered on childFragmentManager with this fragment as its owner, so
        // it is tied to the fragment's lifecycle.
        PickerBottomSheet.setOnItemSelectedListener(childFragmentManager, this, object : PickerBottomSheet.OnItemSelectedListener {
            override fun onItemSelected(index: Int, data: String) {
                // For a new choice, the type is looked up by display name. An unmatched name keeps
                // the old type, then the labels and layout are refreshed and the retakable sides
                // are cleared.
                if (data != idType.displayName) {
                    dataBinding.layoutIdTypeColumn.tvIdTypeName.text = data
                    idType = ocrPageViewModel.getIdTypes().firstOrNull { it.displayName == data } ?: idType
                    showPhotoLabels()
                    updateIdTypeLayout(idType.hasBack)
                    retakeIfNeeded()
                    AnalyticsTracker.track(
                        action = Action.ChooseIDTypeClick,
                        params = mapOf("IDType" to idType.type)
                    )
                    return
                }
                // Picking the same type again resumes capture by re-running the licence check,
                // unless both photos are already complete and submit is enabled.
                if (ocrModuleViewModel.getSubmitEnabled().value != true) {
                    checkOrFetchIqaServiceLicence(ocrCameraConfig)
                }
            }
        })
        pickerBottomSheet?.show(childFragmentManager, "PickerBottomSheet")
    }

    private fun updateTakeStatus(step: Int) {
        // Step codes with no branch here are ignored.
        when (step) {
            // While the front uploads, retakes are blocked and the confirm area is hidden until
            // the upload finishes.
            FRONT_UPLOAD -> {
                // 正面上传中
                setRetakeClickable(false)
                dataBinding.run {
                    if (idType.hasBack) {
                        backLabel.typeface = typefaceRegular
                    }
                    frontLabel.typeface = typefaceBold
                    frontTakeOverlay.visibility = View.VISIBLE
                    frontTakeHint.visibility = View.VISIBLE
                    btnRetakeForFront.visibility = View.GONE
                    frontDoneOverlay.visibility = View.GONE
                    clConfirm.visibility = View.GONE
                }
            }

            FRONT_DONE -> {
                showFrontRetakeOnly()
            }

            BACK_UPLOAD -> {
                // 背面上传中
                setRetakeClickable(false)
                dataBinding.run {
                    frontLabel.typeface = typefaceRegular
                    backLabel.typeface = typefaceBold
                    backTakeOverlay.visibility = View.VISIBLE
                    backTakeHint.visibility = View.VISIBLE
                    btnRetakeForBack.visibility = View.GONE
                    clConfirm.visibility = View.GONE
                }
            }

            BACK_DONE -> {
                showBackRetake()
            }

            // Entering front capture resets the front preview to its placeholder and enables only
            // the front container and label.
            FRONT_TAKING -> {
                // 正面拍照进行中
                setRetakeClickable(true)
                if (idType.hasBack) {
                    dataBinding.backLabel.typeface = typefaceRegular
                }
                dataBinding.frontLabel.typeface = typefaceBold
                idType.placeholderDrawable?.let {
                    dataBinding.ivFront.setImageResource(it.first.toResId())
                }
                dataBinding.run {
                    frontPhotoContainer.isEnabled = true
                    frontLabel.isEnabled = true
                    frontBadge.isEnabled = false
                    backLabel.isEnabled = false

                    btnRetakeForFront.visibility = View.GONE
                    frontTakeOverlay.visibility = View.GONE
                    frontTakeHint.visibility = View.GONE
                    frontDoneOverlay.visibility = View.GONE
                    clConfirm.visibility = View.GONE
                }
            }

            // Entering back capture makes the back active and the front inactive, then resets the
            // back preview to its placeholder.
            BACK_TAKING -> {
                // 背面拍照进行中
                setRetakeClickable(true)
                dataBinding.run {
                    frontPhotoContainer.isEnabled = false
                    frontLabel.isEnabled = false
                    frontBadge.isEnabled = true
                    backLabel.isEnabled = true
                    frontLabel.typeface = typefaceRegular
                    backLabel.typeface = typefaceBold

                    btnRetakeForBack.visibility = View.GONE
                    backTakeOverlay.visibility = View.GONE
                    backTakeHint.visibility = View.GONE
                    backDoneOverlay.visibility = View.GONE
                    clConfirm.visibility = View.GONE
                }
                idType.placeholderDrawable?.second?.let {
                    dataBinding.ivBack.setImageResource(
                        it.toResId()
                    )
                }
            }
        }
    }

    /**
     * A two-sided type uses two columns, with the front container sized from frontBadge's current
     * width and height. A one-sided type uses a fixed 165 x 105 dp front box aligned to the parent
     * end.
     */
    private fun updateIdTypeLayout(hasBack: Boolean) {
        if (hasBack) {
            dataBinding.frontBadge.visibility = View.VISIBLE
            dataBinding.frontPhotoContainer.setPadding(dp(5), dp(5), dp(5), dp(5))
            dataBinding.frontPhotoContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
                this.marginStart = dp(16)
                this.marginEnd = dp(8)
                this.topMargin = dp(16)
                this.width = dataBinding.frontBadge.width
                this.height = dataBinding.frontBadge.height
                this.startToStart = ConstraintSet.PARENT_ID
                this.topToTop = ConstraintSet.PARENT_ID
                this.endToStart = R.id.guideline1
            }

            dataBinding.backLabel.typeface = typefaceRegular
            dataBinding.backLabel.visibility = View.VISIBLE
            dataBinding.btnRetakeForBack.visibility = View.GONE
        } else {
            // 单面证件不显示背面视图
            dataBinding.frontPhotoContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
                this.marginStart = 0
                this.marginEnd = 0
                this.width = dp(165)
                this.height = dp(105)
                this.endToEnd = ConstraintSet.PARENT_ID
                // Clearing endToStart removes the guideline constraint set by the two-sided
                // branch, so switching types back and forth lays out correctly.
                this.endToStart = ConstraintSet.UNSET
            }
            dataBinding.frontBadge.visibility = View.GONE
            dataBinding.backLabel.visibility = View.GONE
        }
    }

    private fun hideFrontViews() {
        dataBinding.run {
            btnRetakeForFront.visibility = View.GONE
            frontTakeOverlay.visibility = View.GONE
            frontTakeHint.visibility = View.GONE
            frontDoneOverlay.visibility = View.GONE
        }
    }

    private fun hideBackViews() {
        // One-sided types have no back views to hide.
        if (idType.hasBack) {
            dataBinding.apply {
                btnRetakeForBack.visibility = View.GONE
                backTakeOverlay.visibility = View.GONE
                backTakeHint.visibility = View.GONE
                backDoneOverlay.visibility = View.GONE
            }
        }
    }

    private fun showPlaceholderImages() {
        // The first drawable in the pair is the front placeholder. The second, optional one is the
        // back placeholder and is used only for two-sided types.
        idType.placeholderDrawable?.let {
            dataBinding.ivFront.setImageResource(it.first.toResId())
            if (idType.hasBack) {
                it.second?.let { back ->
                    dataBinding.ivBack.setImageResource(back.toResId())
                }
            }
        }
    }

    private fun showPhotoLabels() {
        // Label pairs follow the same front/back order as the placeholders.
        idType.photoLabel?.let {
            dataBinding.frontLabel.text = it.first
            if (idType.hasBack) {
                it.second?.let { back -> dataBinding.backLabel.text = back }
            }
        }
    }

    /**
     * Example: startCamera(false, true) hides the shutter panel, posts BACK_TAKING, stores a
     * config with isFront false and scanning on, then starts the camera once the licence check
     * passes.
     */
    fun startCamera(isFront: Boolean, autoScan: Boolean) {
        val showClCameraTake = autoScan.not()
        updateCameraTakeView(showClCameraTake, showClCameraTake)
        ocrModuleViewModel.postStep(if (isFront) FRONT_TAKING else BACK_TAKING)
        ocrCameraConfig = ocrCameraConfig.copy(isScanMode = autoScan, isFront = isFront)
        checkOrFetchIqaServiceLicence(ocrCameraConfig)
    }

    private fun updateCameraTakeView(isVisible: Boolean, clickable: Boolean) {
        dataBinding.clCameraTake.setVisible(isVisible)
        // Controls only whether the panel can be tapped. The panel's visibility is set separately
        // above.
        dataBinding.btnTakePhoto.isClickable = clickable
    }

    private fun setRetakeClickable(isClickable: Boolean) {
        dataBinding.run {
            // Both retake buttons are toggled together, so neither side can restart while an
            // upload is running.
            btnRetakeForFront.isClickable = isClickable
            btnRetakeForBack.isClickable = isClickable
        }
    }

    /**
     * Marks the front as done: the done overlay shows, the retake button appears only if the page
     * allows a front retake, the shutter is hidden and the submit state is recomputed.
     */
    private fun showFrontRetakeOnly() {
        setRetakeClickable(true)
        // 显示正面完成状态，可以重拍
        dataBinding.run {
            frontPhotoContainer.isEnabled = false
            frontLabel.isEnabled = false
            frontLabel.typeface = typefaceRegular
            frontTakeOverlay.visibility = View.GONE
            frontTakeHint.visibility = View.GONE
            frontDoneOverlay.visibility = View.VISIBLE

            btnRetakeForFront.setVisible(ocrPageViewModel.isFrontRetakable(idType.type))
        }
        updateCameraTakeView(false, false)
        ocrModuleViewModel.updateSubmitState(idType)
    }

    /**
     * Marks the back as done and re-checks whether each side may be retaken, then hides the
     * shutter and recomputes submit.
     */
    private fun showBackRetake() {
        setRetakeClickable(true)
        // 显示背面完成状态，可以重拍
        dataBinding.run {
            frontBadge.isEnabled = false
            backLabel.isEnabled = false
            btnRetakeForFront.setVisible(ocrPageViewModel.isFrontRetakable(idType.type))
            btnRetakeForBack.setVisible(ocrPageViewModel.isBackRetakable(idType.type))
            backLabel.typeface = typefaceRegular
            backTakeOverlay.visibility = View.GONE
            backTakeHint.visibility = View.GONE
            backDoneOverlay.visibility = View.VISIBLE
        }
        updateCameraTakeView(false, false)
        ocrModuleViewModel.updateSubmitState(idType)
    }

    /**
     * 提交照片到 KYC
     * 在导航前保留照片信息
     */
    private fun submitPhotosToKyc() {
        // Only sides with both a path and a URL are added. An existing cache keeps entries for
        // sides not in this map, and a missing cache is created from it.
        val photoMap = mutableMapOf<String, Any>()

        if (!ocrModuleViewModel.getFrontPath().isNullOrEmpty() && !ocrModuleViewModel.getFrontUrl().isNullOrEmpty()) {
            photoMap["icFrontPhoto"] =
                IcPhoto(ocrModuleViewModel.getFrontPath(), ocrModuleViewModel.getFrontUrl())
        }

        if (!ocrModuleViewModel.getBackPath().isNullOrEmpty() && !ocrModuleViewModel.getBackUrl().isNullOrEmpty()) {
            photoMap["icBackPhoto"] =
                IcPhoto(ocrModuleViewModel.getBackPath(), ocrModuleViewModel.getBackUrl())
        }

        if (photoMap.isNotEmpty()) {
            if (kycViewModel.getIcPhotoCache() == null) {
                kycViewModel.setIcPhotoCache(photoMap)
            } else {
                kycViewModel.getIcPhotoCache()?.putAll(photoMap)
            }
        }
    }

    /**
     * 通知宿主显示落地页或退出
     */
    private fun showLandingOrExitPage() {
        // Posts to the activity's fragment manager, unlike the success result, which goes to the
        // parent manager.
        if (isAdded) {
            activity?.supportFragmentManager?.setFragmentResult(
                "fragment_request_key_camera_iqa",
                bundleOf(
                    "fragment_show_landing_or_exit" to true
                )
            )
        }
    }

    /**
     * 通知宿主显示落地页或退出
     */
    private fun showLandingOrExit() {
        // Same result as showLandingOrExitPage. This one is used when camera permission is denied.
        if (isAdded) {
            activity?.supportFragmentManager?.setFragmentResult(
                "fragment_request_key_camera_iqa",
                bundleOf("fragment_show_landing_or_exit" to true)
            )
        }
    }

    /**
     * 处理 OCR 分析错误
     */
    private fun handleOcrAnalysisError(throwable: Throwable?, errorMsg: String?) {
        // HTTP errors show the server message, or a default title when the message is empty, and
        // their only action is a retake. Any other error offers a retry of proceedToNext or a
        // cancel that does nothing.
        if (throwable is AtomeHttpException) {
            // 业务错误，显示错误信息并允许重试
            CommonPopup.Builder(requireContext())
                .setTitle(
                    errorMsg.takeIf { it.isNullOrEmpty().not() }
                        ?: ResourceUtils.getString(R.string.ocr_recoginze_failed)
                )
                .setConfirmText(ResourceUtils.getString(R.string.retake))
                .setCancelable(false)
                .setOnConfirmListener {
                    retakeIfNeeded()
                }
                .show(requireContext())
        } else {
            // 网络错误，允许重试
            CommonPopup.Builder(requireContext())
                .setTitle(ResourceUtils.getString(R.string.general_network_error_popup))
                .setConfirmText(ResourceUtils.getString(R.string.try_again))
                .setCancelText(ResourceUtils.getString(R.string.paylater_cancel))
                .setCancelable(false)
                .setOnCancelListener { }
                .setOnConfirmListener {
                    proceedToNext()
                }
                .show(requireContext())
        }
    }

    /**
     * Each required side is cleared in the module, in userInfoForBuryPoint and in its preview,
     * then capture restarts. When both sides are required, startCamera runs once, from the back
     * block, and targets the front, so the back follows through frontPhotoEvent.
     */
    fun retakeIfNeeded() {
        if (ocrPageViewModel.isFrontRetakable(idType.type)) {
            ocrModuleViewModel.resetFront()
            // The side is also removed from the KYC photo cache, so a later submit cannot bring
            // back the old photo.
            kycViewModel.getIcPhotoCache()?.remove("icFrontPhoto")
            idType.placeholderDrawable?.let {
                dataBinding.ivFront.setImageResource(it.first.toResId())
            }
            hideFrontViews()
            // When only the front is retakable, capture restarts here on the front.
            if (!ocrPageViewModel.isBackRetakable(idType.type)) {
                startCamera(true, true)
            }
        }

        // When only the back is retakable, the branch below starts the back. When neither side is
        // retakable, the method changes nothing.
        if (ocrPageViewModel.isBackRetakable(idType.type)) {
            ocrModuleViewModel.resetBack()
            kycViewModel.getIcPhotoCache()?.remove("icBackPhoto")
            idType.placeholderDrawable?.second?.let {
                dataBinding.ivBack.setImageResource(it.toResId())
            }
            hideBackViews()
            if (ocrPageViewModel.isFrontRetakable(idType.type)) {
                startCamera(isFront = true, autoScan = true)
            } else {
                startCamera(isFront = false, autoScan = true)
            }
        }
    }

    /**
     * 恢复已有的照片显示
     */
    private fun restorePhotos() {
        // Saved photos are loaded from their URLs over the placeholders, then marked done so their
        // retake buttons and submit state match.
        if (hasFrontPhoto()) {
            dataBinding.ivFront.loadInto(
                ocrModuleViewModel.getFrontUrl(),
                idType.placeholderDrawable?.first.toResId()
            )
            showFrontRetakeOnly()
        }
        if (idType.hasBack && hasBackPhoto()) {
            dataBinding.ivBack.loadInto(
                ocrModuleViewModel.getBackUrl(),
                idType.placeholderDrawable?.second.toResId()
            )
            showBackRetake()
        }
    }

    private fun proceedToNext() {
        // Analysis is on unless the current module turns it off. A missing module or missing
        // control also means on.
        val ocrAnalysisEnabled =
            kycViewModel.currentModule?.moduleControl?.ocrAnalysis ?: true
        if (ocrAnalysisEnabled) {
            // The outcome arrives asynchronously through the analysis result observer or the error
            // observer set in initData.
            ocrModuleViewModel.ocrAnalysis(
                idType = idType,
                businessLine = businessLine,
                creditApplicationId = ocrCreditApplicationId
            )
        } else {
            // With analysis off, the photos are stored and the host is told to move on right away,
            // using the same bundle as the analysis path.
            submitPhotosToKyc()
            if (isAdded) {
                setFragmentResult(
                    "fragment_request_key_camera_iqa",
                    bundleOf(
                        "fragment_action_next" to true,
                        "arg_id_type" to idType, // 透传
                        "icPhotoSource" to "IQA_SCAN",
                    )
                )
            }
        }
    }

    /**
     * These getters read again on each access and yield null when userInfoForBuryPoint is null.
     */
    private val businessLine get() = kycViewModel.userInfoForBuryPoint?.businessLine

    private val ocrCreditApplicationId get() = kycViewModel.userInfoForBuryPoint?.creditApplicationId

    private val autoScanTimeout get() = iqaScanTimeout

    companion object {

        /**
         * The step codes only need to be distinct, because updateTakeStatus compares them for
         * equality alone.
         */
        private const val FRONT_UPLOAD = 2
        private const val FRONT_DONE = 4
        private const val BACK_UPLOAD = 6
        private const val BACK_DONE = 8
        private const val FRONT_TAKING = 9
        private const val BACK_TAKING = 10

        /**
         * The keys written here are the ones onCreate reads back.
         */
        fun newInstance(idType: IDType, autoScan: Boolean, isRetake: Boolean) =
            OcrCameraWithIqaFragment()
                .apply {
                    arguments = Bundle().apply {
                        putSerializable("arg_id_type", idType)
                        putBoolean("AUTO_SCAN_ENABLE", autoScan)
                        putBoolean("fragment_argument_is_retake", isRetake)
                    }
                }
    }
}
