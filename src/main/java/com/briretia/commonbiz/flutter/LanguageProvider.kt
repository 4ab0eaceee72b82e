/*
 * The language the app is shown in, as its Flutter pages name it.
 */
package com.briretia.commonbiz.flutter

import appcontext.AppContainer
import appcontext.toLanguageCode

object LanguageProvider {
    fun getLanguage(): String = toLanguageCode(AppContainer.getInstance().getLocaleConfig().getLocale())
}
