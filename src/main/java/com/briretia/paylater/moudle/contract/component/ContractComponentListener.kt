package com.briretia.paylater.moudle.contract.component

/** Told whether every required agreement is checked, each time a checkbox changes. */
interface ContractComponentListener {
    fun onCheckedChanged(checked: Boolean)

    /** Told the tick of an optional agreement (not required: the marketing consent) when it changes. */
    fun onConsentCheckedChanged(checked: Boolean) {}
}
