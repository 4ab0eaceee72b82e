package com.briretia.paylater.widget.webview.ui.sheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.briretia.paylater.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The merchant page's sheets: a title and a list of rows (sheet_merchant_list); a row with an
 * action closes the sheet and runs it.
 */
abstract class MerchantListSheet : BottomSheetDialogFragment() {

    protected abstract fun title(): String

    /** Each row's text, and what a tap on it does (null: the row is only shown). */
    protected abstract fun rows(): List<Pair<String, ((View) -> Unit)?>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_merchant_list, container, false)
        view.findViewById<TextView>(R.id.merchant_sheet_title).text = title()
        val list = view.findViewById<LinearLayout>(R.id.merchant_sheet_rows)
        rows().forEach { (text, action) ->
            val row = TextView(inflater.context).apply {
                this.text = text
                val padding = (12 * resources.displayMetrics.density).toInt()
                setPadding(0, padding, 0, padding)
            }
            if (action != null) {
                row.setOnClickListener {
                    dismiss()
                    action(it)
                }
            }
            list.addView(row)
        }
        return view
    }
}
