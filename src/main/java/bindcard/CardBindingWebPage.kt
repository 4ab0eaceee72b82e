package bindcard

import android.os.Bundle
import com.briretia.commonbiz.network.ActionForm

/** What a binding view model gives the bank or card page it opens: its title and close button, by channel. */
interface CardBindingWebPage {
    fun buildWebPageArgs(channel: String, uiType: String?): Bundle
}

/** What the form hands over for the binding result ([ActionForm.exchangeData]); null when it hands over nothing. */
fun ActionForm.toBindingExtra(): Map<String, Any?>? = exchangeData
