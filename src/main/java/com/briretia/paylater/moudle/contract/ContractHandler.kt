package com.briretia.paylater.moudle.contract

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ContractDisplayData
import com.briretia.core.utils.ResourceUtils
import com.briretia.paylater.moudle.contract.component.ContractComponent

/** Makes sure the user has accepted a screen's required agreements before the screen goes on. */
object ContractHandler {
    private var checkedContractIds: List<Int> = emptyList()

    /**
     * Runs [process] at once when every required agreement in [cl] is checked; otherwise asks the
     * user to accept the unchecked ones first, checks them, then runs it.
     */
    fun checkContracts(activity: FragmentActivity, data: ContractDisplayData?, cl: ContractComponent, process: () -> Unit) {
        val unchecked = data?.contracts.orEmpty().filter { it.required && cl.getCheckedStatues()[it.displayId.toString()] != true }
        if (unchecked.isEmpty()) {
            process()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(ResourceUtils.getString(R.string.contract_dialog_title))
            .setMessage(unchecked.joinToString("\n") { it.title.orEmpty() })
            .setPositiveButton(ResourceUtils.getString(R.string.contract_dialog_agree)) { _, _ ->
                cl.checkRequired()
                process()
            }
            .setNegativeButton(ResourceUtils.getString(R.string.cancel), null)
            .show()
    }

    /** The display ids of the agreements the user accepted, sent with the sign-in. */
    fun setCheckedContractIds(ids: List<Int>) {
        checkedContractIds = ids
    }

    fun getCheckedContractIds(): List<Int> = checkedContractIds
}
