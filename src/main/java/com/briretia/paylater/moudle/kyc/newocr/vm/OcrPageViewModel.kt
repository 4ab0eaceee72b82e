package com.briretia.paylater.moudle.kyc.newocr.vm

import androidx.lifecycle.ViewModel
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType

/**
 * The OCR page's choices shared by its camera and gallery pages: the ID types the app offers and
 * which photo sides of a type may be taken again (the front always; the back when the type has one).
 */
class OcrPageViewModel : ViewModel() {
    fun getIdTypes(): List<IDType> = BridgeManager.getInstance().getAppConfig().getIdTypeOptions(null)

    fun isFrontRetakable(type: String): Boolean = getIdTypes().any { it.type == type }

    fun isBackRetakable(type: String): Boolean = getIdTypes().any { it.type == type && it.hasBack }
}
