/*
 * Serves a list of integers to a wheel picker by index. indexOf looks up a value with List.indexOf
 * and returns -1 when the value is absent.
 */
package com.briretia.paylater.moudle.finance

import com.contrarywind.adapter.WheelAdapter

/**
 * 根据index返回value的功能
 */

class IntegerListAdapter(private val list: List<Int>) : WheelAdapter<Int> {
    override fun getItemsCount(): Int {
        return list.size
    }

    override fun getItem(index: Int): Int {
        return list[index]
    }

    override fun indexOf(o: Int): Int {
        return indexOfValue(o)
    }

    fun indexOfValue(value: Int): Int {
        return list.indexOf(value)
    }
}
