package com.briretia.paylater.utils

import java.util.Currency
import java.util.Locale

/** Amounts as the app shows them. */
object CurrencyUtils {
    /** As written in the country the app is built for (Indonesia). */
    private val LOCALE = Locale("in", "ID")

    /** The symbol put before an amount in [currency], an ISO 4217 code ("IDR" gives "Rp"); an unknown code stays as it is. */
    fun getCurrencySymbol(currency: String?): String {
        if (currency.isNullOrBlank()) return ""
        return runCatching { Currency.getInstance(currency).getSymbol(LOCALE) }.getOrDefault(currency)
    }
}
