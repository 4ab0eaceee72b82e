package com.briretia.paylater.moudle.kyc.personalinfo.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import com.briretia.commonbiz.network.Province

/**
 * The province search over the personal-info form: the provinces ("province_data") narrowed to
 * those containing the typed text, the one picked before ("province_selected_item") marked; a tap answers "search_request_key" with the [Province]
 * ("search_result_data").
 */
class ProvinceSearchFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val provinces = arguments?.getSerializable("province_data") as? List<String> ?: emptyList()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val selected = arguments?.getString("province_selected_item")
        val search = EditText(context)
        fun show(query: String) {
            list.removeAllViews()
            provinces.filter { it.contains(query.trim(), ignoreCase = true) }.forEach { name ->
                list.addView(TextView(context).apply {
                    text = name
                    if (name == selected) setTextColor(Color.BLUE)
                    setPadding(32, 32, 32, 32)
                    setOnClickListener { setFragmentResult("search_request_key", bundleOf("search_result_data" to Province(name))) }
                })
            }
        }
        search.doAfterTextChanged { show(it?.toString().orEmpty()) }
        show("")
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            isClickable = true
            addView(search)
            addView(ScrollView(context).apply { addView(list) })
        }
    }
}
