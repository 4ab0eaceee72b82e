package com.briretia.paylater.moudle.main.ui

import com.briretia.commonbiz.network.OrdersResponseItem

/** What the bills list does when a row ([onBillClick]) or a row's merchant logo ([onBillLogoClick]) is tapped. */
interface OrderClickListener {
    fun onBillClick(orderId: String, billState: OrdersResponseItem.BillState)

    fun onBillLogoClick(orderId: String?, merchantBrandId: String?)
}
