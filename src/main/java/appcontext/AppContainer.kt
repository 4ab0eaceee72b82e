/*
 * The app's context settings a web page asks for: the locale the app shows and the features it
 * declares to pages; and the scan screen's settings: the QR lines it takes, its header and its
 * help pages.
 */
package appcontext

import android.content.Context
import android.net.Uri
import com.blankj.utilcode.util.Utils
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.QrSupportRule
import com.briretia.core.bridge.bean.QrScanBiz
import com.briretia.core.utils.AppEnv
import header.HeaderConfig
import java.util.Locale

class AppContainer private constructor() {
    private val localeConfig = LocaleConfig()
    private val featureConfig = FeatureConfig()

    fun getLocaleConfig(): LocaleConfig = localeConfig

    fun getFeatureConfig(): FeatureConfig = featureConfig

    private val qrScanConfig = QrScanConfig()
    private val scanBridge = ScanBridge()
    private val configService = ConfigService()

    fun getQrScanConfig(): QrScanConfig = qrScanConfig

    fun bridge(): ScanBridge = scanBridge

    fun configService(): ConfigService = configService

    /**
     * The QR lines the scan screen takes: BNPL always, and the card line too when [useCard] (the
     * "MY_Scan_Process" switch) is on.
     */
    class QrScanConfig {
        /** The rules used when the global config brings none: this build has none of its own. */
        fun getDefaultQrRules(useCard: Boolean): List<QrSupportRule> = emptyList()

        fun getQrScanCardConfig(context: Context, useCard: Boolean): ScanCardConfig =
            ScanCardConfig(
                (if (useCard) listOf(QrScanBiz.BNPL, QrScanBiz.Card) else listOf(QrScanBiz.BNPL)).map { ScanCardItem(it) }
            )
    }

    /** The lines the scan screen lists, in order. */
    data class ScanCardConfig(val items: List<ScanCardItem>)

    data class ScanCardItem(val biz: QrScanBiz)

    /** The scan screen's header: what can be scanned, with the card line when [processEnabled]. */
    class ScanBridge {
        fun getScanHeader(context: Context, processEnabled: Boolean): HeaderConfig =
            HeaderConfig(
                title = context.getString(R.string.scan_header_title),
                subtitle = context.getString(if (processEnabled) R.string.scan_header_subtitle_card else R.string.scan_header_subtitle),
            )
    }

    /** The web pages the scan screen links to, on the backend's web host. */
    class ConfigService {
        /** A guide the app draws itself instead of the backend's; this build has none. */
        fun createScanGuide(showCache: Boolean, isEmbedded: Boolean): ScanGuide? = null

        fun cardHomeFaqUrl(): String = AppEnv.getBaseUrl() + "faq/card"

        fun scanFaqUrl(processEnabled: Boolean): String = AppEnv.getBaseUrl() + if (processEnabled) "faq/scan-card" else "faq/scan"

        fun webHost(): String = Uri.parse(AppEnv.getBaseUrl()).authority.orEmpty()
    }

    /** A scan guide of the app's own, shown as a dialog. */
    interface ScanGuide {
        fun toDialog(): androidx.fragment.app.DialogFragment?
    }

    /** The locale of the app's resources (the language the app is shown in). */
    class LocaleConfig {
        fun getLocale(): Locale = Utils.getApp().resources.configuration.locales[0]
    }

    /** The features the app declares to its web pages; this build declares none. */
    class FeatureConfig {
        fun getCapabilities(): List<String> = emptyList()
    }

    companion object {
        private val instance = AppContainer()

        fun getInstance(): AppContainer = instance
    }
}

/** "en-ID" style code of [locale] (the language alone when it has no country). */
fun toLanguageCode(locale: Locale): String = locale.toLanguageTag()
