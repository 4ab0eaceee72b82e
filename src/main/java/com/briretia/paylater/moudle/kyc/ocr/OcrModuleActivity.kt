/*
 * Runs one identity-document step of a KYC flow by swapping camera, gallery, landing-page and
 * review fragments into a single container. initData first shows a fragment chosen from the front
 * and back photos already held by the KycViewModel. If OCR is blocked for the id type, it then
 * shows a popup that routes to the main screen and returns before any result listener is
 * registered. Otherwise child fragments report back through FragmentManager result keys. Each
 * listener updates the view model's id type or retake flag and then calls switchFragment, or calls
 * nextProcess once the step is submitted. switchFragment also sets the toolbar progress and FAQ
 * button for each fragment type.
 */
package com.briretia.paylater.moudle.kyc.ocr

import android.Manifest
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.user.OCREntity
import com.briretia.core.analytics.PageInfo
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.setVisible
import com.briretia.core.view.showCommonPopup
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrCameraFragment
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrGalleryFragment
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrReviewOfflineFragment
import com.briretia.paylater.moudle.kyc.KycViewModel
import com.briretia.paylater.moudle.kyc.landingpage.KycLandingPageOfflineFragment
import com.briretia.paylater.widget.webview.common.AbstractWebFragment
import appcontext.AppContainer
import databinding.ActivityOcrModuleBinding
import javax.inject.Inject
import app.card.data.PaymentIntentHelper
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.permission.AtomePermission
import proto.ActionOuterClass
import proto.Page
import timber.log.Timber

@Route(path = "/path/OcrModuleActivity")
open class OcrModuleActivity : Hilt_OcrModuleActivity() {
    @Inject
    lateinit var paymentIntentHelper: PaymentIntentHelper

    @Inject
    lateinit var globalConfigUtil: GlobalConfigUtil

    /**
     * Filled from the "arguments" intent extra by the ARouter inject call in initViewBinding. When
     * it is null, a REVIEW switch commits nothing, and the camera fragment gets hasReviewPage =
     * false.
     */
    @JvmField
    @Autowired(name = "arguments")
    var arguments: AbstractWebFragment.Companion.Arguments? = null

    override fun getLayoutId(): Int = R.layout.activity_ocr_module

    override fun getAnalyticsPage(): PageInfo {
        return PageInfo(Page.PageName.TakeIdPhoto)
    }

    // Its JVM getter is renamed so it does not clash with getViewModel() below.
    @get:JvmName("kycViewModel")
    private val viewModel: KycViewModel by viewModels()

    override fun getViewModel(): KycViewModel = viewModel

    /**
     * Handed to the base class through getLeaveCallback; it clears the payment intent held by
     * paymentIntentHelper.
     */
    private val leaveCallback: () -> Unit = { paymentIntentHelper.clear() }

    override fun getLeaveCallback(): kotlin.Function0<kotlin.Unit> = leaveCallback

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        setTransparentStatusBar(true)
        // Lay out behind the status bar; dark status bar icons where supported
        val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }) or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView?.systemUiVisibility = flags
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    override fun initViewBinding(binding: ActivityOcrModuleBinding) {
        // switchFragment reads arguments, so this injection has to happen before any fragment is
        // chosen.
        ARouter.getInstance().inject(this)
    }

    override fun initData() {
        super.initData()
        initToolBar(viewModel.pageTitle())

        // A missing map, a missing key or a non-String value all give null, and that null is
        // passed to parseIdType as it is.
        val idTypeString = viewModel.userInfoForBuryPoint?.userInfo?.get("idType") as? String
        viewModel.setIdType(viewModel.parseIdType(idTypeString))
        val idType = viewModel.getIdType()

        // The comparison with true treats a null answer the same as false.
        val isDisplayKYCLanding = viewModel.shouldShowLandingPage() == true
        val icPhotoSource = viewModel.userInfoForBuryPoint?.userInfo?.get("icPhotoSource") as? String

        // This runs before the block check below, so a fragment is committed even when OCR turns
        // out to be blocked.
        navigateByPhotos(idType, isDisplayKYCLanding, icPhotoSource)

        // The popup's callback logs a debug action and routes to /path/main. The early return
        // leaves every result listener unregistered, so fragment results are not handled
        // afterwards.
        if (viewModel.isOcrBlocked(viewModel.getIdType())) {
            showCommonPopup(
                title = "",
                message = ResourceUtils.getString(R.string.server_error)
            ) {
                AnalyticsTracker.logAction(
                    ActionOuterClass.Action.ATOME_APP_DEBUG,
                    params = mapOf(
                        "isBlockedOCRProcess" to "true"
                    )
                )
                Timber.d("navigator /path/main")
                ARouter.getInstance().build("/path/main")
                    .navigation()
            }
            return
        }

        // Each listener is tied to this activity's lifecycle, so results are delivered only while
        // it is at least started, and the listener is removed when the activity is destroyed.
        registerKycLandingListener()
        registerCameraGalleryListener()
        registerIqaCameraListener()
        registerCameraOneListener()
        registerReviewListener()
        logCameraPermission()
    }

    /**
     * 根据已拍摄照片的情况决定跳转到 Review、Landing 还是 Camera。
     *
     * - 如果 ID 类型需要双面（正反面），但两面都已拍摄 → Review
     * - 如果 ID 类型只需单面，但已拍摄 → Review
     * - 需展示 Landing 且拍摄未完成 → Landing
     * - 其余情况 → Camera
     */
    private fun navigateByPhotos(
        idType: IDType,
        isDisplayKYCLanding: Boolean,
        source: String?
    ) {
        // 正面信息
        val front = viewModel.getFrontPhoto()
        // 反面信息
        val back = viewModel.getBackPhoto()
        val frontPath = front?.path
        val frontUploadPath = front?.url
        val backPath = back?.path
        val backUploadPath = back?.url
        // A side counts as done only when both its local path and its uploaded url are non-empty.
        // For example, a front with a path but a null url is not done, so the flow goes to landing
        // or camera instead of review.
        val isFrontCompleted = !frontPath.isNullOrEmpty() && !frontUploadPath.isNullOrEmpty()
        val isBackCompleted = !backPath.isNullOrEmpty() && !backUploadPath.isNullOrEmpty()
        // The review cases are checked first, so a finished capture skips the landing page even
        // when the landing page is enabled.
        when {
            // 需要正反面且两面均已拍摄 → Review
            idType.hasBack && isFrontCompleted && isBackCompleted ->
                switchFragment(OcrModuleType.REVIEW, source = source)

            // 只需要正面单面且正面已拍摄 → Review
            !idType.hasBack && isFrontCompleted ->
                switchFragment(OcrModuleType.REVIEW, source = source)

            // 未完成拍摄且需展示 KycLandingPage → Landing
            isDisplayKYCLanding ->
                switchFragment(OcrModuleType.LANDING)

            // 默认 → Camera
            else -> switchFragment(OcrModuleType.TAKE)
        }
    }

    // region Initialization

    private fun initToolBar(title: String?) {
        binding.toolBar.apply {
            ResourceUtils.setToolbarConfig(this, globalConfigUtil.getToolbarConfig())
            setActionRes(R.drawable.ic_new_faq)
            setActionButtonClickListener {
                OcrFaqDialog.show(supportFragmentManager)
            }
            setBackClickListener {
                // handleBack returns true when it consumed the press; only a false result closes
                // the activity.
                if (!handleBack()) {
                     finish()
                }
            }
            setTotalProgress(viewModel.getTotalProgress())
            setProgressVisible(!viewModel.isProgressHidden())
        }
        if (title != null) {
            binding.toolBar.setTitle(title)
        }
    }

    private fun logCameraPermission() {
        // This only checks and logs the camera permission as the string "true" or "false". It does
        // not ask for the permission.
        val hasPermission = AtomePermission.hasPermissions(this, arrayOf(Manifest.permission.CAMERA))
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.CameraAccessAuthResult,
            params =
            mapOf(
                "result" to hasPermission.toString()
            )
        )
    }
    // endregion

    // region Fragment Result Listeners

    private fun registerCameraGalleryListener() {
        // The id type from the result replaces the current one, and an absent value keeps the
        // current one. The review is shown only when fragment_action_next is true.
        supportFragmentManager.setFragmentResultListener(
            "fragment_request_key_camera_gallery",
            this
        ) { _, result ->
            viewModel.setIdType(
                (result.getSerializable("fragment_argument_id_type") as? IDType)
                    ?: viewModel.getIdType()
            )
            val icPhotoSource = result.getString("icPhotoSource")
            if (result.getBoolean("fragment_action_next", false)) {
                switchFragment(OcrModuleType.REVIEW, source = icPhotoSource)
            }
        }
    }

    /**
     * The IQA camera's results: its id type, then the review once the photos are read, or (camera
     * refused, licence expired) the landing page when the step shows one, else the step closes.
     */
    private fun registerIqaCameraListener() {
        supportFragmentManager.setFragmentResultListener("fragment_request_key_camera_iqa", this) { _, result ->
            if (result.getBoolean("fragment_show_landing_or_exit", false)) {
                if (viewModel.shouldShowLandingPage() == true) switchFragment(OcrModuleType.LANDING) else finish()
                return@setFragmentResultListener
            }
            viewModel.setIdType((result.getSerializable("arg_id_type") as? IDType) ?: viewModel.getIdType())
            if (result.getBoolean("fragment_action_next", false)) {
                switchFragment(OcrModuleType.REVIEW, source = result.getString("icPhotoSource"))
            }
        }
    }

    /** The style-one camera submitted the step itself: the flow goes on to its next page. */
    private fun registerCameraOneListener() {
        supportFragmentManager.setFragmentResultListener("fragment_request_key_camera_one", this) { _, result ->
            if (result.getBoolean("fragment_action_next", false)) {
                nextProcess(processData = getProcessData())
            }
        }
    }

    private fun registerKycLandingListener() {
        supportFragmentManager.setFragmentResultListener(
            "fragment_request_key_kyc_landing",
            this
        ) { _, result ->
            // 处理返回事件
            if (result.getBoolean("canNotHandleGoBack", false) && !handleBack()) {
                finish()
                return@setFragmentResultListener
            }
            val photoSource =
                (result.getSerializable("DATA_OCR") as? OCREntity)?.photoSource
            // A missing OCREntity or an unknown source falls to the camera, the same as
            // "TAKE_PICTURE".
            when (photoSource) {
                "TAKE_PICTURE" -> {
                    switchFragment(OcrModuleType.TAKE, isRetake = viewModel.isRetake())
                }
                "UPLOAD_FROM_GALLERY" -> {
                    switchFragment(OcrModuleType.GALLERY, isRetake = viewModel.isRetake())
                }
                else -> {
                    switchFragment(OcrModuleType.TAKE, isRetake = viewModel.isRetake())
                }
            }
        }
    }

    private fun registerReviewListener() {
        supportFragmentManager.setFragmentResultListener("fragment_request_key_review", this) { _, bundle ->
            // 处理返回事件
            if (bundle.getBoolean("canNotHandleGoBack", false) && !handleBack()) {
                finish()
                return@setFragmentResultListener
            }
            // A missing "retake" key reads as false, which clears any earlier retake flag.
            viewModel.setRetake(bundle.getBoolean("retake"))
            if (viewModel.isRetake()) {
                // This listener already runs on the main thread, where runOnUiThread runs the
                // block at once. So the fragment switch happens before the toolbar and submit
                // handling below.
                runOnUiThread { navigateAfterRetake() }
            }
            // The default of 1 keeps the toolbar shown. Only an explicit other value, such as 0,
            // hides it.
            val showNavigationBar = bundle.getInt("showNavigationBar", 1) == 1
            binding.toolBar.setVisible(showNavigationBar)
            if (bundle.getBoolean("submit_success", false)) {
                nextProcess(processData = getProcessData())
            }
        }
    }
    // endregion

    private fun navigateAfterRetake() {
        // After a retake, the landing page is shown again if it is enabled; otherwise the flow
        // goes straight to the camera. Both carry the retake flag.
        if (viewModel.shouldShowLandingPage() == true) switchFragment(OcrModuleType.LANDING, isRetake = viewModel.isRetake())
        else switchFragment(OcrModuleType.TAKE, isRetake = viewModel.isRetake())
    }

    /**
     * Each branch replaces the container's fragment, tagged with its class name, and sets the
     * toolbar progress as a pair of the view model's current progress and a fraction for this
     * stage. The default idType is read from the view model at call time and is used only in the
     * LANDING url.
     */
    @SuppressLint("CommitTransaction")
    private fun switchFragment(
        type: OcrModuleType,
        isRetake: Boolean = false,
        source: String? = null,
        idType: String? = viewModel.getIcPhotoUploadType()
    ) {
        when (type) {
            OcrModuleType.TAKE -> {
                // The in-progress stages (camera, landing, gallery) use 0.5 and the review uses 1.
                binding.toolBar.setProgress(viewModel.getCurrentProgress() to PROGRESS_MIDDLE)
                binding.toolBar.setActionButtonVisibility(true)
                supportFragmentManager.beginTransaction().replace(
                    R.id.fragment_container,
                    OcrCameraFragment.newInstance(
                        viewModel.getIdType(), isRetake, viewModel.currentModule?.iqaServiceEnable == true,
                        hasReviewPage = arguments != null
                    ),
                    OcrCameraFragment::class.java.name
                ).commit()
            }
            OcrModuleType.REVIEW -> {
                binding.toolBar.setProgress(viewModel.getCurrentProgress() to PROGRESS_END)
                binding.toolBar.setActionButtonVisibility(false)
                // With no arguments, the toolbar is still updated but the previous fragment stays
                // in the container.
                arguments?.let { arguments ->
                    supportFragmentManager.beginTransaction().replace(
                        R.id.fragment_container,
                        OcrReviewOfflineFragment.newInstance(arguments, source),
                        OcrReviewOfflineFragment::class.java.name
                    ).commit()
                }
            }
            OcrModuleType.LANDING -> {
                binding.toolBar.setProgress(viewModel.getCurrentProgress() to PROGRESS_MIDDLE)
                binding.toolBar.setActionButtonVisibility(false)
                supportFragmentManager.beginTransaction().replace(
                    R.id.fragment_container,
                    KycLandingPageOfflineFragment.newInstance(
                        AbstractWebFragment.Companion.Arguments(
                         url = "https://" + AppContainer.getInstance().configService().webHost() + "/verify-identity?type=" + idType
                        ),
                        pageTitle = null,
                        source = "KYC_OCR",
                        location = getAnalyticsPage(),
                        creditApplicationId = viewModel.userInfoForBuryPoint?.creditApplicationId
                    ),
                    KycLandingPageOfflineFragment::class.java.name
                ).commit()
            }

            OcrModuleType.GALLERY -> {
                binding.toolBar.setProgress(viewModel.getCurrentProgress() to PROGRESS_MIDDLE)
                binding.toolBar.setActionButtonVisibility(true)
                supportFragmentManager.beginTransaction().replace(
                    R.id.fragment_container,
                    OcrGalleryFragment.newInstance(viewModel.getIdType(), isRetake),
                    OcrGalleryFragment::class.java.name
                ).commit()
            }
        }
    }

    /**
     * The four screens switchFragment can place in the container; TAKE is the camera.
     */
    enum class OcrModuleType {
        TAKE,
        REVIEW,
        LANDING,
        GALLERY
    }

    companion object {
        /**
         * These are the fractions paired with the current progress in the toolbar: 0.5 for
         * in-progress stages and 1 for the review.
         */
        private const val PROGRESS_MIDDLE = 0.5f
        private const val PROGRESS_END = 1f
    }
}
