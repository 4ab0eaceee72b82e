/*
 * Mutable, serializable holder for card fields, all of them optional. restoreCache overwrites
 * every field of this instance in place with the other instance's values, nulls included.
 */
package com.briretia.payment.action_form.data

import java.io.Serializable

data class CardData(
    var cardCvv: String? = null,
    var cardExpMonth: String? = null,
    var cardExpYear: String? = null,
    var cardNumber: String? = null,
    var nameOnCard: String? = null,
):Serializable {

    fun restoreCache(data: CardData) {
        cardCvv = data.cardCvv
        cardExpMonth = data.cardExpMonth
        cardExpYear = data.cardExpYear
        cardNumber = data.cardNumber
        nameOnCard = data.nameOnCard
    }
}
