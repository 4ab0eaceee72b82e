/*
 * Runs the ID-card photo step of the KYC flow: it shows a back-camera preview, lets the user
 * capture the front of the card and, when the chosen ID type needs it, the back, uploads each
 * capture and then submits the credit application. Everything on screen is driven by the integer
 * photoStatus held in VerifyIdentityViewModel, and capture, upload and retake handlers change that
 * value while setUIStatus redraws the cards, buttons and camera for it. initData must run first:
 * it sets each type's hasBack, picks idType, restores cached photos and only then registers the
 * observers. The camera is rebuilt in each onStart and stopped in onStop, and handleFailed turns
 * server errors into popups.
 */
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
import app.card.data.PaymentIntentHelper
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.OcrResult
import com.briretia.commonbiz.network.PhotoResponse
import com.briretia.commonbiz.user.IcPhoto
import com.briretia.commonbiz.utils.DeviceInfoService
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onStart
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.dp
import com.briretia.core.utils.getStringById
import com.briretia.core.utils.gone
import com.briretia.core.utils.resString
import com.briretia.core.utils.setMarginTop
import com.briretia.core.utils.showToast
import com.briretia.core.utils.toResId
import com.briretia.core.utils.visible
import com.briretia.core.utils.visibleOrGone
import com.briretia.core.view.CommonPopup
import com.briretia.core.widget.VisibleObserveableImageButton
import com.briretia.paylater.deeplink.toPickerOptions
import com.briretia.paylater.moudle.kyc.KycViewModel
import com.briretia.paylater.moudle.kyc.ProcessKycResultHandle
import com.briretia.paylater.moudle.kyc.landingpage.KycLandingPageOfflineFragment
import com.briretia.paylater.moudle.kyc.ocr.fragment.VerifyNextSuspendLambda
import com.briretia.paylater.utils.showPermissionSettingsDialog
import com.briretia.paylater.widget.webview.common.AbstractWebFragment
import com.bumptech.glide.Glide
import databinding.ActivityVerifyIdentityBinding
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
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
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils
import picker.PickerBottomSheet
import proto.ActionOuterClass
import proto.Page
import timber.log.Timber
import java.io.File

/**
 * Reached through the ARouter path given here. The class is open, so subclasses can override the
 * camera hooks, idTypes, the label and layout methods, and the upload and submit steps.
 */
@Route(path = "/path/verifyIdentity")
open class VerifyIdentityActivity : Hilt_VerifyIdentityActivity() {
    /**
     * Supplies the status bar height that initViewBinding uses to push the toolbar below the
     * transparent status bar.
     */
    @Inject
    lateinit var globalConfigUtil: GlobalConfigUtil

    /**
     * Cleared when the user leaves the screen and again before returning to the main route after a
     * server error that ends the flow.
     */
    @Inject
    lateinit var paymentIntentHelper: PaymentIntentHelper

    @Inject
    lateinit var processHandler: ProcessKycResultHandle

    // commonService (CommonService) was injected here but is used nowhere on this screen, and
    // that service is not in the build.

    @Inject
    lateinit var deviceInfoService: DeviceInfoService

    /**
     * Null until initFotoapparat runs from startCamera. Every camera call goes through ?., so a
     * status drawn before the camera exists only changes the views.
     */
    private var fotoapparat: Fotoapparat? = null

    override fun getLayoutId() = R.layout.activity_verify_identity

    /**
     * The page name is reported for analytics and is also passed to the landing fragment as its
     * location.
     */
    override fun getAnalyticsPage(): PageInfo {
        return PageInfo(Page.PageName.TakeIdPhoto)
    }

    /**
     * False when the server gave no idType, or one that matches no option. Choosing a type in the
     * picker sets it back to true.
     */
    private var idTypeMatched: Boolean = true

    // The screen's binding is BaseBindingActivity's `binding`.

    lateinit var idType: IDType
    /**
     * True only when determineIdType fell back to the first option, and it is the only thing that
     * enables the change-ID-type link.
     */
    private var idTypeFallback: Boolean = false

    /**
     * Bold marks the card currently being captured and regular marks the inactive one. Both are
     * assigned in initViewBinding, so they are set before any status is drawn.
     */
    private lateinit var typefaceBold: Typeface
    private lateinit var typefaceRegular: Typeface

    private val verifyIdentityViewModel: VerifyIdentityViewModel by viewModels()
    /**
     * Exposes the same view model instance publicly, so the layout binding and helpers outside
     * this class can reach it.
     */
    val verifyViewModel: VerifyIdentityViewModel
        get() = verifyIdentityViewModel


    /**
     * Shared KYC flow model: it holds progress, the current module, user info and the photo cache,
     * and it performs the final submission.
     */
    private val kycViewModel: KycViewModel by viewModels()
    override fun getViewModel(): KycViewModel {
        return kycViewModel
    }

    /**
     * Content is drawn under a transparent status bar. On API 23 and later the status bar gets
     * dark icons, on older versions a stable layout, and the layout-fullscreen flag is always
     * added. Because of this, initViewBinding offsets the toolbar by the status bar height so the
     * bar does not cover it.
     */
    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        setTransparentStatusBar(true)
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

    /**
     * Stores the binding and binds this activity and the screen's view model to it, so layout
     * expressions can read them, then wires the toolbar, FAQ, retake, next and take-photo
     * listeners.
     */
    override fun initViewBinding(binding: ActivityVerifyIdentityBinding) {
        binding.toolBar.setMarginTop(globalConfigUtil.getStatusBarHeight())
        typefaceBold = Typeface.DEFAULT_BOLD
        typefaceRegular = Typeface.DEFAULT
        // Back first goes through handleBack, and the activity finishes only when handleBack
        // returns false.
        binding.toolBar.setBackClickListener {
            if (!handleBack()) finish()
        }

        this@VerifyIdentityActivity.binding = binding
        binding.kyc = this
        binding.viewModel = verifyViewModel

        binding.tvQa.clickWithDebounce {
            OcrFaqDialog.show(supportFragmentManager)
        }

        // Front retake marks the front as needed again and returns to status 0, which reopens
        // front capture.
        binding.btnRetakeForFront.clickWithDebounce {
            AnalyticsTracker.trackAction(
                ActionOuterClass.Action.RetakeClick, extras = mapOf(
                    "side" to "front",
                    "IDType" to idType.type
                )
            )
            // Clearing the cached url makes restorePhotos stop treating the front as ready.
            // computeIfPresent changes nothing when no front photo is cached.
            getViewModel().getIcPhotoCache()?.computeIfPresent("icFrontPhoto") { _, photo -> (photo as IcPhoto).copy(url = null) }
            it.visibility = View.GONE
            verifyViewModel.frontFailed = false
            verifyViewModel.needTakeFront = true
            verifyViewModel.photoStatus.value = 0
            binding.ivStatus.visibility = View.GONE
            binding.btnRetakeForFront.visibility = View.GONE
            binding.frontDoneView.visibility = View.GONE
            // When this ID type has no placeholder pair, the method returns here and the old photo
            // stays in the card.
            val (drawableFront, _) = idType.placeholderDrawable ?: return@clickWithDebounce
            binding.ivFront.setImageResource(drawableFront.toResId())
        }

        // Back retake clears the back state the same way the front retake does, but the resulting
        // status depends on the front side.
        binding.btnRetakeForBack.clickWithDebounce {
            AnalyticsTracker.trackAction(
                ActionOuterClass.Action.RetakeClick, extras = mapOf(
                    "side" to "back",
                    "IDType" to idType.type
                )
            )
            getViewModel().getIcPhotoCache()?.computeIfPresent("icBackPhoto") { _, photo -> (photo as IcPhoto).copy(url = null) }
            it.visibility = View.GONE
            verifyViewModel.backFailed = false
            verifyViewModel.needTakeBack = true
            binding.ivStatus.visibility = View.GONE
            idType.placeholderDrawable?.second?.let { drawableBack ->
                binding.ivBack.setImageResource(drawableBack.toResId())
            }
            binding.btnRetakeForBack.visibility = View.GONE
            binding.backDoneView.visibility = View.GONE
            // While the front is still uploading, status 2 keeps the front spinner visible and
            // opens back capture. Otherwise status 4 opens back capture, provided the back is not
            // uploading.
            if (verifyViewModel.frontUploading) {
                verifyViewModel.photoStatus.value = 2
            } else {
                verifyViewModel.photoStatus.value = 4
            }
        }

        binding.btnNext.clickWithDebounce {
            verifyNext()
        }

        // Tracks a show event each time the take-photo button becomes visible, rather than on
        // clicks.
        binding.btnTakePhoto.setOnVisibilityChangedListener(object :
            VisibleObserveableImageButton.OnVisibilityChangedListener {
            override fun onVisibilityChanged(visibility: Int) {
                if (visibility == View.VISIBLE) {
                    AnalyticsTracker.track(ActionOuterClass.Action.TakeUploadPhotoButtonShow, pageInfo())
                }
            }
        })
        // The bottom tip is the compliance mark the app config shows for the business line.
        binding.llButtomTip.visibleOrGone(BridgeManager.getInstance().getAppConfig().isComplianceShown(getViewModel().userInfoForBuryPoint?.businessLine ?: ""))
    }

    /**
     * Hooks for subclasses. Both are false here, and their values are passed to takePhoto with
     * every capture.
     */
    open fun isFlashEnabled(): Boolean = false

    open fun isAutoCaptureEnabled(): Boolean = false

    /**
     * Held in a field, so getLeaveCallback always returns the same lambda. Leaving the screen
     * clears the stored payment intent.
     */
    private val leaveCallback: () -> Unit = { paymentIntentHelper.clear() }

    override fun getLeaveCallback(): () -> Unit = leaveCallback

    /**
     * Builds a new back-camera session for cameraView, scaled with center crop.
     */
    private fun initFotoapparat() {
        val builder = CameraConfiguration.builder()
        // Maximum pixel count from the app config. For example, a 1920 x 1080 limit gives 2073600,
        // and the largest photo and preview sizes with an area at or below that are chosen. With
        // no configured limit the value is 0, which fails the range check and leaves the library's
        // default resolution choice. A width times height that overflows Int to a negative number
        // also falls outside the range.
        val maxResolution = BridgeManager.getInstance().getAppConfig().getOcrMaxSize()?.let { it.width * it.height } ?: 0
        if (maxResolution in 1 until Int.MAX_VALUE) {
            // If every supported size is larger than the limit, maxByOrNull yields null.
            builder.photoResolution { filter { it.area <= maxResolution }.maxByOrNull { it.area } }
            builder.previewResolution { filter { it.area <= maxResolution }.maxByOrNull { it.area } }
        }
        // Each firstAvailable picks the first mode the device supports, in the listed order. For
        // example, focus uses continuous-picture if available, then auto, infinity and finally
        // fixed.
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

        // The previous session is stopped before it is replaced, because onStart rebuilds the
        // camera every time the screen comes back.
        fotoapparat?.stop()
        fotoapparat = Fotoapparat(
            context = this,
            view = binding.cameraView,
            lensPosition = back(),
            scaleType = ScaleType.CenterCrop,
            cameraConfiguration = configuration,
            cameraErrorCallback = {},
            logger = loggers(
                logcat(),
                fileLogger(this)
            )
        )

        // Posted to the view's queue, so it runs after the current pass. It switches the flash
        // off, so the flash chain above only shapes the initial configuration.
        binding.cameraView.post {
            applyConfiguration(
                this,
                configuration
            )
        }
    }

    /**
     * Copies the configuration with every other setting unchanged and only the flash mode replaced
     * by off.
     */
    private fun applyConfiguration(
        activity: VerifyIdentityActivity,
        configuration: CameraConfiguration
    ) {
        activity.fotoapparat?.updateConfiguration(
            configuration.copy(
                flashMode = off()
            )
        )
    }

    /**
     * The ID type row appears only when there is more than one option to pick from.
     */
    private fun initIDTypeLayoutIfNeed() {
        if (idTypes.size > 1) {
            binding.layoutIdTypeColumn.root.visible()
            // Runs after layout because adjustTipLayout compares measured view positions, which
            // are still zero before the first layout pass.
            binding.layoutIdTypeColumn.root.post { adjustTipLayout(this) }

            // The change link is usable only when the server gave no matching type. A type the
            // server matched cannot be changed here.
            binding.layoutIdTypeColumn.tvChangeIdType.isEnabled = idTypeFallback
            binding.layoutIdTypeColumn.tvChangeIdType.typeface = typefaceBold
            binding.layoutIdTypeColumn.tvIdTypeName.text = idType.displayName
            binding.layoutIdTypeColumn.tvChangeIdType.clickWithDebounce { showIdTypePicker() }
        } else {
            binding.layoutIdTypeColumn.root.gone()
        }
    }

    // Tightens the top margins when the bottom tip would overlap the camera frame
    private fun adjustTipLayout(activity: VerifyIdentityActivity) {
        val layoutBinding = activity.binding
        val previewBottom = layoutBinding.clCameraFrame.bottom
        // Example: if dp(5) is 15 px, a tip top at 910 px and a frame bottom at 900 px leave a 10
        // px gap. That is below the threshold, so the QA link and the ID type row both get an 8dp
        // top margin.
        if (layoutBinding.llButtomTip.top - previewBottom < dp(5)) {
            layoutBinding.tvQa.setMarginTop(dp(8))
            layoutBinding.layoutIdTypeColumn.root.setMarginTop(dp(8))
        }
    }

    /**
     * Sets the images and labels first, then the back layout. All three read idType.hasBack, so
     * hasBack must already be set.
     */
    private fun setupPhotoViews() {
        setPlaceholderImages()
        updatePhotoLabels()
        updateBackLayout(idType.hasBack)
    }

    /**
     * A cached side counts as done only when both its local path and its uploaded url are
     * non-empty. Because a retake clears the url, a retaken side is captured again.
     */
    private fun restorePhotos() {
        val icFrontPhoto = getViewModel().getFrontPhoto()
        val frontPhotoReady = icFrontPhoto != null &&
            !icFrontPhoto.path.isNullOrEmpty() &&
            !icFrontPhoto.url.isNullOrEmpty()
        if (frontPhotoReady && icFrontPhoto != null) {
            loadPhoto(
                binding.ivFront,
                icFrontPhoto.url,
                (idType.placeholderDrawable?.first).toResId()
            )
            verifyViewModel.frontPhotoPath = icFrontPhoto.path
            verifyViewModel.frontPhotoUrl = icFrontPhoto.url
            verifyViewModel.needTakeFront = false
            // A restored front gives status 4. If the back is restored as well, the later 8
            // replaces it, and that last value is what the observers see.
            verifyViewModel.photoStatus.value = 4
            // For types without a back side, the front alone completes the step.
            if (!idType.hasBack) {
                onPhotoReady()
            }
        }
        // For types with a back side, the onPhotoReady hook fires only when both sides were
        // restored.
        if (idType.hasBack) {
            val icBackPhoto = getViewModel().getBackPhoto()
            val backPhotoReady = icBackPhoto != null &&
                !icBackPhoto.path.isNullOrEmpty() &&
                !icBackPhoto.url.isNullOrEmpty()
            if (backPhotoReady && icBackPhoto != null) {
                loadPhoto(
                    binding.ivBack,
                    icBackPhoto.url,
                    (idType.placeholderDrawable?.second).toResId()
                )
                verifyViewModel.backPhotoPath = icBackPhoto.path
                verifyViewModel.backPhotoUrl = icBackPhoto.url
                verifyViewModel.needTakeBack = false
                verifyViewModel.photoStatus.value = 8
            }
            if (frontPhotoReady && backPhotoReady) {
                onPhotoReady()
            }
        }
    }

    override fun initData() {
        super.initData()
        binding.toolBar.setTotalProgress(getViewModel().getTotalProgress())
        binding.toolBar.setProgress(getViewModel().getCurrentProgress() to 1f)
        binding.toolBar.setProgressVisible(getViewModel().isProgressHidden().not())

        // The flow step's module (the KYC view model's current module, read from the flow in
        // super.initData()). No flow behind the page leaves creditApplicationModule null.
        val creditApplicationModule = getViewModel().currentModule

        // Stored on the screen's view model so it can read the same module. When the module has a
        // page title, that title replaces the toolbar title.
        verifyViewModel.creditApplicationModule = creditApplicationModule
        verifyViewModel.creditApplicationModule?.pageTitle?.let {
            binding.toolBar.setTitle(it)
        }

        // hasBack must be set before determineIdType and setupPhotoViews, which read it. With the
        // default idTypes these are the app config's options, read once (idTypes is lazy), so the
        // flag written here is seen by every later reader of idTypes.
        idTypes.forEach { idType ->
            idType.hasBack = verifyViewModel.getBackRequiredIdTypes(creditApplicationModule).contains(idType.type)
        }

        // The order matters: the ID type must be chosen before the layout, placeholder and restore
        // steps, which all read it.
        idType = determineIdType()
        initIDTypeLayoutIfNeed()
        setupPhotoViews()
        restorePhotos()
        // The enter-sub-page event is tracked here only when the landing page is not shown.
        // Otherwise it is tracked once the landing page sends "next".
        if (!showLandingIfNeeded()) {
            AnalyticsTracker.track(
                action = ActionOuterClass.Action.EnterSubPage,
                params = mapOf("subPage" to "TakePhoto")
            )
        }
        // Reports whether camera permission is already held, once per initData call and before any
        // request is made.
        reportCameraPermission()
        // These observers are registered after restorePhotos. A LiveData gives a new observer only
        // its latest value, so any earlier status set during the restore is skipped.
        verifyViewModel.frontBitmap.observe(this) {
            applyFrontBitmap(it)
        }

        verifyViewModel.backBitmap.observe(this) {
            applyBackBitmap(it)
        }

        verifyViewModel.photoStatus.observe(this) {
            onStatusChanged(it)
        }

        verifyViewModel.frontFile.observe(this) {
            // Null files are ignored, so only a real capture starts an upload.
            onFrontFileReady(it ?: return@observe)
        }
        verifyViewModel.backFile.observe(this) {
            onBackFileReady(it ?: return@observe)
        }
    }

    /**
     * A server idType equal to an option's type code or its display name returns that option. A
     * null, empty or unmatched value returns idTypes[0] and sets both flags. Both fallbacks index
     * 0, so idTypes must not be empty.
     */
    private fun determineIdType(): IDType {
        val userInfo = getViewModel().userInfoForBuryPoint?.userInfo
        val idTypeFromServer = userInfo?.get("idType") as? String

        if (idTypeFromServer.isNullOrEmpty()) {
            idTypeMatched = false
            idTypeFallback = true
            return idTypes[0]
        }

        return idTypes.firstOrNull {
            idTypeFromServer == it.type || idTypeFromServer == it.displayName
        } ?: run {
            idTypeMatched = false
            idTypeFallback = true
            idTypes[0]
        }
    }

    /**
     * A null bitmap means the front was cleared, so the current type's placeholder is shown
     * instead. If the type has no placeholder image, the card is left unchanged.
     */
    private fun applyFrontBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            binding.ivFront.setImageBitmap(bitmap)
        } else {
            val (drawableFront, _) = idType.placeholderDrawable ?: return
            binding.ivFront.setImageResource(
                (drawableFront ?: return).toResId()
            )
        }
    }

    private fun applyBackBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            binding.ivBack.setImageBitmap(bitmap)
        } else {
            val (_, drawableBack) = idType.placeholderDrawable ?: return
            binding.ivBack.setImageResource(
                (drawableBack ?: return).toResId()
            )
        }
    }

    /**
     * The front label is always set when labels exist. The back label is set only for types with a
     * back, and only when it is non-null.
     */
    open fun updatePhotoLabels() {
        idType.photoLabel?.let { (frontLabel, backLabel) ->
            binding.tvFrontLabel.text = frontLabel
            if (idType.hasBack) {
                backLabel ?: return@let
                binding.tvBackLabel.text = backLabel
            }
        }
    }

    /**
     * With a back side, the front card takes the back card's current size and is constrained from
     * the parent start to guideline1. The back card starts disabled in the regular typeface.
     * Without a back side, the front card gets a fixed 165 x 105 dp and reaches the parent end. In
     * ConstraintLayout, -1 clears the guideline constraint and 0 is the parent id.
     */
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
            layoutParams.width = binding.backCardLayout.width
            layoutParams.height = binding.backCardLayout.height
            layoutParams.startToStart = 0
            layoutParams.topToTop = 0
            layoutParams.endToStart = R.id.guideline1
            frontCard.layoutParams = layoutParams
            binding.tvBackLabel.visibility = View.VISIBLE
        } else {
            val frontCard = binding.frontCardLayout
            val layoutParams = binding.frontCardLayout.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.marginStart = 0
            layoutParams.marginEnd = 0
            layoutParams.width = dp(165)
            layoutParams.height = dp(105)
            layoutParams.endToEnd = 0
            layoutParams.endToStart = -1
            frontCard.layoutParams = layoutParams
            binding.backCardLayout.visibility = View.GONE
            binding.tvBackLabel.visibility = View.GONE
        }
        // Both branches hide the back retake button and the back upload and done views, so
        // switching type does not leave a stale back state.
        binding.btnRetakeForBack.visibility = View.GONE
        hideUploadControls()
    }

    /**
     * Forwards the result to the two-argument handler, then tracks whether every requested
     * permission was granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
        val result = PermissionUtils.verifyPermissions(*grantResults)
        AnalyticsTracker.track(
            action = ActionOuterClass.Action.CameraAccessAuthResult,
            params = mapOf("result" to result.toString())
        )
    }

    /**
     * Status -1 draws the no-permission state, in which the take-photo button asks for permission
     * again instead of capturing.
     */
    fun onCameraDenied() {
        Toast.makeText(this, R.string.camera_permission_denied_hint, Toast.LENGTH_SHORT).show()
        verifyViewModel.photoStatus.value = -1
    }

    /**
     * Same state as a denial, plus a dialog that leads to the permission settings, since the
     * system prompt will no longer appear.
     */
    fun onCameraNeverAskAgain() {
        verifyViewModel.photoStatus.value = -1
        Toast.makeText(this, R.string.camera_permission_never_ask_hint, Toast.LENGTH_SHORT).show()
        showPermissionSettingsDialog(
            R.string.request_camera, R.string.camera_open_seting
        )
    }

    /**
     * Continues the permission request right away, without showing a rationale first.
     */
    fun showRationaleForCamera(request: PermissionRequest) {
        request.proceed()
    }

    override fun onResume() {
        super.onResume()
        // Redraws the current status on every resume. If no status was ever set, nothing is drawn.
        verifyViewModel.photoStatus.value?.let { setUIStatus(it) }
    }

    override fun onStart() {
        super.onStart()
        // The permission check and camera start run on each start, and onStop stops the camera, so
        // the camera is held only while the screen is visible.
        startCameraWithPermissionCheck()
    }

    override fun onStop() {
        super.onStop()
        fotoapparat?.stop()
    }

    /**
     * Rebuilds the camera and moves the no-permission state to 0. It then restores cached photos
     * again, which can replace that 0 with 4 or 8.
     */
    fun startCamera() {
        initFotoapparat()
        if (verifyViewModel.photoStatus.value == -1) {
            verifyViewModel.photoStatus.value = 0
        }
        restorePhotos()
    }

    /**
     * Hides loading first, then handles the error by kind. Three OCR codes let the user retake the
     * photos, other server codes end the flow, and any non-HTTP error only shows a failure toast.
     */
    fun handleFailed(it: Throwable, errorMessage: String?) {
        LoadingUtils.hideLoading(this)
        if (it is AtomeHttpException) {
            when (it.meta.code) {
                "IC_NUMBER_ERROR_BY_OCR", "OCR_SCAN_FAILED", "IC_NUMBER_DO_NOT_MATCH_BY_ID_TYPE" -> {
                    // The photos are cleared before the popup and again on confirm, so the user
                    // always starts over from status 0.
                    resetIDPhoto()
                    CommonPopup.Builder(this@VerifyIdentityActivity)
                        .setContent(errorMessage ?: "")
                        .setConfirmText(resources.getString(R.string.ocr_popup_confirm_upload_again))
                        .setModuleName("ApplicationError")
                        .setCancelable(false)
                        .setOnCancelListener {
                        }
                        .setOnConfirmListener {
                            resetIDPhoto()
                        }
                        .show(this@VerifyIdentityActivity)
                }

                else -> {
                    CommonPopup.Builder(this@VerifyIdentityActivity)
                        .setContent(errorMessage ?: resources.getString(R.string.unable_to_process))
                        .setConfirmText(resources.getString(R.string.ok))
                        .setModuleName("ApplicationError")
                        .setCancelable(false)
                        .setOnConfirmListener {
                            // Confirming drops the stored payment intent and navigates to the main
                            // route.
                            paymentIntentHelper.clear()
                            ARouter.getInstance().build("/path/main").navigation(this@VerifyIdentityActivity)
                        }
                        .show(this@VerifyIdentityActivity)
                }
            }
        } else {
            showToast(
                getStringById(R.string.payment_request_middle_page_tv_status_fail),
                ToastType.FAIL
            )
        }
    }

    /**
     * With the default true, both sides are cleared and status goes back to 0. With false, only
     * the back path and image are cleared and status goes to 4, which reopens back capture while
     * keeping the front. postValue delivers the status on the main thread after this call returns.
     */
    fun resetIDPhoto(isResetFront: Boolean = true) {
        if (isResetFront) {
            verifyViewModel.needTakeFront = true
            verifyViewModel.needTakeBack = true
            verifyViewModel.frontPhotoUrl = null
            verifyViewModel.frontPhotoPath = null
            verifyViewModel.backPhotoPath = null
            verifyViewModel.backPhotoUrl = null
            setPlaceholderImages()
            hideUploadControls()
            hideRetakeButtons()
            // The cached back photo is removed only when its field is editable. A non-editable
            // cached photo stays in the cache.
            if (verifyViewModel.backPhotoField?.editable == true) {
                getViewModel().getIcPhotoCache()?.remove("icBackPhoto")
            }
            verifyViewModel.photoStatus.postValue(0)
        } else {
            verifyViewModel.needTakeBack = true
            verifyViewModel.backPhotoPath = null
            idType.placeholderDrawable?.second?.let { drawableBack ->
                binding.ivBack.setImageResource(drawableBack.toResId())
            }
            hideUploadControls()
            verifyViewModel.photoStatus.postValue(4)
        }
    }

    internal fun setIdTypeMatched(matched: Boolean) {
        idTypeMatched = matched
    }

    /**
     * Copies the OCR name and number into the user info map. idNumber is used when present, and
     * icNumber only when idNumber is null.
     */
    open fun fillUserInfo(userInfo: MutableMap<String, Any?>, ocrResult: OcrResult) {
        userInfo["fullName"] = ocrResult.fullName
        userInfo["icNumber"] = ocrResult.idNumber ?: ocrResult.icNumber
    }

    /**
     * Submits the selected type's code, the module list, the application id and both uploaded
     * urls. The back url is null when no back photo was uploaded.
     */
    open fun verifyNext() {
        val applicationId = getViewModel().userInfoForBuryPoint?.creditApplicationId
        val modules = getViewModel().submitModules()
        val frontPhotoUrl = verifyViewModel.frontPhotoUrl
        val backPhotoUrl = verifyViewModel.backPhotoUrl
        val idType = idType.type
        val applicationInfo = ApplicationInfo(
            idType = idType,
            modules = modules,
            creditApplicationId = applicationId,
            icFrontPhotoUrl = frontPhotoUrl,
            icBackPhotoUrl = backPhotoUrl
        )
        // Collection is tied to lifecycleScope, so leaving the activity cancels the submission.
        // onCompletion dismisses loading on both success and failure.
        lifecycleScope.launch {
            getViewModel().submitCreditApplication(applicationInfo)
                .onStart {
                    verifyNextLoadingStep()
                }
                .onSuccess {
                    handleCreditResult(this@VerifyIdentityActivity, it)
                }
                .onError { e, code, message ->
                    handleCreditError(this@VerifyIdentityActivity, e ?: IllegalStateException(message), code, message)
                }
                .onCompletion {
                    VerifyNextSuspendLambda()()
                }
                .collect()
        }
    }

    /**
     * Returns early when the type has no placeholder pair. The back image is set only for types
     * with a back.
     */
    private fun setPlaceholderImages() {
        val (drawableFront, drawableBack) = idType.placeholderDrawable ?: return
        binding.ivFront.setImageResource(drawableFront.toResId())
        if (idType.hasBack) {
            val backDrawable = drawableBack ?: return
            binding.ivBack.setImageResource(backDrawable.toResId())
        }
    }

    /**
     * Open so subclasses can supply their own list. It is lazy, so the same IDType objects, with
     * the hasBack flags set in initData, are kept for the activity's lifetime.
     */
    open val idTypes: List<IDType> by lazy {
        IdTypesProvider()
    }

    // Status -1: no camera permission; 0..4: front side steps; 5..8: back side steps
    private fun setUIStatus(status: Int) {
        when (status) {
            -1 -> {
                binding.cameraView.visibility = View.INVISIBLE
                binding.ivStatus.setImageResource(R.mipmap.ic_no_camera_permission)
                binding.btnTakePhoto.clickWithDebounce {
                    startCameraWithPermissionCheck()
                }
            }

            // Front capture: runs the permission check, starts the camera, makes the front card
            // active and the back card inactive, and sets the button to capture the front.
            0 -> {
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
                binding.btnTakePhoto.clickWithDebounce {
                    capturePhotoWithPermissionCheck(true)
                }
            }

            // Stops the camera and disables the take-photo button while the front capture is
            // handled. The upload and done views are not changed yet.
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

            // Front uploading: shows the spinner and mask over the front card. For types whose
            // back is still needed, the camera reopens at once so the back can be captured during
            // the upload.
            2 -> {
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.frontUploadingView.visibility = View.VISIBLE
                binding.frontUploadingMask.visibility = View.VISIBLE
                binding.btnRetakeForFront.visibility = View.GONE
                binding.btnTakePhoto.isEnabled = false
                if (idType.hasBack && verifyViewModel.needTakeBack) {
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
                    binding.btnTakePhoto.clickWithDebounce {
                        capturePhotoWithPermissionCheck(false)
                    }
                }
            }

            // Front failed: this state sets needTakeFront and frontFailed itself. With a back
            // side, the camera stays open for a new front shot and the retake button is shown.
            // Without a back side, the camera closes, a warning is shown and Next stays disabled.
            3 -> {
                verifyViewModel.needTakeFront = true
                verifyViewModel.frontFailed = true
                if (idType.hasBack) {
                    fotoapparat?.start()
                    binding.cameraView.visibility = View.VISIBLE
                    binding.frontUploadingView.visibility = View.GONE
                    binding.frontUploadingMask.visibility = View.GONE
                    binding.btnRetakeForFront.visibility = View.VISIBLE
                    binding.btnTakePhoto.isEnabled = true
                    binding.btnTakePhoto.clickWithDebounce {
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

            // Front done. With a back side, it shows the done mark and retake, and opens back
            // capture unless the back is uploading or no longer needed. Without a back side, it
            // closes the camera, shows the done image and enables Next.
            4 -> {
                if (idType.hasBack) {
                    binding.frontUploadingView.visibility = View.GONE
                    binding.frontUploadingMask.visibility = View.GONE
                    if (!verifyViewModel.needTakeFront) {
                        // The retake button shows when frontPhotoField is null or editable.
                        binding.btnRetakeForFront.visibleOrGone(verifyViewModel.frontPhotoField?.editable ?: true)
                        binding.frontDoneView.visibility = View.VISIBLE
                    }
                    if (verifyViewModel.needTakeBack && !verifyViewModel.backUploading) {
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
                        binding.btnTakePhoto.clickWithDebounce {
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
                    binding.btnRetakeForFront.visibleOrGone(verifyViewModel.frontPhotoField?.editable ?: true)
                    binding.frontDoneView.visibility = View.VISIBLE
                    binding.btnTakePhoto.isEnabled = true
                    binding.clCameraFrame.visibility = View.GONE
                    binding.btnNext.visibility = View.VISIBLE
                    binding.btnTakePhoto.clickWithDebounce {
                        capturePhotoWithPermissionCheck(true)
                    }
                    binding.ivStatus.setImageResource(R.mipmap.ic_photo_done)
                    binding.ivStatus.visibility = View.VISIBLE
                    binding.btnNext.isEnabled = true
                }
            }

            // Back captured: makes the back card active, stops the camera and disables capture.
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

            // Back uploading: shows the back spinner and mask. If the front still needs a shot,
            // the camera switches to front capture during the upload.
            6 -> {
                fotoapparat?.stop()
                binding.cameraView.visibility = View.VISIBLE
                binding.backUploadingView.visibility = View.VISIBLE
                binding.backUploadingMask.visibility = View.VISIBLE
                binding.btnRetakeForBack.visibility = View.GONE
                binding.btnTakePhoto.isEnabled = false
                if (verifyViewModel.needTakeFront) {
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
                    binding.btnTakePhoto.clickWithDebounce {
                        capturePhotoWithPermissionCheck(true)
                    }
                }
            }

            // Back failed: this state sets needTakeBack and backFailed itself, keeps the camera
            // open for another back shot and shows the back retake button.
            7 -> {
                verifyViewModel.needTakeBack = true
                verifyViewModel.backFailed = true
                fotoapparat?.start()
                binding.cameraView.visibility = View.VISIBLE
                binding.backUploadingView.visibility = View.GONE
                binding.backUploadingMask.visibility = View.GONE
                binding.btnRetakeForBack.visibility = View.VISIBLE
                binding.btnTakePhoto.isEnabled = true
                binding.btnTakePhoto.clickWithDebounce {
                    capturePhotoWithPermissionCheck(false)
                }
            }

            // Back done: the camera stays on only while the front is still needed. Next appears
            // only once the front is done and not uploading, and hasFailedPhoto then disables it
            // and swaps in the warning image.
            8 -> {
                if (!verifyViewModel.needTakeFront) fotoapparat?.stop()

                binding.backCardLayout.isEnabled = false
                binding.tvBackLabel.isEnabled = false
                binding.tvBackLabel.typeface = typefaceRegular
                binding.backUploadingView.visibility = View.GONE
                binding.backUploadingMask.visibility = View.GONE
                binding.btnRetakeForBack.visibleOrGone(verifyViewModel.backPhotoField?.editable ?: true)
                binding.backDoneView.visibility = View.VISIBLE
                if (!verifyViewModel.needTakeFront && !verifyViewModel.frontUploading) {
                    binding.cameraView.visibility = View.INVISIBLE
                    binding.frontCardLayout.isEnabled = false
                    binding.tvFrontLabel.isEnabled = false
                    binding.tvFrontLabel.typeface = typefaceRegular

                    binding.frontUploadingView.visibility = View.GONE
                    binding.frontUploadingMask.visibility = View.GONE
                    binding.btnRetakeForFront.visibleOrGone(verifyViewModel.frontPhotoField?.editable ?: true)
                    binding.btnTakePhoto.isEnabled = true
                    binding.clCameraFrame.visibility = View.GONE
                    binding.btnNext.visibility = View.VISIBLE
                    binding.btnNext.isEnabled = true
                    binding.btnTakePhoto.clickWithDebounce {
                        capturePhotoWithPermissionCheck(false)
                    }
                    binding.ivStatus.setImageResource(R.mipmap.ic_photo_done)
                    binding.ivStatus.visibility = View.VISIBLE
                    binding.frontDoneView.visibility = View.VISIBLE
                    if (verifyViewModel.hasFailedPhoto()) {
                        binding.btnNext.isEnabled = false
                        binding.ivStatus.setImageResource(R.mipmap.ic_warning_big)
                    }
                }
            }
        }
    }

    /**
     * The picker lists display names with the current one preselected, and choosing the same name
     * does nothing.
     */
    private fun showIdTypePicker() {
        val labels = idTypes.map { it.displayName }
        val picker = PickerBottomSheet.newInstance(
            labels.toPickerOptions(),
            idType.displayName,
            R.string.personal_info_idtype_title.resString()
        )
        PickerBottomSheet.setOnItemSelectedListener(
            supportFragmentManager,
            this,
            object : PickerBottomSheet.OnItemSelectedListener {
                override fun onItemSelected(index: Int, data: String) {
                    if (data == idType.displayName) return
                    binding.layoutIdTypeColumn.tvIdTypeName.text = data
                    // Switching type resets both sides. needTakeBack first follows the new type's
                    // hasBack, then resetIDPhoto sets it to true.
                    val newIdType = idTypes.firstOrNull { it.displayName == data }
                    idType = newIdType ?: idType
                    setIdTypeMatched(true)
                    verifyViewModel.needTakeFront = true
                    verifyViewModel.needTakeBack = idType.hasBack
                    updatePhotoLabels()
                    updateBackLayout(idType.hasBack)
                    resetIDPhoto()
                }
            }
        )
        picker.show(supportFragmentManager, "PickerBottomSheet")
    }

    /**
     * Shows the landing web page from the configured gateway host in fragment_container and hides
     * the photo content and bottom tip. replace keeps at most one landing fragment, and its
     * class-name tag lets hideLandingPage find it.
     */
    private fun showLandingPage() {
        binding.fragmentContainer.visible()
        val url = "https://" + BridgeManager.getInstance().getAppConfig().getGatewayHost() + "/verify-identity"
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container,
                KycLandingPageOfflineFragment.newInstance(
                    AbstractWebFragment.Companion.Arguments(url),
                    pageTitle = null,
                    source = "KYC_OCR",
                    location = getAnalyticsPage(),
                    creditApplicationId = getViewModel().userInfoForBuryPoint?.creditApplicationId
                ),
                KycLandingPageOfflineFragment::class.java.name
            )
            .commit()
        binding.svContent.gone()
        binding.llButtomTip.gone()
    }

    /**
     * Reverses showLandingPage. The removal does nothing if the fragment is already gone.
     */
    private fun hideLandingPage() {
        binding.svContent.visible()
        binding.llButtomTip.visible()
        binding.fragmentContainer.gone()
        supportFragmentManager.findFragmentByTag(KycLandingPageOfflineFragment::class.java.name)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Hides the front retake, upload and done views, and removes the cached front photo only when
     * its field is editable.
     */
    private fun hideRetakeButtons() {
        if (verifyViewModel.frontPhotoField?.editable == true) {
            getViewModel().getIcPhotoCache()?.remove("icFrontPhoto")
        }
        binding.btnRetakeForFront.visibility = View.GONE
        binding.frontUploadingView.visibility = View.GONE
        binding.frontUploadingMask.visibility = View.GONE
        binding.frontDoneView.visibility = View.GONE
    }

    private fun showLandingIfNeeded(): Boolean {
        // Here ?.isEmpty() != false is true for both null and empty values. For example, a front
        // path with a null url gives true, so the landing page may show.
        val needData = if (idType.hasBack) {
            verifyViewModel.frontPhotoPath?.isEmpty() != false ||
                verifyViewModel.frontPhotoUrl?.isEmpty() != false ||
                verifyViewModel.backPhotoPath?.isEmpty() != false ||
                verifyViewModel.backPhotoUrl?.isEmpty() != false
        } else {
            verifyViewModel.frontPhotoPath?.isEmpty() != false ||
                verifyViewModel.frontPhotoUrl?.isEmpty() != false
        }

        // Shown only when the KYC model asks for it and at least one required path or url is
        // missing. The return value tells initData whether the landing page is shown.
        val willShow = getViewModel().shouldShowLandingPage() == true && needData
        if (willShow) {
            showLandingPage()
            // The listener is tied to this activity's lifecycle. "next" closes the landing page,
            // and canNotHandleGoBack runs the same back handling as the toolbar.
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

                if (bundle.getBoolean("canNotHandleGoBack", false)) {
                    if (!handleBack()) finish()
                }
            }
        }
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

    /**
     * Applies only to types with a back. For other types nothing changes.
     */
    private fun hideUploadControls() {
        if (idType.hasBack) {
            binding.btnRetakeForBack.visibility = View.GONE
            binding.backUploadingView.visibility = View.GONE
            binding.backUploadingMask.visibility = View.GONE
            binding.backDoneView.visibility = View.GONE
        }
    }

    /**
     * The flags are set before the upload starts, so status observers see this side as captured
     * and uploading.
     */
    private fun onFrontFileReady(file: File) {
        verifyViewModel.needTakeFront = false
        verifyViewModel.frontUploading = true
        upload(file, true)
    }

    private fun onBackFileReady(file: File) {
        verifyViewModel.needTakeBack = false
        verifyViewModel.backUploading = true
        upload(file, false)
    }

    private fun onStatusChanged(status: Int) {
        setUIStatus(status)
        // Logs every status after it is drawn.
        Timber.tag("VerifyIdentityViewModel").d("Status->:$status")
    }

    private fun upload(file: File, isFront: Boolean) {
        // The uploading status, 2 for the front or 6 for the back, is posted before the request
        // starts on the IO dispatcher.
        verifyViewModel.photoStatus.postValue(if (isFront) 2 else 6)
        lifecycleScope.launch {
            uploadIcPhoto(file)
                .flowOn(Dispatchers.IO)
                .asResource()
                .onSuccess {
                    // The uploading flag is cleared before the result status is posted, because
                    // the observers of status 4 and 8 read frontUploading and backUploading.
                    // Status 8 enables Next only when the front is no longer uploading, and status
                    // 4 opens back capture only when the back is not uploading.
                    // handleUploadSuccess clears the flag, keeps the uploaded path and url, and
                    // posts the next status (postValue: the request itself ran on Dispatchers.IO).
                    handleUploadSuccess(this@VerifyIdentityActivity, isFront, file, it)
                }
                .onError { _, code, message ->
                    handleUploadFailure(this@VerifyIdentityActivity, isFront, file, code, message)
                }
                .collect()
        }
    }

    /**
     * Clears the uploading flag for one side only. Status 4 and 8 read these flags when deciding
     * what to open.
     */
    internal fun clearPhotoFlagOnResult(isFront: Boolean) {
        if (isFront) verifyViewModel.frontUploading = false else verifyViewModel.backUploading = false
    }

    /** Each side's upload spinner and mask show while (and only while) that side uploads. */
    internal fun setUploadingState() {
        binding.frontUploadingView.visibleOrGone(verifyViewModel.frontUploading)
        binding.frontUploadingMask.visibleOrGone(verifyViewModel.frontUploading)
        binding.backUploadingView.visibleOrGone(verifyViewModel.backUploading)
        binding.backUploadingMask.visibleOrGone(verifyViewModel.backUploading)
    }

    /**
     * Open so subclasses can change the upload. The file is sent with the current application id,
     * which can be null.
     */
    open fun uploadIcPhoto(
        file: File
    ): Flow<ApiResponse<PhotoResponse>> =
        verifyViewModel.photoRepo.upload(file, creditApplicationId = getViewModel().userInfoForBuryPoint?.creditApplicationId)

    /**
     * Empty hook that restorePhotos calls when the needed sides are restored from the cache.
     */
    open fun onPhotoReady() {}

    fun capturePhoto(isFront: Boolean) {
        // With no camera session the tap does nothing, not even tracking.
        fotoapparat ?: return
        AnalyticsTracker.track(
            ActionOuterClass.Action.TakeUploadPhotoClick, params = mapOf(
                "side" to if (isFront) "front" else "back",
                "IDType" to idType.type
            )
        )
        // Both sizes are read in pixels from the laid-out views at tap time, and they are passed
        // to takePhoto with the app's files directory, the side and the two hook values.
        val previewSize = Pair(binding.cameraView.width, binding.cameraView.height)
        val targetSize = Pair(binding.viewCropArea.width, binding.viewCropArea.height)
        verifyViewModel.takePhoto(
            fotoapparat!!.takePicture(),
            this@VerifyIdentityActivity.filesDir,
            isFront,
            previewSize,
            targetSize,
            isFlashEnabled(),
            isAutoCaptureEnabled()
        )
    }

    /** Shows an uploaded photo's [url] in [view], with the ID type's placeholder until it loads. */
    private fun loadPhoto(view: android.widget.ImageView, url: String?, placeholder: Int) {
        Glide.with(this).load(url).placeholder(placeholder).into(view)
    }
}
