package com.briretia.paylater.moudle.kyc.ocr

import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType

// Supplies the ID types the app config offers.
object IdTypesProvider : () -> List<IDType> {
    override fun invoke(): List<IDType> {
        // Reads the app config on every call, so the list follows whichever config is current.
        return BridgeManager.getInstance().getAppConfig().getIdTypeOptions(null)
    }
}
