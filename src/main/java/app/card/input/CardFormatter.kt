/*
 * Supplies card-entry rules: a number length check, fixed input masks for the number and the
 * expiry, and a localized expiry hint.
 */
package app.card.input

import com.briretia.core.bridge.CardInputFormat
import com.briretia.paylater.R
import com.blankj.utilcode.util.Utils

class CardFormatter : CardInputFormat {

    /**
     * Accepts lengths 14 to 16; a null number gives a null length, which falls outside the range,
     * so the result is false.
     */
    override fun isValidCardNumber(cardNumber: String?): Boolean = cardNumber?.length in 14..16

    override fun formatCardNumber(cardNumber: String?): String = "[0000] [0000] [0000] [0000]"

    override fun getExpiryPattern(): String = "[00]{/}[00]"

    override fun getExpiryHint(): String = Utils.getApp().getString(R.string.mm_yy)
}
