/*
 * Shows the result screen for a completed purchase or payment, filling the base result screen's
 * hooks from an Order that ARouter injects out of the launch intent. Injection runs in onCreate
 * before super.onCreate, so the order fields are already set when base-class setup reads them.
 * bindOrderViews then builds rows, the amount breakdown, the points badge and the buttons. Having
 * two or more sub-amounts switches the title, the paid-today row and the breakdown panel together.
 * Every exit path goes through navigateToMain, which opens the main route on the bills tab and
 * finishes this screen.
 */
package com.briretia.paylater.moudle.payment.result

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.AddOnService
import com.briretia.commonbiz.network.Order
import com.briretia.commonbiz.network.OrderAmountExpanded
import com.briretia.commonbiz.network.OrderExtra
import com.briretia.commonbiz.network.SubAmount
import com.briretia.core.analytics.trackEvent
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.AppEnv
import com.briretia.core.deeplink.LinkType
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.gone
import com.briretia.core.utils.setVisible
import com.briretia.core.utils.show
import com.briretia.paylater.deeplink.runDelayed
import com.briretia.paylater.moudle.payment.result.ui.viewModel.BasePaymentResultViewModel
import com.briretia.paylater.moudle.payment.result.ui.viewModel.PaymentSuccessViewModel
import com.briretia.paylater.utils.CurrencyUtils
import com.briretia.paylater.widget.webview.ui.WebViewActivity
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.Page
import timber.log.Timber
import ui.OrderDetailRows
import ui.PointsDialog

@Route(path = "/path/payment/success")
class NewPaymentSuccessActivity : BasePaymentResultActivity() {

    /**
     * Set by the injector from the "order" extra. If it is null, bindOrderViews finishes the
     * screen.
     */
    @JvmField
    var order: Order? = null

    /**
     * Parsed from the "order_extra" JSON string. It stays null when no SerializationService is
     * registered.
     */
    @JvmField
    var orderExtra: OrderExtra? = null

    private val paymentSuccessViewModel: PaymentSuccessViewModel by viewModels()

    override val viewModel: BasePaymentResultViewModel
        get() = paymentSuccessViewModel

    /**
     * With two or more sub-amounts the title is payment_successful. With none, one, or a null list
     * it is purchase_successful.
     */
    override val titleText: String
        get() = ResourceUtils.getString(
            if (hasMultipleSubAmounts()) R.string.payment_successful
            else R.string.purchase_successful
        )

    /**
     * Falls back to an empty string when no order was injected.
     */
    override val orderId: String
        get() = order?.id.orEmpty()

    override val bizType: String
        get() = "PURCHASE"

    override val transactionType: String
        get() = "PURCHASE"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must precede super.onCreate so the order is available to the base setup.
        ARouter.getInstance().inject(this)
        super.onCreate(savedInstanceState)
        // The observer is tied to this activity's lifecycle, so compliance text only reaches the
        // binding while the screen is alive.
        paymentSuccessViewModel.getComplianceText().observe(this) { binding.tvCompliance.text = it }
        // A VIEW_MY_POINTS result from PointsDialog opens the points web page.
        supportFragmentManager.setFragmentResultListener(PointsDialog.VIEW_MY_POINTS, this) { _, _ -> openViewMyPoints() }
        // Runs in lifecycleScope, so the notification popup request is cancelled if the activity
        // is destroyed first.
        lifecycleScope.launch {
            deepLinkHandler.handleLink(
                LinkType.OPEN_NOTIFICATION_POPUP,
                mapOf<String, String>(
                    "location" to "BNPL_CONFIRM_PAYMENT_SUCCESS",
                    "title" to getString(R.string.string_informed_about_your_order),
                    "subTitle" to getString(R.string.string_notification_payment_success_desc),
                    "confirmButton" to getString(R.string.string_enable_notification),
                    "cancelButton" to getString(R.string.not_now)
                ),
                true
            )
        }
    }

    /**
     * Picks between the paid-today row and the payment-state view. For example, a single
     * sub-amount with needFirstPayment true shows the paid-today row with payTodayAmount. Multiple
     * sub-amounts, or no first payment, show the payment state instead.
     */
    override fun bindOrderViews() {
        if (hasMultipleSubAmounts()) {
            binding.llPaidToday.gone()
            binding.paymentState.show()
        } else {
            if (order?.needFirstPayment == true) {
                binding.paymentState.gone()
                binding.llPaidToday.show()
                binding.payTodayAmountText.text = order?.payTodayAmount.toString()
            } else {
                binding.llPaidToday.gone()
                binding.paymentState.show()
            }
        }
        // The notice is only ever shown here and never hidden.
        if (order?.orderType == "VEHICLE_INSURANCE") {
            binding.insuranceNoticeTv.show()
        }
        // show points
        val points: Int = order?.atomePlusInfo?.pointsEarn ?: 0
        showPointsEarned(points)

        // When the order is null the screen finishes. The steps below still run, but their
        // null-safe checks skip any order-dependent work.
        order?.apply {
            bindOrderDetails(this)
            binding.ivClose.setVisible(merchant.cusInfo?.neutrinoOutlet == true)
        } ?: finish()

        binding.ivClose.setOnClickListener {
            navigateToMain()
        }
        // The event is tracked at once, while the saved-address toast waits one second.
        if (order?.newAddress == true) {
            trackEvent(
                ActionOuterClass.Action.AddressSavedSuccessToastShow,
                extras = mapOf("orderId" to order?.id)
            )
            runDelayed(1000) {
                ToastUtils.show(
                    getString(R.string.has_saved_address),
                    com.briretia.core.utils.ToastType.SUC
                )
            }
        }

        // With a merchant URL, the primary action returns to main carrying that URL as the deep
        // link. Without one, the button text becomes OK.
        order?.merchantActionUrl?.let { action ->
            paymentSuccessViewModel.primaryAction = {
                navigateToMain(action)
            }
        } ?: paymentSuccessViewModel.apply {
            buttonText.value = getString(R.string.ok)
        }
    }

    /**
     * The body is empty, so the back key does not leave this screen; only the close icon and the
     * buttons navigate away.
     */
    override fun onBackPressed() {
    }

    /**
     * Mirrors the merchant-URL split in bindOrderViews. A merchant URL is tracked as
     * BackToMerchantClick and forwarded, otherwise a generic OK click is tracked and main opens
     * without a deep link.
     */
    override fun onPrimaryButtonClick() {
        order?.merchantActionUrl?.let { action ->
            trackEvent(
                ActionOuterClass.Action.BackToMerchantClick,
                extras = mapOf("orderId" to order?.id)
            )
            navigateToMain(action)
        } ?: run {
            trackEvent(
                ActionOuterClass.Action.ButtonClick,
                extras = mapOf("buttonName" to "OKinPayment")
            )
            navigateToMain()
        }
    }

    override fun pageInfo(): PageInfo {
        return PageInfo(Page.PageName.PaymentResult, mapOf("orderId" to order?.id.toString()))
    }

    /**
     * Zero or negative points return early. On click, the redeem amount is stored on the view
     * model's points object before the dialog receives that same object, so the dialog sees the
     * value.
     */
    private fun showPointsEarned(points: Int) {
        if (points <= 0) return
        binding.points.root.show()
        Glide.with(this)
            .load(R.drawable.anim_atomeplus_icon)
            .into(binding.points.icon)

        binding.points.text.text = ResourceUtils.getString(R.string.x_points, points)
        binding.points.root.setOnClickListener {
            trackEvent(
                ActionOuterClass.Action.ButtonClick,
                extras = mapOf("buttonName" to "points")
            )

            paymentSuccessViewModel
                .getViewMyPoints()
                .setDirectOffsetWorth(order?.atomePlusInfo?.pointsRedeemAmountString)

            PointsDialog.show(
                supportFragmentManager,
                paymentSuccessViewModel.getViewMyPoints()
            )
        }
    }

    /**
     * Opens the web view route with its navigation bar hidden, at the base URL plus the
     * "atome-plus" path.
     */
    private fun openViewMyPoints() {
        trackEvent(
            ActionOuterClass.Action.ButtonClick,
            extras = mapOf("buttonName" to "ViewMyPoints")
        )
        Timber.d("navigator /path/webview")
        ARouter.getInstance().build("/path/webview")
            .withObject(
                "arguments",
                WebViewActivity.Companion.WebViewArguments(
                    actionBar = "HIDE_NAVIGATION",
                    url = AppEnv.getBaseUrl() + "atome-plus"
                )
            )
            .navigation()
    }

    /**
     * Clearing the container first keeps rows from doubling if the order is bound again. Rows, the
     * amount breakdown and the insurance row are then added in that order.
     */
    private fun bindOrderDetails(order: Order) {
        val container = binding.ordersStateContainer
        container.removeAllViews()
        addOrderRows(order)
        order.orderAmountExpanded?.let {
            bindAmountDetails(it)
        }
        // SUB_INSURANCE wins over INSURANCE. For services [INSURANCE, SUB_INSURANCE] the sub
        // insurance is chosen, and its row appears only for the ACTIVE, PROCESSING or FAILED
        // status.
        val insuranceService = findInsuranceService(order.addOnServices)
        if (insuranceService?.type == "INSURANCE") {
            OrderDetailRows.showBillSecure(container)
        } else if (insuranceService?.type == "SUB_INSURANCE") {
            when (insuranceService.status) {
                "ACTIVE",
                "PROCESSING",
                "FAILED" -> {
                    OrderDetailRows.showSubInsuranceStatus(container, insuranceService)
                }
                else -> {}
            }
        }
        // Analytics maps known statuses and types to display labels and passes unknown ones
        // through unchanged. The click then returns to main with an entry deep link. NO_WRAP keeps
        // the encoded JSON on one line, and Uri.Builder percent-encodes it as a query value.
        OrderDetailRows.setOnDetailsClick(container) {
            trackEvent(
                ActionOuterClass.Action.OrderDetailsClick,
                extras = mapOf(
                    "orderId" to order.id.toString(),
                    "insuranceStatus" to when (insuranceService?.status) {
                        "PROCESSING" -> "Processing"
                        "ACTIVE" -> "Successful"
                        "FAILED" -> "Failed"
                        else -> insuranceService?.status
                    },
                    "insuranceType" to when (insuranceService?.type) {
                        "INSURANCE" -> "BillSecure"
                        "SUB_INSURANCE" -> "ShoppingSecure"
                        else -> insuranceService?.type
                    }
                )
            )

            // The entry deep link carries the JSON payload Base64-encoded in "q"
            navigateToMain(
                deepLink = Uri.parse("exampleapp://app.shop.example").buildUpon()
                    .appendPath("entry")
                    .appendQueryParameter(
                        "q",
                        String(
                            Base64.encode(
                                JsonUtils.toJson(
                                    mapOf(
                                        "type" to "ORDER_DETAIL",
                                        "query" to mapOf("orderId" to order.id)
                                    )
                                ).toByteArray(Charsets.UTF_8),
                                Base64.NO_WRAP
                            ),
                            Charsets.UTF_8
                        )
                    )
                    .build()
                    .toString()
            )
        }
    }

    /**
     * Adds the merchant, order id and amount rows, plus an FX row when a summary exists.
     */
    private fun addOrderRows(order: Order) {
        val container = binding.ordersStateContainer
        OrderDetailRows.addRow(
            container = container,
            original = getString(R.string.merchant),
            translated = order.merchant.name.orEmpty(),
            bgColor = ResourceUtils.getColor(R.color.text_dark_black)
        )
        OrderDetailRows.addRow(
            container = container,
            original = getString(R.string.order_id_hint),
            translated = order.id,
            bgColor = ResourceUtils.getColor(R.color.text_dark_black)
        )
        // Without a preformatted amount, the text is the currency symbol followed by amountString;
        // for example, a symbol "$" and "10.00" give "$10.00".
        OrderDetailRows.addRow(
            container = container,
            original = getString(R.string.order_amount),
            translated = order.orderAmountFormatted
                ?: "${CurrencyUtils.getCurrencySymbol(order.currency)}${order.amountString}",
            bgColor = ResourceUtils.getColor(R.color.text_dark_black)
        )
        if (order.fxRateSummary != null) {
            OrderDetailRows.addRow(
                container = container,
                original = order.fxRateSummary?.displayText.toString(),
                translated = order.fxRateSummary?.amountFormatted.toString(),
                bgColor = ResourceUtils.getColor(R.color.text_dark_black)
            )
        }
    }

    /**
     * Does nothing unless there are at least two sub-amounts. Only the first GROSS_AMOUNT and the
     * first ROAD_TAX entries are used; any other types are ignored.
     */
    private fun bindAmountDetails(orderAmountExpanded: OrderAmountExpanded) {
        if (!hasMultipleSubAmounts()) return

        val amountDetailsBinding = binding.amountDetails
        val root = amountDetailsBinding.root
        root.show()

        val subAmounts = orderAmountExpanded.subAmounts
        val grossAmount = subAmounts?.firstOrNull { it.type == "GROSS_AMOUNT" }
        val roadTaxAmount = subAmounts?.firstOrNull { it.type == "ROAD_TAX" }

        grossAmount?.let {
            amountDetailsBinding.grossDisplayText.text = it.displayText.orEmpty()
            amountDetailsBinding.grossSubDisplayText.text = it.subDisplayText.orEmpty()
            amountDetailsBinding.grossAmount.text = it.amountFormatted.orEmpty()
            // A HIGHLIGHT_TIMER remark fills the timer text and switches to the processing icon,
            // and the first remark of any other type fills the remark text. For example, remarks
            // [note, timer] put the timer's text in the timer field and the note in the remark
            // field.
            val remark = it.remarks?.firstOrNull { r -> r.type == "HIGHLIGHT_TIMER" }
            val otherRemark = it.remarks?.firstOrNull { r ->
                r.type != "HIGHLIGHT_TIMER"
            }
            if (remark != null) {
                amountDetailsBinding.grossTimerText.text = remark.text.orEmpty()
                amountDetailsBinding.grossIcon.setImageResource(
                    R.drawable.ic_shopping_secure_processing
                )
            }
            if (otherRemark != null) {
                amountDetailsBinding.grossRemarkText.text = otherRemark.text.orEmpty()
            }
        }

        roadTaxAmount?.let {
            amountDetailsBinding.roadTaxDisplayText.text = it.displayText.orEmpty()
            amountDetailsBinding.roadTaxSubDisplayText.text = it.subDisplayText.orEmpty()
            amountDetailsBinding.roadTaxAmount.text = it.amountFormatted.orEmpty()
            // Road tax shows its first remark, whatever its type.
            val remark = it.remarks?.firstOrNull()
            if (remark != null) {
                amountDetailsBinding.roadTaxRemarkText.text = remark.text.orEmpty()
            }
        }

        amountDetailsBinding.insuranceAmountText.text =
            buildInsuranceAmountText(grossAmount, roadTaxAmount)
    }

    /**
     * A missing list counts as size 0, so only two or more entries return true.
     */
    fun hasMultipleSubAmounts(): Boolean {
        return (order?.orderAmountExpanded?.subAmounts?.size ?: 0) >= 2
    }

    /**
     * Returns the formatted car insurance sentence only when both amounts are non-empty, and an
     * empty string otherwise.
     */
    private fun buildInsuranceAmountText(
        grossAmount: SubAmount?,
        roadTaxAmount: SubAmount?
    ): String {
        val grossFormatted = grossAmount?.amountFormatted.orEmpty()
        val roadTaxFormatted = roadTaxAmount?.amountFormatted.orEmpty()

        return if (grossFormatted.isNotEmpty() && roadTaxFormatted.isNotEmpty()) {
            ResourceUtils.getString(
                R.string.payment_success_page_car_insurance_amount,
                grossFormatted,
                roadTaxFormatted
            )
        } else {
            ""
        }
    }

    private fun findInsuranceService(services: List<AddOnService>?): AddOnService? {
        return services?.firstOrNull { it.type == "SUB_INSURANCE" }
            ?: services?.firstOrNull { it.type == "INSURANCE" }
    }

    /**
     * Clears the stack above main and selects the bills tab and BNPL sub-tab. It passes the
     * optional deep link and the in-app review flag, which is true for every call in this
     * activity. The activity finishes right after the navigation call.
     */
    private fun navigateToMain(deepLink: String? = null, showInAppReview: Boolean = true) {
        Timber.d("navigator /path/main")
        ARouter.getInstance().build("/path/main")
            .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .withString("tab", "bills")
            .withString("subTab", "BNPL")
            .withString("deepLink", deepLink)
            .withBoolean("SHOW_IN_APP_REVIEW", showInAppReview)
            .navigation(this)
        finish()
    }
}
