/*
 * Serves the year names of date-picker entries to a wheel picker as strings. indexOf matches an
 * entry by the string form of its year name.
 */
package com.briretia.paylater.moudle.finance

import com.briretia.commonbiz.network.DatePickerOriginData
import com.contrarywind.adapter.WheelAdapter

/**
 * 根据value返回的index的功能
 */

class YearNameAdapter(private val list: List<DatePickerOriginData>) : WheelAdapter<String> {
    override fun getItemsCount(): Int {
        return list.size
    }

    override fun getItem(index: Int): String {
        return "${list[index].yearName}"
    }

    override fun indexOf(o: String): Int {
        // first throws NoSuchElementException when no entry has this name. It does not return -1.
        return list.indexOf(list.first { "${it.yearName}" == o })
    }
}
