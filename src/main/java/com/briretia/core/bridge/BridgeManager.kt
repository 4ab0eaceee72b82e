package com.briretia.core.bridge

import android.text.Editable
import android.text.InputFilter
import android.widget.EditText
import java.text.NumberFormat
import java.util.Locale
import com.briretia.core.R
import beldenix.Page
import com.briretia.core.bridge.bean.NodeType
import com.briretia.core.bridge.bean.RouterType
import com.briretia.core.utils.ResourceUtils

/**
 * The country the app is built for, as the shared screens need it: its phone country code and
 * mobile-number rule, which sign-in options it offers, and its customers' identity data.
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

    class CountrySettings {
        fun getPhoneCountryCode(): String = "+62"

        /** The region the app serves, as the backend's and CDN's paths name it. */
        fun regionCode(): String = "ID"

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
            input.isNotEmpty() && (!hasMobilePrefix(input) || input.length > MAX_LENGTH)

        fun getErrorMessage(input: String): String = ResourceUtils.getString(
            if (hasMobilePrefix(input)) R.string.invalid_length_mobile_number else R.string.personal_info_mobile_error
        )

        private fun hasMobilePrefix(input: String) = MOBILE_RULE.matches(input)
    }

    class InputBridge {
        /** At most as many characters as a valid number has. */
        fun phoneInputFilters(): Array<InputFilter> = arrayOf(InputFilter.LengthFilter(MAX_LENGTH))

        /** An amount is whole rupiah: at most 10 characters, the "." grouping included. */
        fun amountInputFilters(): Array<InputFilter> = arrayOf(InputFilter.LengthFilter(10))

        fun amountHint(): String = "0"

        fun isInterestTipEnabled(): Boolean = false

        /**
         * Rewrites the typed amount with Indonesian grouping ("1234567" becomes "1.234.567"), the
         * caret at the end; the text it wrote itself and blank text are left alone.
         */
        fun formatAmountInput(editText: EditText, s: Editable?) {
            val str = s.toString()
            if (lastFormattedAmount == str || str.isBlank()) return
            val digits = str.replace(".", "").toLongOrNull() ?: return
            val formatted = NumberFormat.getInstance(Locale("in", "ID")).format(digits)
            lastFormattedAmount = formatted
            editText.setText(formatted)
            editText.setSelection(formatted.length)
        }

        /** Undoes [formatAmountInput]: "1.234.567" gives 1234567.0; null or unparsable text gives 0.0. */
        fun parseAmount(amountString: String?): Double = amountString?.replace(".", "")?.toDoubleOrNull() ?: 0.0

        private var lastFormattedAmount = ""
    }

    class AppBridge {
        /** The ages a customer may have: the lower bound, then the upper one. */
        fun ageRange(): Pair<Int, Int> = 18 to 65

        /** An ID number (the NIK) has at most 16 characters. */
        fun idNumberFilter(): InputFilter = InputFilter.LengthFilter(16)

        /** The customer-service number blocked users are told to call. */
        fun getHotline(): String = ResourceUtils.getString(R.string.customer_service_hotline)

        /** Scanning opens the new scanner page (/path/newScan, which asks for the camera itself). */
        fun supportNewScannerPage(): Boolean = true

        /**
         * The BNPL credit application's flow nodes (node code → the page that opens it), in flow
         * order: the KYC nodes of `PayLaterConfig.getBnplBeldeNix()`, which stands in for this once
         * PayLaterConfig is in the build.
         */
        fun getBnplBeldeNix(): Map<String, Page> = LinkedHashMap<String, Page>().apply {
            Page("RETURN_KYC_LANDING_PAGE", NodeType.StepNode, "/path/ReturnKycLandingPageActivity", shouldCountInProgress = false).addToMap(this)
            Page("PERSONAL_INFO", NodeType.StepNode, "/path/kyc_offline_web_view", routerType = RouterType.WebView).addToMap(this)
            Page("OCR", NodeType.StepNode, "/path/OcrModuleActivity").addToMap(this)
            Page("LIVENESS_CHECKING", NodeType.StepNode, "/liveness/FaceRecognitionActivity").addToMap(this)
        }
    }

    companion object {
        private val manager by lazy { BridgeManager() }

        @JvmStatic
        fun getInstance(): BridgeManager = manager
    }
}

private val MOBILE_RULE = Regex("^0?8[0-9]*")
private const val MIN_LENGTH = 9
private const val MAX_LENGTH = 13
