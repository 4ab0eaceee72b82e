package com.briretia.paylater.moudle.kyc.ocr

import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.BridgeUtils
import com.briretia.core.bridge.bean.IDType

// Supplies the ID types available for the current bridge.
object IdTypesProvider : () -> List<IDType> {
    override fun invoke(): List<IDType> {
        // Reads the bridge on every call, so the list follows whichever bridge is current.
        return BridgeUtils.getIdTypes(BridgeManager.instance.getBridge())
    }
}
