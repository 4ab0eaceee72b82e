package com.briretia.paylater.moudle.contract.component

/** Told whether every required agreement is checked, each time a checkbox changes. */
interface ContractComponentListener {
    fun onCheckedChanged(checked: Boolean)
}
