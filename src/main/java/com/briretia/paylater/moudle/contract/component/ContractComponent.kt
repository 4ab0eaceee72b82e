/*
 * Shows a screen's agreements as checkboxes once ContractModule delivers them after bindContract.
 * It keeps every box's checked state in a map keyed by display id. Each rebuild and each tick
 * tells the listener whether all required boxes are ticked. An optional box also reports its own
 * tick. checkRequired ticks boxes through their views, so the same change handler updates the map
 * and the listener.
 */
package com.briretia.paylater.moudle.contract.component

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.briretia.commonbiz.network.ContractDisplayData
import com.briretia.paylater.moudle.contract.module.ContractModule

/**
 * The agreements of a screen, one checkbox each, as the backend lists them for the location.
 * Checked states are keyed by the agreement's display id.
 */
class ContractComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private var contractData: ContractDisplayData? = null
    /**
     * Insertion order follows the backend's agreement order. The map is empty until data arrives.
     */
    private val checkedStatues = LinkedHashMap<String, Boolean>()
    private var listener: ContractComponentListener? = null

    init {
        orientation = VERTICAL
    }

    fun getContractData(): ContractDisplayData? = contractData

    fun getCheckedStatues(): Map<String, Boolean> = checkedStatues

    /**
     * Keeps the listener, so a later show still reports to it.
     */
    fun reset() {
        removeAllViews()
        checkedStatues.clear()
        contractData = null
    }

    /**
     * The view must already be attached to a lifecycle owner, or checkNotNull throws
     * IllegalStateException.
     */
    fun bindContract(module: ContractModule, listener: ContractComponentListener, location: String = "LOGIN") {
        this.listener = listener
        module.contracts(location).observe(checkNotNull(findViewTreeLifecycleOwner())) { show(it) }
    }

    /** Checks every required agreement, as accepting them in the agreements dialog does. */
    fun checkRequired() {
        // Ticking through the view fires the box's change handler. A box that is already ticked
        // fires nothing.
        contractData?.contracts.orEmpty().filter { it.required }.forEach { contract ->
            findViewWithTag<CheckBox>(contract.displayId.toString())?.isChecked = true
        }
    }

    /**
     * With no required agreements this is true, because all() on an empty list is true.
     */
    private fun allRequiredChecked(): Boolean =
        contractData?.contracts.orEmpty().filter { it.required }.all { checkedStatues[it.displayId.toString()] == true }

    private fun show(data: ContractDisplayData) {
        // Clears old boxes, so a repeated emission does not stack a second set.
        reset()
        contractData = data
        data.contracts.orEmpty().forEach { contract ->
            val key = contract.displayId.toString()
            // The default is stored and applied before the handler is attached, so it fires no
            // callback.
            checkedStatues[key] = contract.defaultChecked
            addView(CheckBox(context).apply {
                tag = key
                text = contract.title
                isChecked = contract.defaultChecked
                setOnCheckedChangeListener { _, isChecked ->
                    checkedStatues[key] = isChecked
                    if (!contract.required) listener?.onConsentCheckedChanged(isChecked)
                    listener?.onCheckedChanged(allRequiredChecked())
                }
            })
        }
        // Reports once after building, because the defaults above did not trigger the handler.
        listener?.onCheckedChanged(allRequiredChecked())
    }
}
