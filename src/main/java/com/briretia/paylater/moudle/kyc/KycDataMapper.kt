/*
 * Turns raw maps into CreditApplicationModule and PersonalInfo by a JSON round trip through
 * JsonUtils, then keeps the source map on the result as its dataTransparencyMap; a null map gives
 * a null PersonalInfo.
 */
package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.user.PersonalInfo
import com.briretia.core.utils.JsonUtils

object KycDataMapper {
    
    fun toCreditApplicationModule(module: Map<String, Any?>): CreditApplicationModule {
        return JsonUtils.toObject(JsonUtils.toJson(module), CreditApplicationModule::class.java).copy(
            dataTransparencyMap = module
        )
    }

    fun toPersonalInfo(map: Map<String, Any?>?): PersonalInfo? {
        return map?.let {
            JsonUtils.toObject(JsonUtils.toJson(it), PersonalInfo::class.java).apply {
                this.dataTransparencyMap = it
            }
        }
    }
}
