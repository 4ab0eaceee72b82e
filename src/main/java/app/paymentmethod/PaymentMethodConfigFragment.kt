/*
 * Shows one method type's banks as a vertical list of inflated text rows: a back row first, then
 * one row per supported scheme in listed order, with the earlier pick marked selected. A tap only
 * posts a fragment result to the parent fragment manager, and the listener there decides what
 * follows.
 */
package app.paymentmethod

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.PaymentMethodConfigInfo
import com.briretia.commonbiz.network.PaymentMethodSupportedSchemes

/**
 * The payment-method sheet's page for one method type (argument "paymentMethodConfigInfo"): the
 * banks it can be linked at, the one picked before ("paymentMethodSchemes") selected. A bank tapped
 * goes to the sheet as "call.sub.channel.select"; the back row as "call.sub.channel.back".
 */
class PaymentMethodConfigFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Both requireArguments and the hard cast throw when the config argument is missing or of
        // another type, so the opener must always supply it.
        val config = requireArguments().getSerializable("paymentMethodConfigInfo") as PaymentMethodConfigInfo
        val picked = requireArguments().getSerializable("paymentMethodSchemes") as? PaymentMethodSupportedSchemes
        val page = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        row(inflater, page, getString(R.string.payment_method_back)) {
            parentFragmentManager.setFragmentResult("call.sub.channel.back", Bundle())
        }
        // With no schemes only the back row shows, and the earlier pick is marked only where it
        // equals a listed scheme.
        config.supportedSchemes.orEmpty().forEach { scheme ->
            row(inflater, page, scheme.name) {
                parentFragmentManager.setFragmentResult(
                    "call.sub.channel.select", bundleOf("paymentMethodConfigInfo" to config, "paymentMethodSchemes" to scheme)
                )
            }.isSelected = scheme == picked
        }
        return page
    }

    /**
     * The row is inflated without attaching and then added, so it takes the page's layout params;
     * the layout's root must be a TextView or the cast throws.
     */
    private fun row(inflater: LayoutInflater, page: LinearLayout, text: String?, onClick: () -> Unit): TextView =
        (inflater.inflate(R.layout.layout_payment_method_row, page, false) as TextView).also {
            it.text = text
            it.setOnClickListener { onClick() }
            page.addView(it)
        }
}
