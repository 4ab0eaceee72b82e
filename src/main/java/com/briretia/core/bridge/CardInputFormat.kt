package com.briretia.core.bridge

/**
 * How the country's card form takes a card: whether a typed number is one, the input mask of the
 * number and of the expiry date, and the expiry field's hint. The app's rule is app.card.input.CardFormatter.
 */
interface CardInputFormat {
    fun isValidCardNumber(cardNumber: String?): Boolean

    fun formatCardNumber(cardNumber: String?): String

    fun getExpiryPattern(): String

    fun getExpiryHint(): String
}
