package app.paymentmethod

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briretia.commonbiz.network.PaymentAsset
import com.briretia.commonbiz.network.PaymentMethodAdd
import com.briretia.commonbiz.network.PaymentMethodConfigInfo
import com.briretia.commonbiz.network.PaymentMethodSupportedSchemes

/**
 * The payment-method sheet's first page: the user's payment assets and a row to add each method
 * type that can be linked, from the sheet's PaymentMethodsResp. A usable row picked is reported to
 * the sheet, which then closes; an add row opens that type's page (PaymentMethodConfigFragment),
 * whose bank pick comes back through [onSubChannelSelected].
 */
class PaymentMethodChannelFragment : Fragment() {
    // kept after the page is replaced, for the sub page's result
    private var listener: PaymentMethodProviderListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = parentFragment as? PaymentMethodProviderListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val config = listener?.dialogArguments?.paymentMethods?.paymentConfig
        val adapter = PaymentMethodAdapter()
        adapter.setList(config?.paymentAssets.orEmpty() + config?.paymentMethodInfo.orEmpty().filter { it.bindable }.map { PaymentMethodAdd(it) })
        adapter.setOnItemClickListener { _, _, position -> onItemClick(adapter.getItem(position)) }
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            this.adapter = adapter
        }
    }

    private fun onItemClick(item: Any) {
        val listener = listener ?: return
        if (!listener.isItemUsable(item)) return
        when (item) {
            is PaymentMethodAdd -> {
                listener.showPaymentMethodConfig(item.config, listener.dialogArguments?.schemes as? PaymentMethodSupportedSchemes)
                return
            }
            is PaymentAsset -> listener.onPaymentAssetSelected(item, false)
            else -> listener.selectPaymentMethod(item)
        }
        listener.dismissSilently()
    }

    /** A bank picked on a method type's page: the pick is that type with the one bank. */
    fun onSubChannelSelected(result: Bundle) {
        val config = result.getSerializable("paymentMethodConfigInfo") as? PaymentMethodConfigInfo ?: return
        val scheme = result.getSerializable("paymentMethodSchemes") as? PaymentMethodSupportedSchemes
        listener?.selectPaymentMethod(config.copy(supportedSchemes = listOfNotNull(scheme)))
        listener?.dismissSilently()
    }
}
