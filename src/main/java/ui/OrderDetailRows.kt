/*
 * Builds an order's detail list by inflating views into the caller's container and appending them
 * in call order, so the order of calls is the on-screen order. addRow inflates one label/value
 * row. The two insurance helpers reuse it with a string-resource label and the dark text colour.
 * setOnDetailsClick appends a clickable link view the same way.
 */
package ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.briretia.commonbiz.network.AddOnService
import com.briretia.paylater.R

/**
 * The rows of an order's details on a result page: label and value rows, the insurance rows,
 * and the "order details" link under them.
 */
object OrderDetailRows {
    /**
     * bgColor is applied as the value's text colour, not as a background. A null translated value
     * shows an empty value text.
     */
    fun addRow(container: ViewGroup, original: String, translated: String?, bgColor: Int) {
        val row = LayoutInflater.from(container.context).inflate(R.layout.item_order_detail_row, container, false)
        row.findViewById<TextView>(R.id.row_label).text = original
        row.findViewById<TextView>(R.id.row_value).apply {
            text = translated.orEmpty()
            setTextColor(bgColor)
        }
        container.addView(row)
    }

    fun showBillSecure(container: ViewGroup) {
        addRow(container, container.context.getString(R.string.bill_secure), container.context.getString(R.string.insurance_active),
            container.context.getColor(R.color.text_dark_black))
    }

    fun showSubInsuranceStatus(container: ViewGroup, service: AddOnService) {
        addRow(container, container.context.getString(R.string.shopping_secure), service.status,
            container.context.getColor(R.color.text_dark_black))
    }

    fun setOnDetailsClick(container: ViewGroup, onClick: (View) -> Unit) {
        val link = LayoutInflater.from(container.context).inflate(R.layout.item_order_details_link, container, false)
        link.setOnClickListener(onClick)
        container.addView(link)
    }
}
