package com.briretia.payment.bind.ui

import com.briretia.commonbiz.network.PaymentMethodSupportedSchemes
import com.briretia.paylater.utils.CommUIConfig
import com.briretia.payment.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The banks an account can be linked at, one row each with the bank's name; with a selector
 * ([CommUIConfig.SelectBankListConfig.showSelector]) the [selected] bank is marked.
 */
class BankAdapter(
    private val uiConfig: CommUIConfig?,
    private val selected: PaymentMethodSupportedSchemes?,
) : BaseQuickAdapter<PaymentMethodSupportedSchemes, BaseViewHolder>(R.layout.item_bank) {
    override fun convert(holder: BaseViewHolder, item: PaymentMethodSupportedSchemes) {
        val showSelector = (uiConfig as? CommUIConfig.SelectBankListConfig)?.showSelector == true
        holder.setText(R.id.bank_name, item.name ?: item.supportedBrand)
        holder.itemView.isSelected = showSelector && item.supportedBrand == selected?.supportedBrand
    }
}
