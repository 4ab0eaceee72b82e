/*
 * Supplies this app's fixed answers to AppConfigBridge: environment-dependent URLs, the KYC step
 * maps, personal-info option lists, OCR capture limits, offline web-package routing and the
 * amount-field formatting rules. Most methods return constants or build a fresh list or map on
 * each call, with labels resolved through ResourceUtils at that moment. The URL helpers read
 * AppEnv and AppConfig.isDebug. The two offline host names from nativeWebOfflinePackage and
 * contractWebOfflinePackage tie together the KYC page URLs, the WebViewAssetLoader builders and
 * resolveHostPath. The only mutable state is lastFormattedAmount, which formatAmountInput and the
 * text change it causes share.
 */
package com.briretia

import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.util.Size
import android.widget.EditText
import drawable.DrawableUtils
import com.briretia.commonbiz.R as CommonR
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.commonbiz.network.Icon
import com.briretia.commonbiz.network.TopConfig
import com.briretia.core.bridge.AppConfigBridge
import appcontext.AppContainer
import appcontext.toLanguageCode
import com.briretia.core.bridge.PaymentMethodTypes
import com.briretia.core.bridge.bean.IDType
import com.briretia.core.bridge.bean.NodeType
import com.briretia.core.bridge.bean.RouterType
import com.briretia.core.deeplink.LinkType
import com.briretia.core.utils.AppConfig
import com.briretia.core.utils.AppEnv
import com.briretia.core.utils.GuideTextPair
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.RegexInputFilter
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.TextStyle
import com.briretia.paylater.R
import com.briretia.payment.channel.PaymentChannel
import bank.BankListProvider
import paymentchannels.PaymentChannelProvider
import webassets.AssetPathMapping
import webassets.WebAssetLoaderBuilder
import beldenix.Page
import androidx.webkit.WebViewAssetLoader
import sdk.SdkFactory
import navigator.NavigatorBridge
import java.text.NumberFormat
import java.util.Locale

/**
 * A Kotlin object has a single instance, so lastFormattedAmount is shared by every EditText that
 * formatAmountInput is called for, not kept per field.
 */
object PayLaterConfig : AppConfigBridge {
    // 页面 url
    private val baseUrl: String get() = "${AppEnv.getBaseUrl()}${(if (AppEnv.getBaseUrl().endsWith("/")) "" else "/")}"
    /**
     * shopUrl, appUrl, mUrl and qrCodeUrl are plain vals, so isDebug is read once, when the object
     * is first initialized. baseUrl and referralLink are getters and re-read AppEnv on every
     * access.
     */
    private val shopUrl = if (AppConfig.isDebug) "https://shop-test.example" else
        "https://shop.example"
    /**
     * appUrl, mUrl and qrCodeUrl end with "/", so callers append paths such as "entry?q=" with no
     * leading slash.
     */
    private val appUrl = if (AppConfig.isDebug) "https://app-test.example/" else "https://app.example/"
    private val mUrl = if (AppConfig.isDebug) "https://m-test.example/" else "https://m.example/"
    private val qrCodeUrl = if (AppConfig.isDebug) "https://qrcode-test.example/" else "https://qrcode.example/"
    /**
     * Same slash handling as baseUrl, so exactly one "/" precedes "referral" whether or not
     * the base URL ends with one.
     */
    private val referralLink: String get() = "${AppEnv.getBaseUrl()}${(if (AppEnv.getBaseUrl().endsWith("/")) "referral" else "/referral")}"
    /**
     * Keyed by weight name. The null key maps to the regular face, so a style without a weight
     * still resolves. The "medium" and "bold" weights used by getGuidePages both have entries.
     */
    private val fonts: Map<String?, String> = mapOf(
        null to "fonts/paylater_regular.otf",
        "regular" to "fonts/paylater_regular.otf",
        "bold" to "fonts/paylater_bold.otf",
        "black" to "fonts/paylater_black.otf",
        "medium" to "fonts/paylater_medium.otf"
    )

    // Last text written by formatAmountInput, so the resulting text change is not formatted again
    private var lastFormattedAmount = ""

    // 通用配置
    override fun getAppId(): String = "APP_ID_PLACEHOLDER"
    /**
     * An empty tagline, like the empty prefix, header and footer texts further down.
     */
    override fun getTagline(): String = ""
    /**
     * Indonesian settings: "+62" calling code, "ID" country and "id" language, matching the
     * Locale("in", "ID") used for amount grouping.
     */
    override fun getPhoneCountryCode(): String = "+62"
    override fun getCountryCode(): String = "ID"
    override fun getLanguageCode(): String = "id"
    
    /**
     * An exact, case-sensitive match, so "card" or null gives false.
     */
    override fun isCardType(type: String?): Boolean {
        return type == "CARD"
    }

    // KYC 相关配置
    override fun getStepCount(): Int = 4
    /**
     * The 10-character limit also counts the grouping dots that formatAmountInput inserts, and
     * formatAmountInput reads this LengthFilter's max to decide whether grouped text still fits.
     */
    override fun getAmountInputFilters(): Array<InputFilter> = arrayOf(
        InputFilter.LengthFilter(10),
        RegexInputFilter("[0-9.]+")
    )
    /**
     * The baseUrl getter adds a "/" only when AppEnv's base lacks one, so the path always follows
     * exactly one slash. The same applies to the other baseUrl-built links below.
     */
    override fun getVoucherHelpUrl(): String = "${baseUrl}redirect?type=how-to-use-voucher"

    override fun isAccountLinkEnabled(): Boolean = true

    /**
     * The minimum and maximum ages as a pair: 18 first, 65 second.
     */
    override fun getAgeRange(): Pair<Int, Int> = 18 to 65

    override fun isRealNameRequired(): Boolean = true

    override fun isPhoneVerificationRequired(): Boolean = true

    override fun isMaskedIdEnabled(): Boolean = true

    override fun isOfflineKycEnabled(): Boolean = true

    /** This app does not collect the installed apps (its manifest asks for no package visibility). */
    override fun isAgreeCatchAppList(): Boolean = false

    override fun isBiometricEnabled(): Boolean = true

    /**
     * Only the length is capped at 16 characters; this filter adds no digit-only restriction.
     */
    override fun getIdNumberFilter(): InputFilter = InputFilter.LengthFilter(16)

    override fun supportEmail(): String {
        return "support@company.example"
    }
    
    /**
     * referralLink is a getter, so a change to AppEnv's base URL shows up on the next call.
     */
    override fun getReferralUrl(): String {
       return referralLink
    }
    
    /**
     * No default channel is preselected, and no key has an alias.
     */
    override fun getDefaultPaymentChannel(): PaymentChannel = PaymentChannel.NoneChannel
    override fun getPaymentChannelAlias(key: String?): String? = null

    override fun isKycAllowed(
        businessLine: String,
        cardType: String?
    ) : Boolean {
        // Either condition alone refuses KYC. ("BNPL", null) gives true, ("CARD", "BMI_CARD")
        // gives false, and ("CASH", anything) gives false.
        return cardType != "BMI_CARD" && businessLine != "CASH"
    }
    /**
     * These codes must match keys produced by the KYC node maps; each of them appears in
     * getBnplBeldeNix.
     */
    override fun asyncOfflineResourceFlowNodes(): List<String> =
        listOf("RETURN_KYC_LANDING_PAGE", "OCR", "PERSONAL_INFO", "LIVENESS_CHECKING")
    /**
     * No top-up tutorial link is configured.
     */
    override fun getTopupTutorialUrl(): String? = null
    /**
     * Builds a new LinkedHashMap on each call, so iteration follows the order in which the pages
     * are added, and page titles are resolved in the locale current at call time.
     */
    override fun getBnplBeldeNix(): Map<String, Page> {
        val map = LinkedHashMap<String, Page>()
        // Every page in the four KYC maps is a StepNode.
        val nodeType = NodeType.StepNode
        // shouldCountInProgress = false keeps this landing page out of the step progress, unlike
        // the pages after it.
        Page(
            name = "RETURN_KYC_LANDING_PAGE",
            nodeType = nodeType,
            path = "/path/ReturnKycLandingPageActivity",
            shouldCountInProgress = false,
        ).addToMap(map)
        // The URL's host is nativeWebOfflinePackage(). getWebPageClient and resolveHostPath map
        // that host to the h5 asset loader, so the page is served from the locally cached package.
        // The query selects the BNPL type and the PERSONAL_INFO module.
        Page(
            name = "PERSONAL_INFO",
            nodeType = nodeType,
            path = "/path/kyc_offline_web_view",
            routerType = RouterType.WebView,
            webUrl = "https://${nativeWebOfflinePackage()}/kyc?type=BNPL&moduleType=PERSONAL_INFO&businessLine=BNPL",
            pageTitle = ResourceUtils.getString(CommonR.string.personal_information),
            uiStyle = "LOGO_BACKGROUND",
        ).addToMap(map)
        // The native personal-info form, for the details a module asks for beyond the web page's.
        Page(
            name = "ADDITIONAL_INFO",
            nodeType = nodeType,
            path = "/path/PersonalInfoActivity",
        ).addToMap(map)
        // Routed as a native screen to the OCR activity. It still carries a webUrl on the same
        // offline host with moduleType=OCR.
        Page(
            name = "OCR",
            nodeType = nodeType,
            path = "/path/OcrModuleActivity",
            routerType = RouterType.Native,
            webUrl = "https://${nativeWebOfflinePackage()}/kyc?type=BNPL&moduleType=OCR&businessLine=BNPL",
            pageTitle = ResourceUtils.getString(R.string.verify_page_title),
        ).addToMap(map)
        // The liveness step uses the same path in all four KYC maps.
        Page(
            name = "LIVENESS_CHECKING",
            nodeType = nodeType,
            path = "/liveness/KYCLivenessActivity",
        ).addToMap(map)
        // From here on, the entries are verification challenge screens that give only a name, type
        // and path. Every other Page field keeps its default.
        Page(
            name = "OTP",
            nodeType = nodeType,
            path = "/path/ChallengeOTPActivity",
        ).addToMap(map)
        // IC_NUMBER, IVS_DOB and IVS_IC_DOB all open ChallengeIdentityActivity. Only the node name
        // tells them apart.
        Page(
            name = "IC_NUMBER",
            nodeType = nodeType,
            path = "/path/ChallengeIdentityActivity",
        ).addToMap(map)
        Page(
            name = "IVS_DOB",
            nodeType = nodeType,
            path = "/path/ChallengeIdentityActivity",
        ).addToMap(map)
        Page(
            name = "IVS_IC_DOB",
            nodeType = nodeType,
            path = "/path/ChallengeIdentityActivity",
        ).addToMap(map)
        // The password bottom sheet and IVS_SECURE_PASSCODE below lead to different activities,
        // although both ask for a passcode.
        Page(
            name = "IVS_PAYMENT_PASSWORD_BOTTOM_SHEET",
            nodeType = nodeType,
            path = "/path/ChallengePasscodeActivity",
        ).addToMap(map)
        Page(
            name = "IVS_EMAIL_OTP",
            nodeType = nodeType,
            path = "/path/ivs/ChallengeEmailOTPActivity",
        ).addToMap(map)
        Page(
            name = "IVS_FACE_RECOGNITION",
            nodeType = nodeType,
            path = "/liveness/FaceRecognitionActivity",
        ).addToMap(map)
        Page(
            name = "IVS_SECURE_PASSCODE",
            nodeType = nodeType,
            path = "/path/passcodeActivity",
        ).addToMap(map)
        Page(
            name = "IVS_CAPTCHA_SM",
            nodeType = nodeType,
            path = "/path/ChallengeCaptchaActivity",
        ).addToMap(map)
        Page(
            name = "IVS_CAPTCHA_CF",
            nodeType = nodeType,
            path = "/path/ChallengeCaptchaCfActivity",
        ).addToMap(map)
        Page(
            name = "IVS_DEVICE_BIOMETRICS",
            nodeType = nodeType,
            path = "/path/ChallengeBiometricActivity",
        ).addToMap(map)
        // The bottom-sheet biometric variant has its own activity, separate from
        // IVS_DEVICE_BIOMETRICS above.
        Page(
            name = "IVS_DEVICE_BIOMETRICS_BOTTOM_SHEET",
            nodeType = nodeType,
            path = "/path/ChallengeBiometricBottomSheetActivity",
        ).addToMap(map)
        Page(
            name = "IVS_CAPTCHA_GOOGLE",
            nodeType = nodeType,
            path = "/path/ChallengeReCaptchacGoogleActivity",
        ).addToMap(map)
        return map
    }

    /**
     * The offline map sets no webUrl on PERSONAL_INFO or OCR. Here RETURN_KYC_LANDING_PAGE is a
     * WebView route on the offline web-view path, not the native landing activity used by the BNPL
     * and cash maps. It has no challenge pages.
     */
    override fun getOfflineBeldeNix(): Map<String, Page> {
        val map = LinkedHashMap<String, Page>()
        val nodeType = NodeType.StepNode
        Page(
            name = "PERSONAL_INFO",
            nodeType = nodeType,
            path = "/path/kyc_offline_web_view",
            routerType = RouterType.WebView,
            pageTitle = ResourceUtils.getString(CommonR.string.personal_information),
            uiStyle = "LOGO_BACKGROUND",
        ).addToMap(map)
        // This title comes from the common module's resources (CommonR), not the app's own R.
        Page(
            name = "OCR",
            nodeType = nodeType,
            path = "/path/OcrModuleActivity",
            routerType = RouterType.Native,
            pageTitle = ResourceUtils.getString(CommonR.string.verify_page_title),
        ).addToMap(map)
        Page(
            name = "RETURN_KYC_LANDING_PAGE",
            nodeType = nodeType,
            path = "/path/kyc_offline_web_view",
            shouldCountInProgress = false,
            routerType = RouterType.WebView,
        ).addToMap(map)
        Page(
            name = "LIVENESS_CHECKING",
            nodeType = nodeType,
            path = "/liveness/KYCLivenessActivity",
        ).addToMap(map)
        return map
    }

    /**
     * Mirrors the first pages of the BNPL map with type=CASH and businessLine=CASH, in a different
     * insertion order: PERSONAL_INFO, OCR, the landing page, then liveness.
     */
    override fun getCashBeldeNix(): Map<String, Page> {
        val map = LinkedHashMap<String, Page>()
        val nodeType = NodeType.StepNode
        Page(
            name = "PERSONAL_INFO",
            nodeType = nodeType,
            path = "/path/kyc_offline_web_view",
            routerType = RouterType.WebView,
            webUrl = "https://${nativeWebOfflinePackage()}/kyc?type=CASH&moduleType=PERSONAL_INFO&businessLine=CASH",
            pageTitle = ResourceUtils.getString(CommonR.string.personal_information),
            uiStyle = "LOGO_BACKGROUND",
        ).addToMap(map)
        Page(
            name = "OCR",
            nodeType = nodeType,
            path = "/path/OcrModuleActivity",
            routerType = RouterType.Native,
            webUrl = "https://${nativeWebOfflinePackage()}/kyc?type=CASH&moduleType=OCR&businessLine=CASH",
            pageTitle = ResourceUtils.getString(CommonR.string.verify_page_title),
        ).addToMap(map)
        // As in the BNPL map, this is the native landing activity and is left out of the progress
        // count.
        Page(
            name = "RETURN_KYC_LANDING_PAGE",
            nodeType = nodeType,
            path = "/path/ReturnKycLandingPageActivity",
            shouldCountInProgress = false,
        ).addToMap(map)
        Page(
            name = "LIVENESS_CHECKING",
            nodeType = nodeType,
            path = "/liveness/KYCLivenessActivity",
        ).addToMap(map)
        return map
    }

    /**
     * The card map has only three steps and no return landing page. Its URLs carry type=CARD, and
     * its titles come from the app's own R.
     */
    override fun getCardBeldeNix(): Map<String, Page> {
        val map = LinkedHashMap<String, Page>()
        val nodeType = NodeType.StepNode
        Page(
            name = "PERSONAL_INFO",
            nodeType = nodeType,
            path = "/path/kyc_offline_web_view",
            routerType = RouterType.WebView,
            webUrl = "https://${nativeWebOfflinePackage()}/kyc?type=CARD&moduleType=PERSONAL_INFO&businessLine=CARD",
            pageTitle = ResourceUtils.getString(R.string.personal_information),
            uiStyle = "LOGO_BACKGROUND",
        ).addToMap(map)
        Page(
            name = "OCR",
            nodeType = nodeType,
            path = "/path/OcrModuleActivity",
            routerType = RouterType.Native,
            webUrl = "https://${nativeWebOfflinePackage()}/kyc?type=CARD&moduleType=OCR&businessLine=CARD",
            pageTitle = ResourceUtils.getString(R.string.verify_page_title),
        ).addToMap(map)
        Page(
            name = "LIVENESS_CHECKING",
            nodeType = nodeType,
            path = "/liveness/KYCLivenessActivity",
        ).addToMap(map)
        return map
    }

    // OCR 拍照
    /**
     * A crop of the scan frame smaller than this is grown to it (keeping its aspect ratio), so a
     * card held far from the camera still gives the backend a readable photo.
     */
    override fun getOcrMinSize(): Size? = Size(1000, 630)
    /** A larger crop is scaled down to fit this before upload. */
    override fun getOcrMaxSize(): Size? = Size(1600, 1008)
    /** JPEG quality of the uploaded ID photo. */
    override fun getOcrImageQuality(): Int = 85
    /** The crop is the scan frame itself: no extra margin around it. */
    override fun getOcrCropOffsetX(): Int = 0
    override fun getOcrCropOffsetY(): Int = 0
    /** A KTP carries its holder's photo, so a front capture without a face is retaken. */
    override fun isOcrFaceDetectEnabled(): Boolean = true
    /**
     * Returns false whatever business line is passed.
     */
    override fun isComplianceShown(businessLine: String): Boolean = false

    // 个人信息页
    override fun getEducationOptions(): List<String> = listOf(
        ResourceUtils.getString(R.string.not_attending_school),
        ResourceUtils.getString(R.string.elementary_school),
        ResourceUtils.getString(R.string.junior_high_school),
        ResourceUtils.getString(R.string.senior_high_school),
        ResourceUtils.getString(R.string.technical_college),
        ResourceUtils.getString(R.string.bachelor_degree),
        ResourceUtils.getString(R.string.master_degree),
        ResourceUtils.getString(R.string.doctor_degree),
        ResourceUtils.getString(R.string.others)
    )

    /**
     * Like the other option lists, each label is looked up on every call, so a language switch
     * takes effect the next time the list is built.
     */
    override fun getMaritalStatusOptions(): List<String> = listOf(
        ResourceUtils.getString(R.string.single),
        ResourceUtils.getString(R.string.married),
        ResourceUtils.getString(R.string.divorced),
        ResourceUtils.getString(R.string.widowed),
        ResourceUtils.getString(R.string.separated)
    )

    override fun getRelativeOptions(): List<String> = listOf(
        ResourceUtils.getString(R.string.relative_spouse),
        ResourceUtils.getString(R.string.relative_parents),
        ResourceUtils.getString(R.string.relative_children),
        ResourceUtils.getString(R.string.relative_siblings),
        ResourceUtils.getString(R.string.relative_relatives),
        ResourceUtils.getString(R.string.relative_friends),
        ResourceUtils.getString(R.string.relative_colleagues),
        ResourceUtils.getString(R.string.others)
    )

    /**
     * Copied into a mutable list, but the declared return type is List.
     */
    override fun getMonthlySalaryOptions(): List<String> = listOf(
        ResourceUtils.getString(R.string.monthly_salary_1),
        ResourceUtils.getString(R.string.monthly_salary_2),
        ResourceUtils.getString(R.string.monthly_salary_3),
        ResourceUtils.getString(R.string.monthly_salary_4),
        ResourceUtils.getString(R.string.monthly_salary_5),
        ResourceUtils.getString(R.string.monthly_salary_6),
        ResourceUtils.getString(R.string.monthly_salary_7),
        ResourceUtils.getString(R.string.monthly_salary_8)
    ).toMutableList()

    /**
     * Job industries come from the app's own resources, while the occupation list below uses the
     * common module's strings.
     */
    override fun getJobIndustryOptions(): List<String> = listOf(
        ResourceUtils.getString(R.string.job_industry_agriculture),
        ResourceUtils.getString(R.string.job_industry_mining),
        ResourceUtils.getString(R.string.job_industry_oil),
        ResourceUtils.getString(R.string.job_industry_electricity),
        ResourceUtils.getString(R.string.job_industry_building),
        ResourceUtils.getString(R.string.job_industry_hotel),
        ResourceUtils.getString(R.string.job_industry_transportation),
        ResourceUtils.getString(R.string.job_industry_communication),
        ResourceUtils.getString(R.string.job_industry_finance),
        ResourceUtils.getString(R.string.job_industry_government),
        ResourceUtils.getString(R.string.job_industry_private),
        ResourceUtils.getString(R.string.job_industry_media),
        ResourceUtils.getString(R.string.job_industry_military),
        ResourceUtils.getString(R.string.job_industry_indonesia),
        ResourceUtils.getString(R.string.job_industry_lawyer),
        ResourceUtils.getString(R.string.job_industry_unemployed),
        ResourceUtils.getString(R.string.job_industry_education),
        ResourceUtils.getString(R.string.job_industry_medical),
        ResourceUtils.getString(R.string.job_industry_recreation),
        ResourceUtils.getString(R.string.job_industry_trade),
        ResourceUtils.getString(R.string.job_industry_manufacturing),
        ResourceUtils.getString(R.string.others)
    )

    override fun getOccupationOptions(): List<String> = listOf(
        ResourceUtils.getString(CommonR.string.personal_info_occupation_accounting_or_finance),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_general_administration),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_customer_service),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_executive),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_engineering),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_housewife),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_computer),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_consultant),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_other),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_marketing),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_military),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_pedaqang),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_government_agency_employees),
        ResourceUtils.getString(CommonR.string.personal_info_personal_fsp_mployee),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_private_employee),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_student),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_government),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_education),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_retirees),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_farmer),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_public_officials_or_artists),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_professional),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_driver),
        ResourceUtils.getString(CommonR.string.personal_info_occupation_self_employed)
    )

    /**
     * A new BankListProvider is created on every call, and the list comes entirely from it.
     */
    override fun getBankList(): List<Pair<String, String?>> {
        return BankListProvider().getBankList()
    }
    
    /**
     * Builds the home top bar: four Icons, each with an id, a localized label, a drawable, an
     * entry link and a false flag. The "q" values are passed through as opaque strings. Everything
     * is serialized by JsonUtils on each call.
     */
    override fun getHomeTopConfigJson(): String {
        // 主页综合栏
        val allStoresIcon = Icon(
            "ALLSTORES_3_0_1",
            ResourceUtils.getString(CommonR.string.home_allstores),
            DrawableUtils.getDrawable(CommonR.drawable.ic_home_all_store),
            "${appUrl}entry?q=eyJ0eXBlIjoiQUxMX1NUT1JFU19QQUdFIiwic3RhdHVzIjoiRU5BQkxFRCIsInF1ZXJ5Ijp7fSwiY291bnRyeUNvZGUiOiJTRyJ9",
            false
        )
        // Built on appUrl like the all-stores icon. The voucher icon below uses mUrl instead.
        val followingIcon = Icon(
            "FOLLOWING_3_0_1",
            ResourceUtils.getString(CommonR.string.general_following),
            DrawableUtils.getDrawable(CommonR.drawable.ic_home_follow),
            "${appUrl}entry?q=eyJ0eXBlIjoiRkFWT1JJVEVfTUVSQ0hBTlQiLCJzdGF0dXMiOiJFTkFCTEVEIiwicXVlcnkiOnt9LCJjb3VudHJ5Q29kZSI6IlNHIn0=",
            false
        )
        val voucherIcon = Icon(
            "VOUCHERS_3_0_1",
            ResourceUtils.getString(CommonR.string.home_top_vouchers),
            DrawableUtils.getDrawable(CommonR.drawable.ic_home_vouchers),
            "${mUrl}entry?q=eyJ0eXBlIjoiTVlfVk9VQ0hFUlMiLCJzdGF0dXMiOiJFTkFCTEVEIn0=",
            false
        )
        val payIcon = Icon(
            "PAY_3_0_1",
            ResourceUtils.getString(CommonR.string.home_top_pay),
            DrawableUtils.getDrawable(CommonR.drawable.ic_home_pay),
            "${appUrl}entry?q=eyJ0eXBlIjoiU0NBTiIsInN0YXR1cyI6IkVOQUJMRUQiLCJxdWVyeSI6e30sImNvdW50cnlDb2RlIjoiU0cifQ==",
            false
        )
        // The icons go into the list in the order all stores, following, vouchers, pay.
        val config = TopConfig(
            "",
            listOf(allStoresIcon, followingIcon, voucherIcon, payIcon),
            "DARK"
        )
        return JsonUtils.toJson(config)
    }
    
    /**
     * The default payment method is PaymentMethodTypes.ZERO.
     */
    override fun getDefaultPaymentMethod(): PaymentMethodTypes = PaymentMethodTypes.ZERO
    override fun getSourceOfFundsOptions(): List<String> = listOf(
        ResourceUtils.getString(CommonR.string.kyc_personal_source_funds_employment),
        ResourceUtils.getString(CommonR.string.kyc_personal_source_funds_pension_funds),
        ResourceUtils.getString(CommonR.string.kyc_personal_source_funds_return_of_investment),
        ResourceUtils.getString(CommonR.string.kyc_personal_source_funds_self_employment),
        ResourceUtils.getString(CommonR.string.kyc_personal_source_funds_student_allowance),
        ResourceUtils.getString(CommonR.string.kyc_personal_source_funds_housewife),
        ResourceUtils.getString(CommonR.string.others)
    )
    
    override fun getPositionOptions(): List<String> = listOf(
        ResourceUtils.getString(CommonR.string.kyc_personal_info_position_options_staff),
        ResourceUtils.getString(CommonR.string.kyc_personal_info_position_options_director),
        ResourceUtils.getString(CommonR.string.kyc_personal_info_position_options_manager),
        ResourceUtils.getString(CommonR.string.kyc_personal_info_position_options_supervisor),
        ResourceUtils.getString(CommonR.string.kyc_personal_info_position_options_freelancer),
        ResourceUtils.getString(CommonR.string.kyc_personal_info_position_options_unemployed),
        ResourceUtils.getString(CommonR.string.kyc_personal_info_position_options_others)
    )
    
    override fun getPurposeOfAccountOptions(): List<String> = listOf(
        ResourceUtils.getString(R.string.personal_info_purpose_of_accoun_saving),
        ResourceUtils.getString(R.string.personal_info_purpose_of_accoun_buisness),
        ResourceUtils.getString(R.string.personal_info_purpose_of_accoun_personal),
        ResourceUtils.getString(R.string.personal_info_purpose_of_accoun_salary),
        ResourceUtils.getString(R.string.others)
    )

    // URL 配置
    override fun getHelpCenterUrl(): String = if (AppConfig.isDebug) "https://helpdesk-test.example" else "https://helpdesk.example"
    /**
     * Resolves to the base URL, with one slash, followed by "atome-plus".
     */
    override fun getAtomePlusUrl(): String = "${baseUrl}atome-plus"
    /**
     * Combines shopUrl, fixed at initialization, with getGatewayUrl(), read on each call. Both
     * entries are full https origins, not the bare host that getGatewayHost returns.
     */
    override fun getTrustedHosts(): Array<String> = arrayOf(shopUrl, getGatewayUrl())
    override fun getHelpUrl(): String = "${baseUrl}redirect?type=help"
    override fun getWhereCanUseUrl(): String = "${baseUrl}redirect?type=whereCanUseAtome"
    /**
     * The suffix is removed and then one "/" is added, so a base with or without a trailing slash
     * gives the same single-slash URL.
     */
    override fun getWithdrawRefundUrl(): String = "${AppEnv.getBaseUrl().removeSuffix("/")}/withdraw-refund?from=native"

    override fun getGatewayHost(): String = if (AppConfig.isDebug) "gateway-test.example" else "gateway.example"
    override fun getGatewayUrl(): String = if (AppConfig.isDebug) "https://gateway-test.example" else "https://gateway.example"
    /**
     * The language segment comes from the current locale via toLanguageCode. The template query is
     * always TS, and the privacy link below always uses PP.
     */
    override fun getContractUrl(template: String?): String {
        return "${getGatewayUrl()}/${toLanguageCode(AppContainer.getInstance().getLocaleConfig().getLocale())}/contract?template=TS&from=app&forceAgree=false"
    }
    override fun getPrivacyPolicyUrl(template: String?): String {
        return "${getGatewayUrl()}/${toLanguageCode(AppContainer.getInstance().getLocaleConfig().getLocale())}/contract?template=PP&from=app&forceAgree=false"
    }

    /**
     * Two custom channels, both fetched fresh from PaymentChannelProvider on each call.
     */
    override fun getPaymentChannels(): List<PaymentChannel.Custom> {
        return listOf(
            PaymentChannelProvider.getWebAPaylaterChannel(),
            PaymentChannelProvider.getAppPaylaterChannel()
        )
    }

    /**
     * Guest mode is turned off.
     */
    override fun isGuestModeEnabled(): Boolean = false
    override fun getEmptyPlaceholder(source: String?): String = ""
    /**
     * The images, the animations and the text pairs below each have three entries, one per guide
     * page.
     */
    override fun getGuidePageImages(): List<Int> = listOf(
        R.drawable.bg_guide_01,
        R.drawable.bg_guide_02,
        R.drawable.bg_guide_03
    )
    override fun getGuideAnimations(): List<Int> = listOf(
        R.raw.anim_guide_01,
        R.raw.anim_guide_02,
        R.raw.anim_guide_03
    )
    /**
     * Each page has an 18sp medium title and a 26sp bold subtitle in dark black. The weight names
     * are keys in the fonts map.
     */
    override fun getGuidePages(): List<GuideTextPair> {
        return listOf(
            GuideTextPair(
                TextStyle(CommonR.string.guide_title_1, CommonR.color.dark_black, 18f, "medium"),
                TextStyle(CommonR.string.guide_subtitle_1, CommonR.color.dark_black, 26f, "bold")
            ),
            GuideTextPair(
                TextStyle(CommonR.string.guide_title_2, CommonR.color.dark_black, 18f, "medium"),
                TextStyle(CommonR.string.guide_subtitle_2, CommonR.color.dark_black, 26f, "bold")
            ),
            GuideTextPair(
                TextStyle(CommonR.string.guide_title_3, CommonR.color.dark_black, 18f, "medium"),
                TextStyle(CommonR.string.guide_subtitle_3, CommonR.color.dark_black, 26f, "bold")
            )
        )
    }
    /**
     * Regroups the typed amount in place. It strips the dots, parses the digits as a Long and
     * formats them with Indonesian grouping. Typing "12345" gives "12.345". setText fires the text
     * watcher again with "12.345", which now equals lastFormattedAmount, so that second call does
     * nothing instead of looping.
     */
    override fun formatAmountInput(editText: EditText, s: Editable?) {
        val str = s.toString()
        // Blank text is left alone, so a cleared field stays empty and is not turned into "0".
        if (lastFormattedAmount != str && str.isNotBlank()) {
            // Every dot is removed, including one the user typed, so "1.5" becomes "15" and is
            // shown as "15". Decimals cannot be entered.
            val digits = str.replace(".", "")
            try {
                // The Indonesian locale groups thousands with ".", so 1234567 becomes "1.234.567".
                // Input that is only dots leaves an empty string, and toLong throws; the catch
                // below handles it.
                val formatted = NumberFormat.getInstance(Locale("in", "ID")).format(digits.toLong())
                // Grouped text longer than the field's length filter would be cut by setText, so
                // the text is then left as typed.
                val maxLength = editText.filters.filterIsInstance<InputFilter.LengthFilter>().minOfOrNull { it.max }
                // With the 10-character filter, "123456789" groups to "123.456.789", which is 11
                // characters, so the text stays ungrouped. minOfOrNull uses the tightest limit
                // when there are several LengthFilters.
                if (maxLength != null && formatted.length > maxLength) return
                // This must be recorded before setText, because setText re-enters this method
                // synchronously through the text watcher.
                lastFormattedAmount = formatted
                editText.setText(formatted)
                // Puts the caret after the last character, since replacing the text would
                // otherwise move it.
                editText.setSelection(formatted.length)
            } catch (e: Throwable) {
                // A parse failure is only logged. The field keeps what was typed, and
                // lastFormattedAmount is not changed.
                e.printStackTrace()
            }
        }
    }
    override fun parseAmount(amountString: String?): Double {
        var amount = 0.0
        if (amountString != null) {
            try {
                amount = amountString.replace(".", "").toDouble()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        return amount
    }
    override fun getPrefixText(): String = ""
    override fun getHeaderTitle(): String = ""
    override fun getFooterText(): String = ""
    /**
     * Only one ID type is offered. Both of its pairs have a null second element.
     */
    private fun getIdCardTypes(): List<IDType> = listOf(
        IDType(
            "ID_CARD",
            "ID_CARD",
            Pair<String, String?>("ktp_img_place_holder", null),
            Pair<String, String?>(ResourceUtils.getString(R.string.manual_jinjian_pic_tip_ktp), null),
            false
        )
    )
    /**
     * The label is a fixed Indonesian string, not a resource, so it does not follow the app
     * language.
     */
    override fun getOtherOption(): Pair<Int, String> = Pair(4, "Lainnya")
    /**
     * The same single-entry list is returned for every type, including null.
     */
    override fun getIdTypeOptions(type: String?): List<IDType> {
        return getIdCardTypes()
    }

    override fun getDefaultRegion(): String = ""
    /**
     * Every language gets the same fonts map.
     */
    override fun getLocalizedFonts(language: String): Map<String?, String> {
        return fonts
    }

    // WebView
    override fun createNavigatorBridge(): NavigatorBridge = SdkFactory()

    /**
     * Every flag is set to 1. mapOf keeps insertion order, so the JSON keys come out in the order
     * written.
     */
    override fun featureFlagsJson(): String {
        val featureFlags = mapOf(
            "CARD" to 1,
            "CASH" to 1,
            "FIX_IVS_BUG" to 1,
            "KYC_UPDATED" to 1
        )
        return JsonUtils.toJson(featureFlags)
    }

    /**
     * Used as the https host of the KYC web pages and as the domain of the h5 asset loader.
     * resolveHostPath maps it to "h5".
     */
    override fun nativeWebOfflinePackage(): String {
        return "com.briretia.native_web_offline"
    }

    /** The host the contract package's pages are served under, beside [nativeWebOfflinePackage]. */
    override fun contractWebOfflinePackage(): String {
        return "com.briretia.contract_web_offline"
    }

    /**
     * Built again on each call, so h5Path is read from CommonCache at that moment and a newly
     * cached package path takes effect. Requests to the native host are served through the assets
     * and index.html under that path.
     */
    override fun createAssetWebViewClient(): WebViewAssetLoader {
        val assetLoader = WebAssetLoaderBuilder(nativeWebOfflinePackage(), listOf(
            AssetPathMapping(
                "${CommonCache.instance.h5Path}/assets/",
                "/",
                "${CommonCache.instance.h5Path}/index.html",
                false
            )
        )).build()
        return assetLoader
    }

    /**
     * Builds both loaders and then picks one by domain. The contract host gets the loader over
     * contractPath. The native host, null, or any other domain falls back to the native loader.
     */
    override fun getWebPageClient(domain: String?): WebViewAssetLoader {
        val assetLoader = WebAssetLoaderBuilder(contractWebOfflinePackage(), listOf(
            AssetPathMapping(
                "${CommonCache.instance.contractPath}/assets/",
                "/",
                "${CommonCache.instance.contractPath}/index.html",
                false
            )
        )).build()
        val nativeClient = createAssetWebViewClient()
        val clients = mapOf(
            contractWebOfflinePackage() to assetLoader,
            nativeWebOfflinePackage() to nativeClient,
        )
        return clients[domain] ?: nativeClient
    }

    /**
     * Maps each offline host to its cache folder label, "h5" or "contract". Any other host gives
     * null.
     */
    override fun resolveHostPath(host: String): String? {
        return if (host == nativeWebOfflinePackage()) "h5" else if (host == contractWebOfflinePackage()) "contract" else null
    }

    /**
     * Each key is the same text as its LinkType constant's name. A string missing from this map
     * gets no LinkType from a lookup.
     */
    override fun linkTypeMap(): Map<String, LinkType> {
        return mapOf(
            "CARD_KYC" to LinkType.CARD_KYC,
            "FINANCIAL_CARD" to LinkType.FINANCIAL_CARD,
            "FINANCIAL_CARD_BILL" to LinkType.FINANCIAL_CARD_BILL,
            "CARD_REPAYMENT" to LinkType.CARD_REPAYMENT,
            "CASH_REPAYMENT" to LinkType.CASH_REPAYMENT,
            "CASH_BILL_HISTORY" to LinkType.CASH_BILL_HISTORY,
            "CARD_BILL_HISTORY" to LinkType.CARD_BILL_HISTORY,
            "CARD_ORDER_DETAIL" to LinkType.CARD_ORDER_DETAIL,
            "CASH_ORDER_DETAIL" to LinkType.CASH_ORDER_DETAIL,
            "BNPL_REPAYMENT" to LinkType.BNPL_REPAYMENT,
            "BNPL_BILL_HISTORY" to LinkType.BNPL_BILL_HISTORY,
            "CARD_INSTALLMENTS" to LinkType.CARD_INSTALLMENTS,
            "CARD_MONTHLY_BILL" to LinkType.CARD_MONTHLY_BILL,
            "HANDPICKED_FOR_YOU" to LinkType.HANDPICKED_FOR_YOU,
            "ATOME_VA_PAYLATER" to LinkType.ATOME_VA_PAYLATER,
            "BMI_CARD_CHOOSE_LOOK" to LinkType.BMI_CARD_CHOOSE_LOOK,
            "BMI_CARD" to LinkType.BMI_CARD,
            "BMI_CARD_INSTA_SPLIT" to LinkType.BMI_CARD_INSTA_SPLIT,
            "BMI_REPAYMENT_PENDING_PAGE" to LinkType.BMI_REPAYMENT_PENDING_PAGE
        )
    }

    /**
     * The retry limit is 5.
     */
    override fun maxRetryCount(): Int {
        return 5;
    }
    
    override fun webSocketUrl(): String {
        return "wss://${Uri.parse(AppEnv.getBaseUrl()).host}"
    }
    
    /**
     * Live chat and referrals are both turned off.
     */
    override fun isLiveChatEnabled(): Boolean = false

    override fun isReferralEnabled(): Boolean = false
    
    /**
     * The bottom tabs appear in the order HOME, SHOP, BILLS, ME.
     */
    override fun bottomTabs(): List<String> = listOf("HOME", "SHOP", "BILLS", "ME")

    override fun tipIcon(): Pair<Boolean, Int> {
        // The icon resource is returned alongside a false flag.
        return false to com.briretia.core.R.drawable.ic_kyc_tip_icon
    }
    
    override fun isLoginOrSettingScreen(template: String?): Boolean {
        // An exact, case-sensitive match on the two template names. Null gives false.
        return template == "LOGIN" || template == "SETTING"
    }
}
