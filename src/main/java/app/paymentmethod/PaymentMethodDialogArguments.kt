/*
 * Captures the builder's fields once, at construction. The bundle is the same object the builder
 * holds, so values later put into it remain visible here. The getters re-read their fixed bundle
 * keys on every access and return null or false when a key is absent.
 */
package app.paymentmethod

class PaymentMethodDialogArguments(option: PaymentMethodDialogBuilder) {
    val bundle = option.bundle
    val type = option.type
    val analytics = option.analytics
    val scenario = option.scenario
    val paymentMethods = option.paymentMethods

    val source get() = bundle.getString("source")
    val scenarioArg get() = bundle.getString("scenario")
    val schemes get() = bundle.getSerializable("paymentMethodSchemes")
    val isScbLoan get() = bundle.getBoolean("isScbLoan")

    /***
     * ex:_pm_dialog_{source}_{scenario}_{isScbLoan}
     */
    fun buildAnalyticsKey(): String {
        // Missing strings become empty and a missing flag becomes false. Example: source "home"
        // with no scenario and no flag gives "_pm_dialog_home__false".
        return StringBuilder().apply {
            append("_pm_dialog_")
            append(bundle.getString("source") ?: "")
            append("_")
            append(bundle.getString("scenario") ?: "")
            append("_")
            append(bundle.getBoolean("isScbLoan"))
        }.toString()
    }
}
