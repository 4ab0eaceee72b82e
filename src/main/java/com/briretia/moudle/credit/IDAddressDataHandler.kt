/*
 * Writes a chosen address into a form field, sets its rule text and fills each sub-field from the
 * same address.
 */
package com.briretia.moudle.credit

import com.briretia.commonbiz.network.ModuleField
import com.briretia.commonbiz.user.AddressInfo
import com.briretia.paylater.moudle.kyc.datahandler.IAddressDataHandler
import com.briretia.paylater.moudle.kyc.personalinfo.fillSubFieldAddress
import timber.log.Timber

class IDAddressDataHandler : IAddressDataHandler {
    override fun handleData(field: ModuleField, address: AddressInfo) {
        field.phAddress = address
        // Skipped when checkRule is null; each sub-field is filled through fillSubFieldAddress
        // with the second argument true.
        field.checkRule?.text = address.assembleToString()
        field.subFields?.forEach {
            Timber.d("assembleSubFieldsUploadData--useAddressName")
            it.fillSubFieldAddress(address, true)
        }
    }
}
