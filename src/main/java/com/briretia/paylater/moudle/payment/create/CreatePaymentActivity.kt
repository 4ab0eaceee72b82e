/*
 * Runs a screen where the user enters a payment amount for one merchant and creates a payment from
 * it. initData loads the merchant by the "merchantId" intent extra and routes each loading,
 * success or failure Resource to onMerchantResource, which focuses the amount field or shows a
 * closing popup or a retryable error view. Tapping next collects the view model's createPayment
 * flow on the IO dispatcher. On success it records deep link info and then runs the payment intent
 * check, and the loading indicator is hidden only after that check returns. Both back paths clear
 * paymentIntentHelper's state before leaving.
 */
package com.briretia.paylater.moudle.payment.create

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.CreatePaymentResp
import com.briretia.commonbiz.network.MerchantInfo
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.analytics.trackEvent
import com.briretia.core.analytics.PageInfo
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.deeplink.DeepLinkInfo
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.Resource
import com.briretia.core.network.vo.Status
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.visibleOrGone
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.moudle.payment.PaymentSource
import com.briretia.paylater.moudle.payment.confirm.InterestTipDialog
import com.briretia.paylater.utils.AmountInputUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import databinding.ActivityCreatePaymentBinding
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import app.card.data.PaymentIntentHelper
import proto.ActionOuterClass
import proto.EventOuterClass
import proto.Page

@Route(path = "/path/bnpl/payment_create_page")
class CreatePaymentActivity : Hilt_CreatePaymentActivity() {

    /**
     * Shared with the layout through binding.viewModel in bindViews, so the amount and loading
     * state the layout binds to are the same ones createPayment and the interest tip use.
     */
    private val viewModel: CreatePaymentViewModel by viewModels()

    @Inject
    lateinit var paymentIntentHelper: PaymentIntentHelper

    /**
     * Read from the intent on first access only; preJudge is the only reader, and it uses this to
     * pick the PaymentSource.
     */
    private val deepLinkInfo: DeepLinkInfo? by lazy {
        readDeepLinkInfo()
    }

    /**
     * Holds the response of the latest successful creation; it stays null after a failure.
     */
    private var paymentResp: CreatePaymentResp? = null

    /**
     * From API 33 on, the typed overload is used; older versions use the untyped call with a safe
     * cast, so an extra of another type yields null instead of throwing.
     */
    private fun readDeepLinkInfo(): DeepLinkInfo? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("DeepLinkInfo", DeepLinkInfo::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("DeepLinkInfo") as? DeepLinkInfo
        }
    }

    /**
     * Lets the layout draw under a transparent status bar, so the merchant background image can
     * show behind it.
     */
    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        // make status bar transparent
        window.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    /**
     * A missing merchantId extra is reported as an empty string rather than left out.
     */
    override fun pageInfo(): PageInfo? {
        return PageInfo(
            pageName = Page.PageName.PaymentIndex,
            params = mapOf(
                "merchantId" to (intent.getStringExtra("merchantId") ?: "")
            )
        )
    }

    override fun getLayoutId(): Int = R.layout.activity_create_payment

    /**
     * Starts the fetch and then attaches the observer that turns each Resource status into UI
     * changes.
     */
    override fun initData() {
        fetchMerchant()
        viewModel.merchantInfo.observe(this) { onMerchantResource(it) }
    }

    override fun initViewBinding(binding: ActivityCreatePaymentBinding) {
        bindViews(binding)
    }

    /**
     * Retries with the same merchantId extra; it is wired to a tap on the error view.
     */
    private fun onReload() {
        fetchMerchant()
    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard whenever the screen leaves the foreground.
        runOnUiThread { hideKeyboard() }
    }

    override fun onBackPressed() {
        // Clears helper state as cancelAndFinish does, so system back and title-bar back leave the
        // same state.
        paymentIntentHelper.clear()
        super.onBackPressed()
    }

    fun bindViews(binding: ActivityCreatePaymentBinding) {
        binding.viewModel = viewModel
        binding.titleBar.setBackClickListener { cancelAndFinish() }
        AmountInputUtils.setup(binding.amount)
        // Assigning filters replaces the field's whole filter array with the ones from the app
        // config.
        binding.amount.filters = BridgeManager.getInstance().getAppConfig().getAmountInputFilters()
        binding.amount.hint = BridgeManager.getInstance().inputBridge().amountHint()
        // allow decimal input when the hint shows a decimal amount
        binding.amount.inputType = if (binding.amount.hint.contains(".")) {
            InputType.TYPE_CLASS_NUMBER.or(InputType.TYPE_NUMBER_FLAG_DECIMAL)
        } else InputType.TYPE_CLASS_NUMBER
        binding.ivClear.setOnClickListener { clearAmount(binding, it) }
        binding.btnNext.setOnClickListener { onNextClick(it) }
        binding.amount.setOnFocusChangeListener { view, hasFocus ->
            onAmountFocusChanged(
                view,
                hasFocus
            )
        }
        binding.amount.addTextChangedListener(AmountTextWatcher(binding))
        binding.ivInterestTip.setOnClickListener { showInterestTip(it) }
        // Drives the interest tip icon from the view model's interest loading state.
        viewModel.interestLoading.observe(
            this,
            Observer {
                updateInterestTip(it)
            }
        )
        binding.errorView.setOnClickListener { onReload() }
    }

    private fun onNextClick(view: View) {
        // Tracks the click with the amount as it stands before the request starts.
        trackEvent(
            action = ActionOuterClass.Action.NextClick,
            extras = mapOf(
                "merchantId" to (intent.getStringExtra("merchantId") ?: ""),
                "paymentAmount" to viewModel.amount.value
            )
        )
        // The flow is collected off the main thread, which is why the keyboard call in onLoading
        // is posted with runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            viewModel.createPayment()
                .asResource()
                .onSuccess { resp ->
                    trackEvent(
                        action = ActionOuterClass.Action.NextClickResult,
                        callback = ActionCallback(
                            status = EventOuterClass.StatusMessage.Status.Success
                        ),
                        extras = mapOf(
                            "merchantId" to (intent.getStringExtra("merchantId") ?: ""),
                            "paymentAmount" to viewModel.amount.value
                        )
                    )
                    paymentResp = resp
                    // A response with an id such as "p1" records deep link info first and then
                    // runs the intent check.
                    val paymentId = resp?.paymentId
                    // A null or empty paymentId only hides the loading and shows the generic failure
                    // toast. No deep link info is recorded and no payment intent check runs.
                    if (paymentId.isNullOrEmpty()) {
                        LoadingUtils.hideLoading(this@CreatePaymentActivity)
                        ToastUtils.show(ResourceUtils.getString(R.string.unknow_reason), ToastType.FAIL)
                    } else {
                        handleDeepLinkPayment(paymentId)
                        preJudge(paymentId)
                    }
                }
                .onError { _, code, message ->
                    LoadingUtils.hideLoading(this@CreatePaymentActivity)
                    // The failure event carries the server code and message, and the toast shows
                    // only when a message exists.
                    trackEvent(
                        action = ActionOuterClass.Action.NextClickResult,
                        callback = ActionCallback(
                            status = EventOuterClass.StatusMessage.Status.Failure,
                            message = message,
                            code = code
                        ),
                        extras = mapOf(
                            "merchantId" to (intent.getStringExtra("merchantId") ?: ""),
                            "paymentAmount" to viewModel.amount.value
                        )
                    )
                    if (message != null) {
                        ToastUtils.show(message, ToastType.FAIL)
                    }
                }
                .onLoading {
                    // Hides the keyboard before the loading indicator appears, so it does not
                    // cover the overlay.
                    runOnUiThread { KeyboardUtils.hideSoftInput(this@CreatePaymentActivity) }
                    LoadingUtils.showLoading(this@CreatePaymentActivity)
                }
                .collect()
        }
    }

    /**
     * Builds a record with fixed type and state strings around the new id; when the intent holds a
     * DeepLinkInfo, its extras are carried over, and otherwise the three-argument form is used.
     */
    private fun handleDeepLinkPayment(paymentID: String) {
        val isDeepLink = intent.getSerializableExtra("DeepLinkInfo")
        var deepLinkInfo = DeepLinkInfo("PAY_TO_PAYMENT", paymentID, "ENABLED")
        if (isDeepLink is DeepLinkInfo) {
            deepLinkInfo = DeepLinkInfo(
                "PAY_TO_PAYMENT",
                paymentID,
                "ENABLED",
                isDeepLink.extras
            )
        }
        paymentIntentHelper.updateDeepLinkInfo(deepLinkInfo)
    }

    private fun preJudge(paymentId: String) {
        // The "PaymentSource" extra is matched by enum constant name; a missing key or an unknown
        // name such as "X", where valueOf throws, gives null.
        val ps = deepLinkInfo?.extras?.get("PaymentSource")?.toString()?.let {
            runCatching { PaymentSource.valueOf(it) }.getOrNull()
        }
        lifecycleScope.launch(Dispatchers.Main) {
            paymentIntentHelper.checkPaymentIntent(
                paymentId,
                ps,
                type = "DOWNPAYMENT"
            )
            // Runs only after checkPaymentIntent returns, because that call suspends inside this
            // main-thread coroutine.
            LoadingUtils.hideLoading(this@CreatePaymentActivity)
        }
    }

    private fun onAmountFocusChanged(view: View, isFocus: Boolean) {
        // Gaining focus logs InputFocus and losing it logs InputBlur, both tagged with the
        // paymentAmount field.
        trackEvent(
            action = if (isFocus) ActionOuterClass.Action.InputFocus else ActionOuterClass.Action.InputBlur,
            extras = mapOf(
                "field" to "paymentAmount"
            )
        )
    }

    private fun showInterestTip(view: View) {
        // Closes the keyboard before the dialog opens so it does not cover the tip.
        KeyboardUtils.hideSoftInput(binding.amount)
        InterestTipDialog.show(supportFragmentManager)
    }

    /**
     * Acts only when the bridge enables the tip. It uses INVISIBLE, which keeps the icon's space,
     * while loading is true, and shows the icon for false or null.
     */
    private fun updateInterestTip(isLoading: Boolean?) {
        if (BridgeManager.getInstance().inputBridge()
            .isInterestTipEnabled()
        ) {
            binding.ivInterestTip.visibility = if (isLoading != true) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun fetchMerchant() {
        // A missing extra is sent as an empty string rather than skipping the load.
        viewModel.loadMerchantInfo(intent.getStringExtra("merchantId") ?: "")
    }

    private fun onMerchantResource(it: Resource<*>) {
        when (it.status) {
            Status.RUNNING -> LoadingUtils.showLoading(this)
            // Tells the view model the merchant arrived, removes any earlier error view, and moves
            // focus to the amount field before raising the keyboard.
            Status.SUCCESS -> {
                viewModel.onMerchantLoaded()
                LoadingUtils.hideLoading(this)
                binding.errorView.visibility = View.GONE
                binding.amount.requestFocus()
                // The cover is loaded only for a non-empty coverUrl and is then dimmed to half
                // opacity, so the default background stays when there is no URL.
                if ((it.data as MerchantInfo?)?.coverUrl?.isNotEmpty() == true) {
                    Glide.with(binding.ivBackground).load((it.data as MerchantInfo?)?.coverUrl)
                        .transform(CenterCrop())
                        .into(binding.ivBackground)
                    binding.ivBackground.alpha = 0.5f
                }
                runOnUiThread { showKeyboard() }
            }
            Status.FAILED -> {
                // An HTTP exception ends in a popup whose confirm button closes the screen. Any
                // other failure shows the message as a toast when present and reveals the error
                // view for a retry.
                if (it.throwable is AtomeHttpException) {
                    LoadingUtils.hideLoading(this)
                    CommonPopup.Builder(this)
                        .setContent(it.message ?: "")
                        .setConfirmText(getString(R.string.confirm))
                        .setOnConfirmListener { finish() }.show()
                } else {
                    it.message?.let { msg ->
                        ToastUtils.show(msg, ToastType.FAIL)
                    }
                    LoadingUtils.hideLoading(this)
                    binding.errorView.visibility = View.VISIBLE
                }
            }
            else -> {
            }
        }
    }

    private fun showKeyboard() {
        KeyboardUtils.showSoftInput(binding.amount)
    }

    private fun clearAmount(binding: ActivityCreatePaymentBinding, view: View) {
        // Setting empty text fires AmountTextWatcher, which then hides the clear icon because the
        // length is 0.
        binding.amount.setText("")
    }

    private fun hideKeyboard() {
        KeyboardUtils.hideSoftInput(binding.amount)
    }

    /**
     * Title-bar back path, which clears helper state before closing, just as onBackPressed does.
     */
    private fun cancelAndFinish() {
        paymentIntentHelper.clear()
        finish()
    }

    /**
     * Nested without inner, so it reaches views only through the binding it is given.
     */
    class AmountTextWatcher(private val binding: ActivityCreatePaymentBinding) :
        TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

        override fun afterTextChanged(s: Editable?) {
            // Formatting runs before the visibility check, which reads the length of s.
            BridgeManager.getInstance().getAppConfig().formatAmountInput(
                binding.amount,
                s
            )
            // For example, "12" shows the clear icon and logs length "2". A null s hides the icon
            // and logs the string "null".
            binding.ivClear.visibleOrGone((s?.length ?: 0) > 0)
            trackEvent(
                action = ActionOuterClass.Action.InputChange,
                extras = mapOf(
                    "field" to "paymentAmount",
                    "length" to s?.length.toString()
                )
            )
        }
    }
}
