package com.briretia.core.bridge

import android.content.Context
import android.text.InputFilter
import appcontext.AppContainer
import com.briretia.paylater.moudle.kyc.personalinfo.DefaultFormItemFactory
import com.briretia.PayLaterConfig
import com.briretia.core.R
import com.briretia.core.utils.AppEnv
import com.briretia.core.utils.ResourceUtils
import com.briretia.commonbiz.application.BaseApplication
import com.briretia.core.data.ShareChannelItemInfo
import com.briretia.paylater.widget.webview.share.ShareChannelHelper
import com.blankj.utilcode.util.Utils

/**
 * The country the app is built for, as the shared screens need it: its mobile-number rule, which
 * sign-in options it offers, and the app's configuration
 * ([getAppConfig]: flow node maps, input rules, form options, web packages).
 */
class BridgeManager private constructor() {
    private val countrySettings = CountrySettings()
    private val phoneNumberValidator = PhoneNumberValidator()
    private val inputBridge = InputBridge()
    private val appBridge = AppBridge()

    fun getCountrySettings(): CountrySettings = countrySettings

    fun getPhoneNumberValidator(): PhoneNumberValidator = phoneNumberValidator

    fun inputBridge(): InputBridge = inputBridge

    fun appBridge(): AppBridge = appBridge

    /** The app's configuration (its one implementation, [PayLaterConfig]). */
    fun getAppConfig(): AppConfigBridge = PayLaterConfig

    /**
     * The share sheet's channels as numeric types (see [ShareChannelItemInfo]): the global config's
     * text/link rows in line order, less the codes that sheet has no type for (SHARE_IMAGE).
     */
    fun getShareChannels(): ArrayList<ShareChannelItemInfo> {
        val groups = (Utils.getApp() as BaseApplication).globalConfigUtil.getGlobalConfig()?.shareChannelList.orEmpty()
        return ShareChannelHelper.textLinkRows(groups).flatten()
            .mapNotNullTo(ArrayList()) { dto ->
                SHARE_CHANNEL_TYPES[dto.code]?.let { ShareChannelItemInfo(it, dto.name.orEmpty(), dto.icon) }
            }
    }

    class CountrySettings {
        fun isCheckBoxDefaultChecked(): Boolean = false

        fun isChangePhoneNumberSupported(): Boolean = true

        /** The currency amounts are typed in. */
        fun currency(): String = "IDR"
    }

    /**
     * A mobile number as typed: an optional trunk "0", then "8" and more digits, 9 to 13
     * characters in all ("08123456789" and "8123456789").
     */
    class PhoneNumberValidator {
        fun isValid(input: String): Boolean = hasMobilePrefix(input) && input.length in MIN_LENGTH..MAX_LENGTH

        /** An error shows once the number cannot become valid by typing on, not while it is short. */
        fun shouldShowError(input: String): Boolean =
            input.isNotEmpty() && input != "0" && (!hasMobilePrefix(input) || input.length > MAX_LENGTH)

        fun getErrorMessage(input: String): String = ResourceUtils.getString(
            if (hasMobilePrefix(input)) R.string.invalid_length_mobile_number else R.string.personal_info_mobile_error
        )

        private fun hasMobilePrefix(input: String) = MOBILE_RULE.matches(input)
    }

    class InputBridge {
        /** At most as many characters as a valid number has. */
        fun phoneInputFilters(): Array<InputFilter> = arrayOf(InputFilter.LengthFilter(MAX_LENGTH))

        fun amountHint(): String = "0"

        fun isInterestTipEnabled(): Boolean = false
    }

    class AppBridge {
        /** The customer-service number blocked users are told to call. */
        fun getHotline(): String = ResourceUtils.getString(R.string.customer_service_hotline)

        /** Scanning opens the new scanner page (/path/newScan, which asks for the camera itself). */
        fun supportNewScannerPage(): Boolean = true

        /** The address of the app's web page [page] (a path on the web host, or a full URL as it is). */
        fun resolveUrl(page: String?): String? = when {
            page.isNullOrBlank() -> null
            page.startsWith("http") -> page
            else -> "https://${AppContainer.getInstance().configService().webHost()}/${page.trimStart('/')}"
        }

        /** The environment the OCR scanner SDK runs against: its production or its test service. */
        fun ocrEnv(): String = if (AppEnv.isProduction()) "PROD" else "TEST"

        /** The KYC pages' tip line: shown or not, and its icon. */
        fun kycTipConfig(): Pair<Boolean, Int> = true to R.drawable.ic_kyc_tip_icon

        /** The personal-info forms' item factory of this country: the app's default items and rules. */
        fun createFormItemFactory(context: Context, userInfo: Map<String, Any?>?): Any = DefaultFormItemFactory(context, userInfo)
    }

    companion object {
        private val manager by lazy { BridgeManager() }

        @JvmStatic
        fun getInstance(): BridgeManager = manager
    }
}

private val SHARE_CHANNEL_TYPES = mapOf(
    "MORE" to 0, "FACEBOOK" to 1, "MESSENGER" to 2, "WHATSAPP" to 3, "SMS" to 4, "COPY_LINK" to 5, "VIBER" to 6,
)
private val MOBILE_RULE = Regex("^0?8[0-9]*")
private const val MIN_LENGTH = 9
private const val MAX_LENGTH = 13
