package com.briretia.paylater.moudle.kyc.ocr

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.OcrResult
import com.briretia.commonbiz.network.PhotoResponse
import com.briretia.commonbiz.service.CommonService
import com.briretia.commonbiz.user.PersonalInfo
import com.briretia.commonbiz.utils.DeviceInfoService
import com.briretia.core.analytics.AnalyticsPage
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onFailed
import com.briretia.core.network.vo.onFinally
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.dismissLoading
import com.briretia.core.utils.dp
import com.briretia.core.utils.getDrawableId
import com.briretia.core.utils.getResString
import com.briretia.core.utils.getTypeFace
import com.briretia.core.utils.gone
import com.briretia.core.utils.onClickB
import com.briretia.core.utils.setAtomeVisibility
import com.briretia.core.utils.setMarginTop
import com.briretia.core.utils.showToast
import com.briretia.core.utils.visible
import com.briretia.core.utils.visibleOrGone
import com.briretia.core.view.CommonPopup
import com.briretia.core.widget.VisibleObserveableImageButton
import com.briretia.paylater.deeplink.asArrayList
import com.briretia.paylater.moudle.kyc.ProcessKycResultHandle
import com.briretia.paylater.moudle.kyc.landingpage.KycLandingPageOfflineFragment
import com.briretia.paylater.moudle.kyc.personalinfo.normal.KycViewModel
import com.briretia.paylater.utils.showPermissionSettingDialog
import com.briretia.paylater.widget.webview.common.AbstractWebFragment
import databinding.ActivityVerifyIdentityBinding
import image.loadImage
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.log.fileLogger
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.PreviewFpsRangeSelectorsKt
import io.fotoapparat.selector.firstAvailable
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import payment.PaymentIntentHelper
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils
import picker.BottomPickerHelper
import proto.ActionOuterClass
import proto.Page
import timber.log.Timber
import java.io.File

@Route(path = "/path/verifyIdentity")
open class VerifyIdentityActivity : BaseKycOcrActivity<ActivityVerifyIdentityBinding>() {
    @Inject
    lateinit var globalConfigUtil: GlobalConfigUtil

    @Inject
    lateinit var paymentIntentHelper: PaymentIntentHelper

    @Inject
    lateinit var processHandler: ProcessKycResultHandle

    @Inject
    lateinit var commonService: CommonService

    @Inject
    lateinit var deviceInfoService: DeviceInfoService

    private var fotoapparat: Fotoapparat? = null

    override fun getLayoutId() = R.layout.activity_verify_identity

    override fun getAnalyticsPage(): AnalyticsPage {
        return AnalyticsPage(Page.PageName.TakeIdPhoto, null)
    }

    private var idTypeMatched: Boolean = true

    private lateinit var binding: ActivityVerifyIdentityBinding

    lateinit var idType: IDType
    private var idTypeFallback: Boolean = false

    private lateinit var typefaceBold: Typeface
    private lateinit var typefaceRegular: Typeface

    private val verifyIdentityViewModel: VerifyIdentityViewModel by viewModels()
    fun getViewModel(): VerifyIdentityViewModel {
        return verifyIdentityViewModel
    }

    private val kycViewModel: KycViewModel by viewModels()
    override fun getKycViewModel(): KycViewModel {
        return kycViewModel
    }

    override fun initStatusBar(savedInstanceState: Bundle?): Boolean {
        // Lays content out behind a transparent status bar. Line 139 adds the status bar height to
        // the toolbar's top margin so it is not covered.
        setFullScreenMode(true)
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        @Suppress("DEPRECATION")
        val newFlags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        @Suppress("DEPRECATION")
        window.decorView?.systemUiVisibility = newFlags
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    override fun initViewBinding(binding: ActivityVerifyIdentityBinding) {
        binding.toolBar.setMarginTop(globalConfigUtil.getStatusBarHeight())
        typefaceBold = getTypeFace("bold")
        typefaceRegular = getTypeFace("regular")
        dataBinding.toolBar.setBackClickListener {
            if (!handleGoBack()) finish()
        }

        this@VerifyIdentityActivity.binding = binding
        binding.kyc = this
        binding.viewModel = getViewModel()

        binding.tvQa.onClickB {
            IdPhotoQaDialog.show(supportFragmentManager)
        }

        binding.btnRetakeForFront.onClickB {
            AnalyticsTracker.track(
                ActionOuterClass.Action.RetakeClick, params = mapOf(
                    "side" to "front",
                    "IDType" to idType.type
                )
            )
            // Clearing the URL makes restorePhotos treat the front as not taken on the next start,
            // so the old photo is not brought back.
            getKycViewModel().userInfoForBuryPoint?.userInfo?.icFrontPhoto?.url = null
            it.visibility = View.GONE
            getViewModel().frontFailed = false
            getViewModel().needTakeFront = true
            getViewModel().status.value = 0
            binding.ivStatus.visibility = View.GONE
            binding.btnRetakeForFront.visibility = View.GONE
            binding.frontDoneView.visibility = View.GONE
            val (drawableFront, _) = idType.placeholderDrawable ?: return@onClickB
            binding.ivFront.setImageResource(getDrawableId(drawableFront))
        }

        binding.btnRetakeForBack.onClickB {
            AnalyticsTracker.track(
                ActionOuterClass.Action.RetakeClick, params = mapOf(
                    "side" to "back",
                    "IDType" to idType.type
                )
            )
            // Clearing the URL makes restorePhotos treat the back as not taken on the next start.
            getKycViewModel().userInfoForBuryPoint?.userInfo?.icBackPhoto?.url = null
            it.visibility = View.GONE
            getViewModel().backFailed = false
            getViewModel().needTakeBack = true
            binding.ivStatus.visibility = View.GONE
            idType.placeholderDrawable?.second?.let { drawableBack ->
                binding.ivBack.setImageResource(getDrawableId(drawableBack))
            }
            binding.btnRetakeForBack.visibility = View.GONE
            binding.backDoneView.visibility = View.GONE
            // If the front is still uploading, status 2 keeps its spinner and reopens back
            // capture, because needTakeBack is now true. Otherwise status 4 reopens back capture
            // next to the finished front.
            if (getViewModel().frontUploading) {
                getViewModel().status.value = 2
            } else {
                getViewModel().status.value = 4
            }
        }

        binding.btnNext.onClickB {
            verifyNext()
        }

        binding.btnTakePhoto.setOnVisibilityChangedListener(object :
            VisibleObserveableImageButton.OnVisibilityChangedListener {
            override fun onVisibilityChanged(visibility: Int) {
                // The event fires every time the button becomes visible, not only the first time.
                if (visibility == View.VISIBLE) {
                    AnalyticsTracker.track(ActionOuterClass.Action.TakeUploadPhotoButtonShow, currentPage())
                }
            }
        })
        // Only the first value of the bottom-tip setting decides whether the tip is shown.
        binding.llButtomTip.visibleOrGone(BridgeManager.getInstance().getConfig().getBottomTipSetting().first)
    }

    open fun isFlashEnabled(): Boolean = false

    open fun isAutoCaptureEnabled(): Boolean = false

    /**
     * Leaving this screen drops any pending payment intent.
     */
    override var leaveCallback: () -> Unit = { paymentIntentHelper.clear() }

    private fun initFotoapparat() {
        val builder = CameraConfiguration.builder()
        val maxResolution = BridgeManager.getInstance().getConfig().getCameraMaxResolution()
        // A cap of 0 or less, or Int.MAX_VALUE, means no cap. For example, with a cap of 8,000,000
        // and sizes 4000x3000 (12,000,000) and 3264x2448 (7,990,272), the 3264x2448 size is
        // chosen.
        if (maxResolution in 1 until Int.MAX_VALUE) {
            builder.f { filter { it.area <= maxResolution }.maxByOrNull { it.area } }
            builder.d { filter { it.area <= maxResolution }.maxByOrNull { it.area } }
        }
        val configuration = builder
            .c(
                firstAvailable(
                    io.fotoapparat.selector.d_2.b(),
                    io.fotoapparat.selector.d_2.a(),
                    io.fotoapparat.selector.d_2.d(),
                    io.fotoapparat.selector.d_2.c()
                )
            )
            .flash(
                firstAvailable(
                    io.fotoapparat.selector.c_2.b(),
                    io.fotoapparat.selector.c_2.a(),
                    io.fotoapparat.selector.c_2.d(),
                    io.fotoapparat.selector.c_2.c()
                )
            )
            .previewFpsRange(PreviewFpsRangeSelectorsKt.c())
            .g(io.fotoapparat.selector.g_2.a())
            .build()

        fotoapparat = Fotoapparat(
            context = this,
            view = binding.cameraView,
            lensPosition = io.fotoapparat.selector.f_2.a(),
            scaleType = ScaleType.CenterCrop,
            cameraConfiguration = configuration,
            cameraErrorCallback = {},
            logger = loggers(
                io.fotoapparat.log.e_2.c(),
                fileLogger(this)
            )
        )

        // Posting to cameraView defers the configuration update until the message queue reaches
        // it, after the Fotoapparat instance above has been created. The update reuses the built
        // configuration with only the flash mode replaced.
        binding.cameraView.post {
            applyConfiguration(
                this,
                configuration
            )
        }
    }

    private fun applyConfiguration(
        activity: VerifyIdentityActivity,
        configuration: CameraConfiguration
    ) {
        // If fotoapparat has been cleared, this does nothing.
        activity.fotoapparat?.updateConfiguration(
            configuration.copy(
                flashMode = io.fotoapparat.selector.c_2.c()
            )
        )
    }

    private fun initIDTypeLayoutIfNeed() {
        // The type row appears only when there is more than one type to choose from. Switching is
        // enabled only when the server type was missing or unmatched.
        if (idTypes.size > 1) {
            binding.layoutIdTypeColumn.root.visible()
            binding.layoutIdTypeColumn.root.post { adjustTipLayout(this) }

            binding.layoutIdTypeColumn.tvSwitchIdType.isEnabled = idTypeFallback
            binding.layoutIdTypeColumn.tvSwitchIdType.typeface = typefaceBold
            binding.layoutIdTypeColumn.tvIdTypeName.text = idType.displayName
            binding.layoutIdTypeColumn.tvSwitchIdType.onClickB { showIdTypePicker() }
        } else {
            binding.layoutIdTypeColumn.root.gone()
        }
    }

    // Tightens the top margins when the bottom tip would overlap the camera frame
    private fun adjustTipLayout(activity: VerifyIdentityActivity) {
        val layoutBinding = activity.binding
        val previewBottom = layoutBinding.clCameraFrame.bottom
        if (layoutBinding.llButtomTip.top - previewBottom < dp(5)) {
            layoutBinding.tvQa.setMarginTop(dp(8))
            layoutBinding.layoutIdTypeColumn.root.setMarginTop(dp(8))
        }
    }

    private fun setupPhotoViews() {
        setPlaceholderImages()
        updatePhotoLabels()
        updateBackLayout(idType.hasBack)
    }

    private fun restorePhotos() {
        val icFrontPhoto = getKycViewModel().userInfoForBuryPoint?.userInfo?.icFrontPhoto
        // A side counts as done only when both the local path and the uploaded URL are non-empty.
        // A photo with only one of them is taken again.
        val frontPhotoReady = icFrontPhoto != null &&
            !icFrontPhoto.path.isNullOrEmpty() &&
            !icFrontPhoto.url.isNullOrEmpty()
        if (frontPhotoReady && icFrontPhoto != null) {
            loadImage(
                binding.ivFront,
                icFrontPhoto.url,
                getDrawableId(idType.placeholderDrawable?.first)
            )
            getViewModel().frontPhotoPath = icFrontPhoto.path
            getViewModel().frontPhotoUrl = icFrontPhoto.url
            getViewModel().needTakeFront = false
            // Front-only types end at 4, and two-sided types move on to 8 when the back is also
            // restored. Because setValue is used, the last value set is the one observers see.
            getViewModel().status.value = 4
            if (!idType.hasBack) {
                onPhotoReady()
            }
        }
        if (idType.hasBack) {
            val icBackPhoto = getKycViewModel().userInfoForBuryPoint?.userInfo?.icBackPhoto
            val backPhotoReady = icBackPhoto != null &&
                !icBackPhoto.path.isNullOrEmpty() &&
                !icBackPhoto.url.isNullOrEmpty()
            if (backPhotoReady && icBackPhoto != null) {
                loadImage(
                    binding.ivBack,
                    icBackPhoto.url,
                    getDrawableId(idType.placeholderDrawable?.second)
                )
                getViewModel().backPhotoPath = icBackPhoto.path
                getViewModel().backPhotoUrl = icBackPhoto.url
                getViewModel().needTakeBack = false
                getViewModel().status.value = 8
            }
            // For two-sided types, onPhotoReady fires only when both sides are restored.
            if (frontPhotoReady && backPhotoReady) {
                onPhotoReady()
            }
        }
    }

    override fun initData() {
        super.initData()
        dataBinding.toolBar.setTotalProgress(getKycViewModel().totalProgress)
        dataBinding.toolBar.setProgress(getKycViewModel().currentProgress to 1f)
        dataBinding.toolBar.setProgressVisible(getKycViewModel().hideProgress.not())

        // processSteps()[1] is a 1-based module position, so subtracting 1 gives the list index.
        // For example, step 2 reads index 1. A missing extra, an out-of-range index or an element
        // of another type all leave creditApplicationModule null.
        val moduleIndex = (processSteps()[1] as Number).toInt() - 1
        val creditApplicationModule = (
            processArguments().getSerializable(
                "credit_application_module"
            ) as? List<*>
            )?.getOrNull(moduleIndex) as? CreditApplicationModule

        getViewModel().creditApplicationModule = creditApplicationModule
        getViewModel().creditApplicationModule?.pageTitle?.let {
            dataBinding.toolBar.setTitle(it)
        }

        // hasBack must be set before determineIdType and setupPhotoViews, which read it. With the
        // default idTypes these are the IDType enum constants, so the flag written here is seen by
        // every other holder of those constants.
        idTypes.forEach { idType ->
            idType.hasBack = getViewModel().getBackRequiredIdTypes(creditApplicationModule).contains(idType.type)
        }

        // idType is lateinit and every following step reads it, so it must be assigned first.
        idType = determineIdType()
        // idTypeFallback is only set inside determineIdType, so this call must come after it.
        // Otherwise the switch control would stay disabled.
        initIDTypeLayoutIfNeed()
        setupPhotoViews()
        // restorePhotos fills the view model's paths and URLs, which showLandingIfNeeded checks.
        // Swapping these two calls would show the landing page even when both photos are already
        // saved.
        restorePhotos()
        if (!showLandingIfNeeded()) {
            AnalyticsTracker.track(
                action = ActionOuterClass.Action.EnterSubPage,
                params = mapOf("subPage" to "TakePhoto")
            )
        }
        reportCameraPermission()
        // These observers are registered after restorePhotos has set status. LiveData hands the
        // latest value to an observer once the activity is started, so the restored state is
        // applied then.
        getViewModel().frontBitmap.observe(this) {
            applyFrontBitmap(it)
        }

        getViewModel().backBitmap.observe(this) {
            applyBackBitmap(it)
        }

        getViewModel().status.observe(this) {
            onStatusChanged(it)
        }

        getViewModel().frontFile.observe(this) {
            onFrontFileReady(it)
        }
        getViewModel().backFile.observe(this) {
            onBackFileReady(it)
        }
    }

    /**
     * The server value is matched against both the type code and the display name. An empty or
     * unmatched value falls back to the first entry and enables the type switch. idTypes must not
     * be empty, or idTypes[0] throws.
     */
    private fun determineIdType(): IDType {
        val userInfo = getKycViewModel().userInfoForBuryPoint?.userInfo
        val idTypeFromServer = userInfo?.idType

        if (idTypeFromServer.isNullOrEmpty()) {
            idTypeMatched = false
            idTypeFallback = true
            return idTypes[0]
        }

        return idTypes.firstOrNull {
            userInfo.idType == it.type || userInfo.idType == it.displayName
        } ?: run {
            idTypeMatched = false
            idTypeFallback = true
            idTypes[0]
        }
    }

    private fun applyFrontBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            binding.ivFront.setImageBitmap(bitmap)
        } else {
            // If there is no placeholder pair or no front drawable, the current image is left
            // unchanged.
            val (drawableFront, _) = idType.placeholderDrawable ?: return
            binding.ivFront.setImageResource(
                getDrawableId(
                    drawableFront ?: return,
                )
            )
        }
    }

    private fun applyBackBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            binding.ivBack.setImageBitmap(bitmap)
        } else {
            // If there is no placeholder pair or no back drawable, the current image is left
            // unchanged.
            val (_, drawableBack) = idType.placeholderDrawable ?: return
            binding.ivBack.setImageResource(
                getDrawableId(
                    drawableBack ?: return,
                )
            )
        }
    }

    open fun updatePhotoLabels() {
        idType.photoLabel?.let { (frontLabel, backLabel) ->
            binding.tvFrontLabel.text = frontLabel
            if (idType.hasBack) {
                // This exits only the let block, so the front label set above is kept when the
                // back label is null.
                backLabel ?: return@let
                binding.tvBackLabel.text = backLabel
            }
        }
    }

    open fun updateBackLayout(hasBack: Boolean) {
        if (hasBack) {
            binding.backCardLayout.isEnabled = false
            binding.tvBackLabel.isEnabled = false
            binding.tvBackLabel.typeface = typefaceRegular
            binding.backCardLayout.visibility = View.VISIBLE
            binding.frontCardLayout.setPadding(dp(5), dp(5), dp(5), dp(5))
            val frontCard = binding.frontCardLayout
            val layoutParams = binding.frontCardLayout.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.marginStart = dp(16)
            layoutParams.marginEnd = dp(8)
            layoutParams.topMargin = dp(15)
            // The size is copied from the back card at call time. Before the back card is laid
            // out, this reads 0, which ConstraintLayout treats as match-constraint.
            layoutParams.width = binding.backCardLayout.width
            layoutParams.height = binding.backCardLayout.height
            layoutParams.t = 0
            layoutParams.i = 0
            layoutParams.u = R.id.guideline1
            frontCard.layoutParams = layoutParams
            binding.tvBackLabel.visibility = View.VISIBLE
        } else {
            val frontCard = binding.frontCardLayout
            val layoutParams = binding.frontCardLayout.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.marginStart = 0
            layoutParams.marginEnd = 0
            layoutParams.width = dp(165)
            layoutParams.height = dp(105)
            layoutParams.v = 0
            layoutParams.u = -1
            frontCard.layoutParams = layoutParams
            binding.backCardLayout.visibility = View.GONE
            binding.tvBackLabel.visibility = View.GONE
        }
        // Every layout switch also hides all back-side retake, upload and done views, so a new
        // type starts with no stale back state.
        binding.btnRetakeForBack.visibility = View.GONE
        hideUploadControls()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
        // The analytics event reports whether every requested permission was granted.
        val result = PermissionUtils.verifyPermissions(*grantResults)
        AnalyticsTracker.track(
            action = ActionOuterClass.Action.CameraAccessAuthResult,
            params = mapOf("result" to result.toString())
        )
    }

    fun onCameraDenied() {
        Toast.makeText(this, R.string.camera_permission_denied_hint, Toast.LENGTH_SHORT).show()
        // State -1 hides the camera and rebinds the take-photo button to ask for permission again.
        getViewModel().status.value = -1
    }

    fun onCameraNeverAskAgain() {
        getViewModel().status.value = -1
        Toast.makeText(this, R.string.camera_permission_never_ask_hint, Toast.LENGTH_SHORT).show()
        showPermissionSettingDialog(
            this, R.string.request_camera, R.string.camera_open_seting, {}, {}
        )
    }

    fun showRationaleForCamera(request: PermissionRequest) {
        // Proceeds straight to the system prompt without showing a rationale.
        request.proceed()
    }

    override fun onResume() {
        super.onResume()
        // The camera is stopped in onStop, so the current state is re-applied here. States 0, 2,
        // 4, 6 and 7 can start it again for the side still needed.
        getViewModel().status.value?.let { setUIStatus(it) }
    }

    override fun onStart() {
        super.onStart()
        // Each start creates a fresh Fotoapparat through startCamera, once permission is granted.
        // onStop only stops the previous instance.
        startCameraWithPermissionCheck()
    }

    override fun onStop() {
        super.onStop()
        fotoapparat?.stop()
    }

    fun startCamera() {
        initFotoapparat()
        // After permission is granted, the no-permission state -1 moves back to front capture. Any
        // other state is kept.
        if (getViewModel().status.value == -1) {
            getViewModel().status.value = 0
        }
        // This runs on every start, so onPhotoReady can be called more than once. Overrides must
        // tolerate repeated calls.
        restorePhotos()
    }

    /**
     * Only the three OCR error codes reset the photos, once immediately and again when the user
     * confirms. Other HTTP errors send the user to the main page after clearing the payment
     * intent. Non-HTTP failures only show a toast and ignore errorMessage.
     */
    fun handleFailed(it: Throwable, errorMessage: String?) {
        dismissLoading()
        if (it is AtomeHttpException) {
            when (it.meta.code) {
                "IC_NUMBER_ERROR_BY_OCR", "OCR_SCAN_FAILED", "IC_NUMBER_DO_NOT_MATCH_BY_ID_TYPE" -> {
                    resetIDPhoto()
                    CommonPopup.Builder(this@VerifyIdentityActivity)
                        .setContent(errorMessage ?: "")
                        .setPositiveText(resources.getString(R.string.ocr_popup_confirm_upload_again))
                        .setPopupName("ApplicationError")
                        .setCancelable(false)
                        .setOnCloseListener {
                        }
                        .setOnPositiveListener {
                            resetIDPhoto()
                        }
                        .show(this@VerifyIdentityActivity)
                }

                else -> {
                    CommonPopup.Builder(this@VerifyIdentityActivity)
                        .setContent(errorMessage ?: resources.getString(R.string.unable_to_process))
                        .setPositiveText(resources.getString(R.string.ok))
                        .setPopupName("ApplicationError")
                        .setCancelable(false)
                        .setOnPositiveListener {
                            paymentIntentHelper.clear()
                            routeTo("/path/main")
                        }
                        .show(this@VerifyIdentityActivity)
                }
            }
        } else {
            showToast(
                getResString(R.string.payment_request_middle_page_tv_status_fail),
                ToastType.FAIL
            )
        }
    }

    /**
     * postValue is used, so the new state is applied on a later main-thread frame. A full reset
     * clears both sides. A back-only reset keeps the front data and returns to state 4, which
     * reopens back capture.
     */
    fun resetIDPhoto(isResetFront: Boolean = true) {
        if (isResetFront) {
            getViewModel().needTakeFront = true
            getViewModel().needTakeBack = true
            getViewModel().frontPhotoUrl = null
            getViewModel().frontPhotoPath = null
            getViewModel().backPhotoPath = null
            getViewModel().backPhotoUrl = null
            setPlaceholderImages()
            hideUploadControls()
            hideRetakeButtons()
            // Front-only types are also marked needTakeBack here, but the hasBack checks in
            // setUIStatus keep back capture closed.
            getViewModel().status.postValue(0)
        } else {
            getViewModel().needTakeBack = true
            getViewModel().backPhotoPath = null
            idType.placeholderDrawable?.second?.let { drawableBack ->
                binding.ivBack.setImageResource(getDrawableId(drawableBack))
            }
            hideUploadControls()
            getViewModel().status.postValue(4)
        }
    }

    protected fun setIdTypeMatched(matched: Boolean) {
        idTypeMatched = matched
    }

    open fun fillUserInfo(userInfo: PersonalInfo, ocrResult: OcrResult) {
        // The ID number prefers idNumber and falls back to icNumber when it is null.
        userInfo.fullName = ocrResult.fullName
        userInfo.icNumber = ocrResult.idNumber ?: ocrResult.icNumber
    }

    /**
     * Only the uploaded URLs are submitted, not the local paths. backPhotoUrl is null for types
     * with no back side.
     */
    open fun verifyNext() {
        val applicationId = getKycViewModel().userInfoForBuryPoint?.creditApplicationId
        val modules = getViewModel().submitModules
        val frontPhotoUrl = getViewModel().frontPhotoUrl
        val backPhotoUrl = getViewModel().backPhotoUrl
        val idType = idType.type
        val applicationInfo = ApplicationInfo(
            idType = idType,
            modules = modules,
            applicationId = applicationId,
            icFrontPhotoUrl = frontPhotoUrl,
            icBackPhotoUrl = backPhotoUrl
        )
        // Collection is tied to lifecycleScope, so leaving the activity cancels the submission.
        // onFinally dismisses loading on both success and failure.
        lifecycleScope.launch {
            getKycViewModel().submitApplication(applicationInfo)
                .onSuccess {
                    processHandler.handle(this@VerifyIdentityActivity, it)
                }
                .onFailed {
                    handleFailed(it, it.message)
                }
                .onFinally {
                    dismissLoading()
                }
                .collect()
        }
    }

    private fun setPlaceholderImages() {
        // If there is no placeholder pair, neither image is changed. The back image is set only
        // for two-sided types.
        val (drawableFront, drawableBack) = idType.placeholderDrawable ?: return
        binding.ivFront.setImageResource(getDrawableId(drawableFront))
        if (idType.hasBack) {
            val backDrawable = drawableBack ?: return
            binding.ivBack.setImageResource(getDrawableId(backDrawable))
        }
    }

    open val idTypes: List<IDType> by lazy {
        IDType.values().toList()
    }

    // Status -1: no camera permission; 0..4: front side steps; 5..8: back side steps
    private fun setUIStatus(status: Int) {
        when (status) {
            -1 -> {
                binding.cameraView.visibility = View.INVISIBLE
                binding.ivStatus.setImageResource(R.mipmap.ic_no_camera_permission)
                // The take-photo button is rebound in each state so it always captures the side
                // currently in focus, or re-requests permission in state -1.
                binding.btnTakePhoto.onClickB {
                    startCameraWithPermissionCheck()
                }
            }

            0 -> {
                // Front capture asks for permission again and starts the preview. The same state
                // is reached after a reset or a type change.
                startCameraWithPermissionCheck()
                binding.cameraView.visibility = View.VISIBLE
                binding.frontCardLayout.isEnabled = true
                binding.tvFrontLabel.isEnabled = true
                binding.tvFrontLabel.typeface = typefaceBold
                binding.btnRetakeForFront.visibility = View.GONE
                binding.frontUploadingView.visibility = View.GONE
                binding.frontUploadingMask.visibility = View.GONE
                binding.frontDoneView.visibility = View.GONE
                if (idType.hasBack) {
                    binding.backCardLayout.isEnabled = false
                    binding.tvBackLabel.isEnabled = false
                    binding.tvBackLabel.typeface = typefaceRegular
                }

                binding.ivStatus.visibility = View.GONE
                binding.clCameraFrame.visibility = View.VISIBLE
                binding.btnTakePhoto.isEnabled = true
                binding.btnNext.visibility = View.GONE
                fotoapparat?.start()
                binding.btnTakePhoto.onClickB {
                    capturePhotoWithPermissionCheck(true)
                }
            }

            1 -> {
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.frontCardLayout.isEnabled = true
                binding.tvFrontLabel.isEnabled = true
                binding.tvFrontLabel.typeface = typefaceBold
                binding.btnRetakeForFront.visibility = View.GONE
                binding.frontUploadingView.visibility = View.GONE
                binding.frontUploadingMask.visibility = View.GONE
                binding.btnTakePhoto.isEnabled = false
                if (idType.hasBack) {
                    binding.backCardLayout.isEnabled = false
                    binding.tvBackLabel.isEnabled = false
                    binding.tvBackLabel.typeface = typefaceRegular
                }
            }

            2 -> {
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.frontUploadingView.visibility = View.VISIBLE
                binding.frontUploadingMask.visibility = View.VISIBLE
                binding.btnRetakeForFront.visibility = View.GONE
                binding.btnTakePhoto.isEnabled = false
                // The back capture opens only while the front uploads if the back is still needed.
                // Otherwise the screen stays on the uploading front.
                if (idType.hasBack && getViewModel().needTakeBack) {
                    fotoapparat?.start()
                    binding.cameraView.visibility = View.VISIBLE
                    binding.frontCardLayout.isEnabled = false
                    binding.tvFrontLabel.isEnabled = false
                    binding.tvFrontLabel.typeface = typefaceRegular

                    binding.backCardLayout.isEnabled = true
                    binding.tvBackLabel.isEnabled = true
                    binding.tvBackLabel.typeface = typefaceBold

                    binding.btnTakePhoto.isEnabled = true
                    binding.clCameraFrame.visibility = View.VISIBLE
                    binding.btnNext.visibility = View.GONE
                    binding.btnTakePhoto.onClickB {
                        capturePhotoWithPermissionCheck(false)
                    }
                }
            }

            3 -> {
                // A failed front upload marks the front as needing a new photo. Two-sided types
                // keep the camera open for the front. Front-only types hide the camera and keep
                // Next disabled until a retake.
                getViewModel().needTakeFront = true
                getViewModel().frontFailed = true
                if (idType.hasBack) {
                    fotoapparat?.start()
                    binding.cameraView.visibility = View.VISIBLE
                    binding.frontUploadingView.visibility = View.GONE
                    binding.frontUploadingMask.visibility = View.GONE
                    binding.btnRetakeForFront.visibility = View.VISIBLE
                    binding.btnTakePhoto.isEnabled = true
                    binding.btnTakePhoto.onClickB {
                        capturePhotoWithPermissionCheck(true)
                    }
                } else {
                    fotoapparat?.stop()
                    binding.cameraView.visibility = View.GONE
                    binding.frontUploadingView.visibility = View.GONE
                    binding.frontUploadingMask.visibility = View.GONE
                    binding.btnRetakeForFront.visibility = View.VISIBLE
                    binding.ivStatus.visibility = View.VISIBLE
                    binding.ivStatus.setImageResource(R.mipmap.ic_warning_big)
                    binding.btnNext.isEnabled = false
                    binding.btnNext.visibility = View.VISIBLE
                    binding.btnTakePhoto.isEnabled = true
                    binding.clCameraFrame.visibility = View.GONE
                }
            }

            4 -> {
                if (idType.hasBack) {
                    binding.frontUploadingView.visibility = View.GONE
                    binding.frontUploadingMask.visibility = View.GONE
                    // The front done mark and retake button appear only after the front photo is
                    // accepted. A null field config counts as editable.
                    if (!getViewModel().needTakeFront) {
                        binding.btnRetakeForFront.setAtomeVisibility(getViewModel().frontPhotoField?.editable ?: true)
                        binding.frontDoneView.visibility = View.VISIBLE
                    }
                    // Back capture opens only if the back is still missing and no back upload is
                    // running. That guard keeps a running upload from reopening the camera.
                    if (getViewModel().needTakeBack && !getViewModel().backUploading) {
                        fotoapparat?.start()
                        binding.cameraView.visibility = View.VISIBLE
                        binding.frontCardLayout.isEnabled = false
                        binding.tvFrontLabel.isEnabled = false
                        binding.tvFrontLabel.typeface = typefaceRegular

                        binding.backCardLayout.isEnabled = true
                        binding.tvBackLabel.isEnabled = true
                        binding.tvBackLabel.typeface = typefaceBold

                        binding.ivStatus.visibility = View.GONE
                        binding.btnTakePhoto.isEnabled = true
                        binding.clCameraFrame.visibility = View.VISIBLE
                        binding.btnNext.visibility = View.GONE
                        binding.btnTakePhoto.onClickB {
                            capturePhotoWithPermissionCheck(false)
                        }
                    }
                } else {
                    fotoapparat?.stop()
                    binding.cameraView.visibility = View.INVISIBLE
                    binding.frontCardLayout.isEnabled = false
                    binding.tvFrontLabel.isEnabled = false
                    binding.tvFrontLabel.typeface = typefaceRegular

                    binding.frontUploadingView.visibility = View.GONE
                    binding.frontUploadingMask.visibility = View.GONE
                    binding.btnRetakeForFront.setAtomeVisibility(getViewModel().frontPhotoField?.editable ?: true)
                    binding.frontDoneView.visibility = View.VISIBLE
                    binding.btnTakePhoto.isEnabled = true
                    binding.clCameraFrame.visibility = View.GONE
                    binding.btnNext.visibility = View.VISIBLE
                    binding.btnTakePhoto.onClickB {
                        capturePhotoWithPermissionCheck(true)
                    }
                    binding.ivStatus.setImageResource(R.mipmap.ic_photo_done)
                    binding.ivStatus.visibility = View.VISIBLE
                    binding.btnNext.isEnabled = true
                }
            }

            5 -> {
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.frontCardLayout.isEnabled = false
                binding.tvFrontLabel.isEnabled = false
                binding.tvFrontLabel.typeface = typefaceRegular

                binding.backCardLayout.isEnabled = true
                binding.tvBackLabel.isEnabled = true
                binding.tvBackLabel.typeface = typefaceBold

                binding.btnRetakeForBack.visibility = View.GONE
                binding.backUploadingView.visibility = View.GONE
                binding.backUploadingMask.visibility = View.GONE
                binding.btnTakePhoto.isEnabled = false
            }

            6 -> {
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.backUploadingView.visibility = View.VISIBLE
                binding.backUploadingMask.visibility = View.VISIBLE
                binding.btnRetakeForBack.visibility = View.GONE
                binding.btnTakePhoto.isEnabled = false
                // While the back uploads, a still-missing front takes over the camera.
                if (getViewModel().needTakeFront) {
                    fotoapparat?.start()
                    binding.cameraView.visibility = View.VISIBLE
                    binding.frontCardLayout.isEnabled = true
                    binding.tvFrontLabel.isEnabled = true
                    binding.tvFrontLabel.typeface = typefaceBold

                    binding.backCardLayout.isEnabled = false
                    binding.tvBackLabel.isEnabled = false
                    binding.tvBackLabel.typeface = typefaceRegular

                    binding.btnTakePhoto.isEnabled = true
                    binding.clCameraFrame.visibility = View.VISIBLE
                    binding.btnNext.visibility = View.GONE
                    binding.btnTakePhoto.onClickB {
                        capturePhotoWithPermissionCheck(true)
                    }
                }
            }

            7 -> {
                // A failed back upload marks the back as needing a new photo and keeps the camera
                // on the back side.
                getViewModel().needTakeBack = true
                getViewModel().backFailed = true
                fotoapparat?.start()
                binding.cameraView.visibility = View.VISIBLE
                binding.backUploadingView.visibility = View.GONE
                binding.backUploadingMask.visibility = View.GONE
                binding.btnRetakeForBack.visibility = View.VISIBLE
                binding.btnTakePhoto.isEnabled = true
                binding.btnTakePhoto.onClickB {
                    capturePhotoWithPermissionCheck(false)
                }
            }

            8 -> {
                // The camera keeps running while the front is still needed, so front capture is
                // not interrupted.
                if (!getViewModel().needTakeFront) fotoapparat?.stop()

                binding.backCardLayout.isEnabled = false
                binding.tvBackLabel.isEnabled = false
                binding.tvBackLabel.typeface = typefaceRegular
                binding.backUploadingView.visibility = View.GONE
                binding.backUploadingMask.visibility = View.GONE
                binding.btnRetakeForBack.setAtomeVisibility(getViewModel().backPhotoField?.editable ?: true)
                binding.backDoneView.visibility = View.VISIBLE
                // Next appears only when the front is done and not uploading. It stays disabled,
                // with a warning icon, while any photo is marked failed.
                if (!getViewModel().needTakeFront && !getViewModel().frontUploading) {
                    binding.cameraView.visibility = View.INVISIBLE
                    binding.frontCardLayout.isEnabled = false
                    binding.tvFrontLabel.isEnabled = false
                    binding.tvFrontLabel.typeface = typefaceRegular

                    binding.frontUploadingView.visibility = View.GONE
                    binding.frontUploadingMask.visibility = View.GONE
                    binding.btnRetakeForFront.setAtomeVisibility(getViewModel().frontPhotoField?.editable ?: true)
                    binding.btnTakePhoto.isEnabled = true
                    binding.clCameraFrame.visibility = View.GONE
                    binding.btnNext.visibility = View.VISIBLE
                    binding.btnNext.isEnabled = true
                    binding.btnTakePhoto.onClickB {
                        capturePhotoWithPermissionCheck(false)
                    }
                    binding.ivStatus.setImageResource(R.mipmap.ic_photo_done)
                    binding.ivStatus.visibility = View.VISIBLE
                    binding.frontDoneView.visibility = View.VISIBLE
                    if (getViewModel().hasFailedPhoto()) {
                        binding.btnNext.isEnabled = false
                        binding.ivStatus.setImageResource(R.mipmap.ic_warning_big)
                    }
                }
            }
        }
    }

    private fun showIdTypePicker() {
        val labels = idTypes.map { it.displayName }
        val picker = BottomPickerHelper.newInstance(
            asArrayList(labels),
            idType.displayName
        )
        BottomPickerHelper.setOnPickListener(
            supportFragmentManager,
            this,
            object : BottomPickerHelper.OnPickListener {
                override fun onPick(position: Int, data: String) {
                    // Picking the current type does nothing. An unknown label keeps the current
                    // type but still shows the picked text.
                    if (data == idType.displayName) return
                    dataBinding.layoutIdTypeColumn.tvIdTypeName.text = data
                    val newIdType = idTypes.firstOrNull { it.displayName == data }
                    idType = newIdType ?: idType
                    // Choosing a type by hand counts as a match and clears all photos, because
                    // photos of the old type are not reused.
                    setIdTypeMatched(true)
                    getViewModel().needTakeFront = true
                    getViewModel().needTakeBack = idType.hasBack
                    updatePhotoLabels()
                    updateBackLayout(idType.hasBack)
                    resetIDPhoto()
                }
            }
        )
        picker.show(supportFragmentManager, "PickerBottomSheet")
    }

    private fun showLandingPage() {
        dataBinding.fragmentContainer.visible()
        val url = "https://" + BridgeManager.getInstance().getConfig().getWebHost() + "/verify-identity"
        supportFragmentManager.beginTransaction()
            .r(
                R.id.fragment_container,
                KycLandingPageOfflineFragment.newInstance(
                    AbstractWebFragment.Companion.Arguments(url),
                    getAnalyticsPage()
                ),
                KycLandingPageOfflineFragment::class.java.name
            )
            .k()
        dataBinding.svContent.gone()
        dataBinding.llButtomTip.gone()
    }

    private fun hideLandingPage() {
        dataBinding.svContent.visible()
        dataBinding.llButtomTip.visible()
        dataBinding.fragmentContainer.gone()
        supportFragmentManager.findFragmentByTag(KycLandingPageOfflineFragment::class.java.name)?.let {
            supportFragmentManager.beginTransaction().p(it).k()
        }
    }

    private fun hideRetakeButtons() {
        // The saved front photo is dropped only when the field is editable, so restorePhotos
        // cannot bring it back after a reset. Non-editable photos are kept.
        if (getViewModel().frontPhotoField?.editable == true) {
            getKycViewModel().userInfoForBuryPoint?.userInfo?.icFrontPhoto = null
        }
        binding.btnRetakeForFront.visibility = View.GONE
        binding.frontUploadingView.visibility = View.GONE
        binding.frontUploadingMask.visibility = View.GONE
        binding.frontDoneView.visibility = View.GONE
    }

    private fun showLandingIfNeeded(): Boolean {
        // A null or empty value counts as missing. The landing page is shown only when it is
        // enabled and the photos needed for this type are incomplete.
        val needData = if (idType.hasBack) {
            getViewModel().frontPhotoPath?.isEmpty() != false ||
                getViewModel().frontPhotoUrl?.isEmpty() != false ||
                getViewModel().backPhotoPath?.isEmpty() != false ||
                getViewModel().backPhotoUrl?.isEmpty() != false
        } else {
            getViewModel().frontPhotoPath?.isEmpty() != false ||
                getViewModel().frontPhotoUrl?.isEmpty() != false
        }

        val willShow = getKycViewModel().landingPageEnabled && needData
        if (willShow) {
            showLandingPage()
            supportFragmentManager.setFragmentResultListener(
                "fragment_request_key_kyc_landing",
                this
            ) { _, bundle ->
                when (bundle.getString("key_action")) {
                    "next" -> {
                        hideLandingPage()
                        AnalyticsTracker.track(
                            action = ActionOuterClass.Action.EnterSubPage,
                            params = mapOf("subPage" to "TakePhoto")
                        )
                    }
                }

                // The landing page can ask the activity to handle back navigation. The activity
                // finishes if nothing else handles it.
                if (bundle.getBoolean("canNotHandleGoBack", false)) {
                    if (!handleGoBack()) finish()
                }
            }
        }
        // initData logs the TakePhoto sub-page only when this is false. Otherwise the sub-page is
        // logged when the landing page sends "next".
        return willShow
    }

    private fun reportCameraPermission() {
        val result = PermissionUtils.hasSelfPermissions(
            this,
            Manifest.permission.CAMERA
        )
        AnalyticsTracker.track(
            action = ActionOuterClass.Action.CameraAccessAuthResult,
            params = mapOf("result" to result.toString())
        )
    }

    private fun hideUploadControls() {
        // Only back-side controls are touched. Front controls are handled by hideRetakeButtons.
        if (idType.hasBack) {
            binding.btnRetakeForBack.visibility = View.GONE
            binding.backUploadingView.visibility = View.GONE
            binding.backUploadingMask.visibility = View.GONE
            binding.backDoneView.visibility = View.GONE
        }
    }

    private fun onFrontFileReady(file: File) {
        // The need flag is cleared before uploading so states 2 and 6 move on to the other side
        // instead of reopening this one.
        getViewModel().needTakeFront = false
        getViewModel().frontUploading = true
        upload(file, true)
    }

    private fun onBackFileReady(file: File) {
        getViewModel().needTakeBack = false
        getViewModel().backUploading = true
        upload(file, false)
    }

    private fun onStatusChanged(status: Int) {
        setUIStatus(status)
        Timber.tag("VerifyIdentityViewModel").a("Status->:$status")
    }

    private fun upload(file: File, isFront: Boolean) {
        // LiveData delivers only the latest posted value. If the upload finishes before this value
        // is dispatched, the uploading state (2 or 6) can be skipped and the result state shown
        // directly.
        getViewModel().status.postValue(if (isFront) 2 else 6)
        lifecycleScope.launch(Dispatchers.IO) {
            uploadIcPhoto(file)
                .asResource()
                .onSuccess {
                    // The uploading flag is cleared before the result status is posted, because
                    // the observers of status 4 and 8 read frontUploading and backUploading.
                    // Status 8 enables Next only when the front is no longer uploading, and status
                    // 4 opens back capture only when the back is not uploading.
                    clearPhotoFlagOnResult(isFront)
                    // postValue is required here because this block runs on Dispatchers.IO, and
                    // setValue may only be called on the main thread.
                    getViewModel().status.postValue(if (isFront) 4 else 8)
                }
                .onFailed {
                    clearPhotoFlagOnResult(isFront)
                    getViewModel().status.postValue(if (isFront) 3 else 7)
                }
                .collect()
        }
    }

    private fun clearPhotoFlagOnResult(isFront: Boolean) {
        if (isFront) getViewModel().frontUploading = false else getViewModel().backUploading = false
    }

    open fun uploadIcPhoto(
        file: File
    ): Flow<ApiResponse<PhotoResponse>> = getViewModel().cameraRepo.uploadPhoto(file)

    open fun onPhotoReady() {}

    fun capturePhoto(isFront: Boolean) {
        // Without a camera instance the capture is dropped and no analytics event is sent.
        fotoapparat ?: return
        AnalyticsTracker.track(
            ActionOuterClass.Action.TakeUploadPhotoClick, params = mapOf(
                "side" to if (isFront) "front" else "back",
                "IDType" to idType.type
            )
        )
        // Both sizes are in pixels from the laid-out views. Before layout they are 0.
        val previewSize = Pair(binding.cameraView.width, binding.cameraView.height)
        val targetSize = Pair(binding.viewCropArea.width, binding.viewCropArea.height)
        getViewModel().processPhoto(
            fotoapparat!!.takePicture(),
            this@VerifyIdentityActivity.filesDir,
            isFront,
            previewSize,
            targetSize,
            isFlashEnabled(),
            isAutoCaptureEnabled()
        )
    }
}
