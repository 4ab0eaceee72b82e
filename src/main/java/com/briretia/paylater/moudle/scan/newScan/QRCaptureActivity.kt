/*
 * Provides a QR scanning screen that takes codes from the live camera or from a picked photo and
 * hands each decoded string to QrViewModel as a ScanResult action. The view model answers with
 * QrEvent values, which handleEvent turns into error dialogs, payment screens, deeplinks or
 * closing the screen. Scanning is stopped before each result is dispatched and resumed through
 * continueScan whenever a path does not leave the screen. sourcePage, resolved once in bindView,
 * picks the action-group layout, the guide's business list and the FAQ target.
 */
package com.briretia.paylater.moudle.scan.newScan

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.mvi.base.flowOn
import com.briretia.commonbiz.permission.list.Camera
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.bridge.bean.QrScanBiz
import com.briretia.core.bridge.bean.QrScanGuideData
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.scan.newScan.error.handleQrError
import com.briretia.paylater.moudle.scan.newScan.tools.handleDeeplink
import com.briretia.paylater.moudle.scan.newScan.tools.openPaymentConfirmation
import com.briretia.paylater.moudle.scan.newScan.tools.requestCameraPermission
import com.briretia.paylater.moudle.scan.newScan.tools.showGuidePopup
import com.briretia.paylater.moudle.scan.newScan.tools.tryOpenFaq
import com.briretia.paylater.moudle.scan.newScan.tools.photo.SelectPhotoQr
import com.briretia.paylater.moudle.scan.newScan.widget.State
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import appcontext.AppContainer
import databinding.ActivityDefaultQrCaptureBinding
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.card.data.PaymentIntentHelper
import proto.ActionOuterClass
import proto.Page
import scanner.ScanController
import timber.log.Timber

@Route(path = "/path/newScan")
class QRCaptureActivity : Hilt_QRCaptureActivity(),
    BarcodeCallback {

    /**
     * Only ever "CARD_HOME" or "OTHER", set by resolveSourcePage in bindView; until then it keeps
     * "OTHER".
     */
    var sourcePage: String = "OTHER"
        private set

    @Inject
    lateinit var globalConfigUtil: GlobalConfigUtil

    @Inject
    lateinit var deepLinkHandler: DeepLinkHandler
    /**
     * Lazy, so globalConfigUtil is not read before injection has set it, and the flag is fetched
     * once per activity instance.
     */
    private val albumEntranceEnabled: Boolean by lazy {
        globalConfigUtil.isBranch(
            "Scan_Album_Entrance",
            "Branch A",
            false
        )
    }
    private fun isAlbumEntranceEnabled(): Boolean = albumEntranceEnabled

    private val processEnabled: Boolean by lazy {
        globalConfigUtil.isBranch(
            "MY_Scan_Process",
            "Branch A",
            false
        )
    }
    fun isProcessEnabled(): Boolean = processEnabled

    /**
     * Null until bindView builds it, so every use goes through a safe call and does nothing before
     * then.
     */
    private var scanController: ScanController? = null

    /**
     * An empty or null pick counts as a cancelled selection, so the paused camera scan is resumed
     * instead of dispatching a result.
     */
    private val selectPhoto = SelectPhotoQr { data ->
        if (!data.isNullOrEmpty()) {
            processScanResult(data, fromAlbum = true)
        } else {
            scanController?.continueScan()
        }
    }

    /**
     * With one supported biz, only Card gives "CARD_HOME", whatever src says. With several, src
     * must also be "CARD_HOME": [Card, X] with "CARD_HOME" gives "CARD_HOME", with "OTHER" gives
     * "OTHER". An empty list always gives "OTHER".
     */
    private fun resolveSourcePage(src: String): String {
        val biz = getSupportedBizs()
        return if (biz.size == 1) {
            if (biz[0] == QrScanBiz.Card) "CARD_HOME" else "OTHER"
        } else {
            if (QrScanBiz.Card in biz && src == "CARD_HOME") "CARD_HOME" else "OTHER"
        }
    }

    private fun resolveState(status: PaymentCodeStatus): State {
        //A Card source always uses the simple photo-only layout, regardless of payment code status.
        if (sourcePage == "CARD_HOME") {
            return State.SelectPhoto
        }
        return when (status) {
            PaymentCodeStatus.InActive -> State.SelectPhotoWithPaymentCodeInactive
            PaymentCodeStatus.Active -> State.SelectPhotoWithPaymentCodeActive
            else -> State.SelectPhoto
        }
    }

    @Inject
    lateinit var paymentIntentHelper: PaymentIntentHelper

    /**
     * Every branch either leaves the scan flow or restarts scanning, because processScanResult
     * stopped it before the view model produced this event.
     */
    override fun handleEvent(event: QrEvent) {
        when (event) {
            is QrEvent.Failure -> {
                // handleQrError is called from a coroutine, so it runs inside lifecycleScope and
                // is cancelled with the activity.
                lifecycleScope.launch {
                    handleQrError(
                        biz = event.biz,
                        errorMessage = event.errorMsg,
                        ex = event.throwable,
                        errorCode = event.errorCode,
                        errorData = event.extra,
                        refreshAction = { scanController?.continueScan() },
                    )
                }
            }

            is QrEvent.CardSuccess -> openPaymentConfirmation(event.scanFrom)

            is QrEvent.Redirect -> handleDeeplink(event.url) {
                // true means the deeplink was handled, so the scanner is closed; otherwise the
                // camera scan picks up again.
                if (it) {
                    finish()
                } else {
                    scanController?.continueScan()
                }
            }

            is QrEvent.ShowPaymentCode -> event.openPayment()

            is QrEvent.StartKyc -> finish()
        }
    }

    private fun QrEvent.ShowPaymentCode.openPayment() {
        Timber.d("navigator /path/payment/code")
        ARouter.getInstance().build("/path/payment/code")
            .navigation()
    }

    override fun getLayoutId() = R.layout.activity_default_qr_capture

    override val viewModel: QrViewModel by viewModels()

    /**
     * Only camera permission is requested here; the preview is started from onResume once
     * permission is granted.
     */
    override fun initData() {
        requestCameraPermission()
    }

    override fun observerUiState() {
        // Only changes to paymentCodeStatus redraw the action group, re-reading the album flag on
        // each change.
        viewModel.flowOn(this, QrViewState::paymentCodeStatus) { status ->
            binding.actionGroup.setPhotoEnabled(isAlbumEntranceEnabled()).setState(resolveState(status))
        }
    }

    override fun initViewBinding(binding: ActivityDefaultQrCaptureBinding) {
        setStatusBarDark(true)
        // Must come before the FAQ and guide callbacks below, which read sourcePage when they run.
        sourcePage = resolveSourcePage(intent.getStringExtra("source") ?: "OTHER")
        scanController = ScanController(
            binding.barcodeView,
            binding.viewfinderView,
            this,
        )
        binding.apply {
            scanController?.run {
                setQrGetHelp(clQrGetHelp) {
                    tryOpenFaq(sourcePage)
                }
            }
            toolbarContainer.setActionButtonClickListener {
                scanController?.stopScan()
                showScanGuide()
                AnalyticsTracker.trackAction(ActionOuterClass.Action.FAQClick)
            }
            header.setHeader(
                AppContainer.getInstance().bridge().getScanHeader(this@QRCaptureActivity, isProcessEnabled()),
            )
            // Scanning is paused rather than stopped, so onResume can restart the camera on
            // return.
            actionGroup.setOnPaymentCodeClick {
                dispatch(QrAction.UserInfo)
                scanController?.pauseScan()
            }.setOnSelectPhotoClick {
                AnalyticsTracker.trackAction(ActionOuterClass.Action.SelectPhotoClick)
                scanController?.pauseScan()
                selectPhoto.pick(this@QRCaptureActivity)
            }
        }
    }

    /**
     * Unlike handleEvent, a handled deeplink here does not finish the activity; only an unhandled
     * one resumes scanning.
     */
    fun showQrGuide(data: QrScanGuideData, showBiz: Array<QrScanBiz>) {
        showGuidePopup(
            showCache = isAlbumEntranceEnabled(),
            isEmbedded = isProcessEnabled(),
            data = data,
            showBiz = showBiz,
            enterSource = sourcePage
        ) { result ->
            if (!result.isNullOrEmpty()) {
                //The Learn more link opens the FAQ when possible; any other result is handled as a deeplink.
                if (result == "schemes://learnMore" && tryOpenFaq(sourcePage)) return@showGuidePopup
                // Any non-empty result other than a Learn more link that opened the FAQ is treated
                // as a deeplink.
                handleDeeplink(result) {
                    if (!it) {
                        scanController?.continueScan()
                    }
                }
            } else {
                scanController?.continueScan()
            }
        }
    }

    /**
     * The Card home entry shows only the Card guide; other entries show every biz from the scan
     * card config.
     */
    private fun showScanGuide() {
        val data = QrScanGuideData()
        val supportedBizs: Array<QrScanBiz> =
            if (sourcePage == "CARD_HOME") arrayOf(QrScanBiz.Card) else getSupportedBizs()
        showQrGuide(data, supportedBizs)
    }

    /**
     * The stop comes first so the camera cannot report a second result while the view model
     * processes this one.
     */
    private fun processScanResult(data: String, fromAlbum: Boolean) {
        scanController?.stopScan(true)
        dispatch(
            QrAction.ScanResult(
                source = sourcePage,
                result = data,
                useCard = isProcessEnabled(),
                isFromAlbum = fromAlbum
            )
        )
    }

    override fun barcodeResult(result: BarcodeResult) {
        processScanResult(result.text, fromAlbum = false)
    }

    override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {}

    override fun pageInfo() = PageInfo(Page.PageName.ScanQRCode, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The photo picker is registered here so it is ready before the album button can call
        // pick.
        selectPhoto.register(this)
    }

    /**
     * Copies a value from the insets into the toolbar container's top margin; reassigning
     * layoutParams is what makes the new margin take effect.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val safeArea = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val container: View = binding.toolbarContainer
        val layoutParams = container.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = safeArea.top
        container.layoutParams = layoutParams
        return super.onApplyWindowInsets(view, windowInsets)
    }

    override fun onDestroy() {
        super.onDestroy()
        scanController?.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Elvis binds tighter than ||, so the base handler runs only when the controller is absent
        // or does not consume the key.
        return scanController?.handleKeyDown(keyCode, event) ?: false || super.onKeyDown(
            keyCode,
            event
        )
    }

    override fun onPause() {
        super.onPause()
        scanController?.pauseScan()
    }

    override fun onResume() {
        super.onResume()
        // The preview restarts only with camera permission and while the photo picker is not
        // blocking it; otherwise resumeScan gets false.
        scanController?.resumeScan(Camera().isAuthorized(this) && !selectPhoto.isBlocked)
        dispatch(QrAction.PaymentCode)
    }


    /**
     * On first use the flag is stored before the guide opens, so the guide is shown once even if
     * the screen is left while it is open.
     */
    fun checkScanGuide() {
        if (CommonCache.instance.isScanGuideShown()) {
            scanController?.resumeScan(true)
            scanController?.continueScan()
            return
        } else {
            scanController?.resumeScan(false)
            scanController?.stopScan()
            CommonCache.instance.setScanGuideShown(true)
            showScanGuide()
        }
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        return false
    }

    /**
     * The order and contents follow the scan card config's items, one biz per item, so duplicates
     * in the config carry over.
     */
    fun getSupportedBizs(): Array<QrScanBiz> {
        val entry = AppContainer.getInstance().getQrScanConfig().getQrScanCardConfig(
            this@QRCaptureActivity,
            isProcessEnabled()
        )
        return entry.items.map { it.biz }.toTypedArray()
    }
}
