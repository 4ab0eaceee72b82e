/*
 * Holds one card's number and name, plus an optional expiry month, expiry year and CVV, all as
 * strings; toString lists every field.
 */
package app.card.data

data class CardData2(
    val cardNumber: String,
    val nameOnCard: String,
    val cardExpMonth: String?,
    val cardExpYear: String?,
    val cardCvv: String?,
) {
    override fun toString(): String {
        return "CardData(cardNumber=$cardNumber, " +
            "nameOnCard=$nameOnCard, " +
            "cardExpMonth=$cardExpMonth, " +
            "cardExpYear=$cardExpYear, " +
            "cardCvv=$cardCvv)"
    }
}
