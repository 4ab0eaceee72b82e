package com.briretia.core.bridge

import android.text.Editable
import android.text.InputFilter
import android.util.Size
import android.widget.EditText
import androidx.webkit.WebViewAssetLoader
import beldenix.Page
import com.briretia.core.bridge.bean.IDType
import com.briretia.core.deeplink.LinkType
import com.briretia.core.utils.GuideTextPair
import com.briretia.payment.channel.PaymentChannel
import navigator.NavigatorBridge

/**
 * The app's configuration for the market it is built for, as the shared screens ask for it: the
 * country's codes and input rules, the credit application's flow node maps, form options, the
 * web pages it links to and its offline web packages. `com.briretia.PayLaterConfig` is the one
 * implementation; it is reached through `BridgeManager.getInstance().getAppConfig()`.
 */
interface AppConfigBridge {
    // The market
    fun getAppId(): String
    fun getTagline(): String
    fun getPhoneCountryCode(): String
    fun getCountryCode(): String
    fun getLanguageCode(): String
    fun isCardType(type: String?): Boolean
    fun getDefaultRegion(): String
    fun getLocalizedFonts(language: String): Map<String?, String>

    // Input rules
    fun getAmountInputFilters(): Array<InputFilter>
    fun formatAmountInput(editText: EditText, s: Editable?)
    fun parseAmount(amountString: String?): Double
    fun getAgeRange(): Pair<Int, Int>
    fun getIdNumberFilter(): InputFilter

    // Credit application (KYC): its switches and the flow node maps (node key → the page that opens it)
    fun getStepCount(): Int
    fun isAccountLinkEnabled(): Boolean
    fun isRealNameRequired(): Boolean
    fun isPhoneVerificationRequired(): Boolean
    fun isMaskedIdEnabled(): Boolean
    fun isOfflineKycEnabled(): Boolean
    /** Whether the KYC flow also asks for the list of installed apps (with location). */
    fun isAgreeCatchAppList(): Boolean
    fun isBiometricEnabled(): Boolean
    fun isKycAllowed(businessLine: String, cardType: String?): Boolean
    fun asyncOfflineResourceFlowNodes(): List<String>
    fun getBnplBeldeNix(): Map<String, Page>
    fun getOfflineBeldeNix(): Map<String, Page>
    fun getCashBeldeNix(): Map<String, Page>
    fun getCardBeldeNix(): Map<String, Page>
    fun tipIcon(): Pair<Boolean, Int>

    // Personal-information form options
    fun getEducationOptions(): List<String>
    fun getMaritalStatusOptions(): List<String>
    fun getRelativeOptions(): List<String>
    fun getMonthlySalaryOptions(): List<String>
    fun getJobIndustryOptions(): List<String>
    fun getOccupationOptions(): List<String>
    fun getSourceOfFundsOptions(): List<String>
    fun getPositionOptions(): List<String>
    fun getPurposeOfAccountOptions(): List<String>
    fun getBankList(): List<Pair<String, String?>>
    fun getOtherOption(): Pair<Int, String>
    fun getIdTypeOptions(type: String?): List<IDType>

    // ID photo capture (OCR)
    fun getOcrMinSize(): Size?
    fun getOcrMaxSize(): Size?
    fun getOcrImageQuality(): Int
    fun getOcrCropOffsetX(): Int
    fun getOcrCropOffsetY(): Int
    fun isOcrFaceDetectEnabled(): Boolean
    /** Whether the OCR camera shows the data-protection (compliance) mark for [businessLine]. */
    fun isComplianceShown(businessLine: String): Boolean

    // Payments
    fun getDefaultPaymentChannel(): PaymentChannel
    fun getPaymentChannelAlias(key: String?): String?
    fun getDefaultPaymentMethod(): PaymentMethodTypes
    fun getPaymentChannels(): List<PaymentChannel.Custom>

    // Web pages the app links to
    fun supportEmail(): String
    fun getReferralUrl(): String
    fun getVoucherHelpUrl(): String
    fun getTopupTutorialUrl(): String?
    fun getHelpCenterUrl(): String
    fun getAtomePlusUrl(): String
    fun getTrustedHosts(): Array<String>
    fun getHelpUrl(): String
    fun getWhereCanUseUrl(): String
    fun getWithdrawRefundUrl(): String
    fun getGatewayHost(): String
    fun getGatewayUrl(): String
    fun getContractUrl(template: String?): String
    fun getPrivacyPolicyUrl(template: String?): String
    fun webSocketUrl(): String

    // Screens: home, guide, tabs
    fun getHomeTopConfigJson(): String
    fun isGuestModeEnabled(): Boolean
    fun getEmptyPlaceholder(source: String?): String
    fun getGuidePageImages(): List<Int>
    fun getGuideAnimations(): List<Int>
    fun getGuidePages(): List<GuideTextPair>
    fun getPrefixText(): String
    fun getHeaderTitle(): String
    fun getFooterText(): String
    fun isLiveChatEnabled(): Boolean
    fun isReferralEnabled(): Boolean
    fun bottomTabs(): List<String>
    fun isLoginOrSettingScreen(template: String?): Boolean
    fun maxRetryCount(): Int

    // Web container: offline packages and links
    fun createNavigatorBridge(): NavigatorBridge
    fun featureFlagsJson(): String
    fun nativeWebOfflinePackage(): String
    fun contractWebOfflinePackage(): String
    fun createAssetWebViewClient(): WebViewAssetLoader
    fun getWebPageClient(domain: String?): WebViewAssetLoader
    fun resolveHostPath(host: String): String?
    fun linkTypeMap(): Map<String, LinkType>
}
