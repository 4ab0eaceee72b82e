/*
 * Copies another field's address into this field while keeping this field's own showList.
 */
package com.briretia.moudle.credit

import com.briretia.commonbiz.network.ModuleField
import com.briretia.paylater.moudle.kyc.datahandler.IUseAddressDataHandler

class IDUseAddressDataHandler : IUseAddressDataHandler {
    override fun handleData(oldValue: ModuleField?, newValue: ModuleField?) {
        // Saved first because the next line replaces the whole address object. The copy then has
        // rtAddress and rwAddress cleared.
        val showList = oldValue?.phAddress?.showList
        oldValue?.phAddress = newValue?.phAddress?.copy()
        oldValue?.phAddress?.rtAddress = null
        oldValue?.phAddress?.rwAddress = null
        oldValue?.phAddress?.showList = showList
    }
}
