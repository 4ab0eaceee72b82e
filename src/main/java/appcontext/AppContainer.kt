/*
 * The app's context settings a web page asks for: the locale the app shows and the features it
 * declares to pages.
 */
package appcontext

import com.blankj.utilcode.util.Utils
import java.util.Locale

class AppContainer private constructor() {
    private val localeConfig = LocaleConfig()
    private val featureConfig = FeatureConfig()

    fun getLocaleConfig(): LocaleConfig = localeConfig

    fun getFeatureConfig(): FeatureConfig = featureConfig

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
