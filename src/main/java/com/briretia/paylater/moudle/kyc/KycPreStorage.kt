/*
 * Keeps flow data per flow id as JSON in one MMKV store for KYC flow data: save encodes the
 * wrapper, load decodes it and remove deletes the entry.
 */
package com.briretia.paylater.moudle.kyc

import com.briretia.core.utils.JsonUtils
import com.briretia.flowenginelib.FlowDataWrapper
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import flowstorage.FlowDataStorage
import storage.ProcessStorage

class KycPreStorage : FlowDataStorage {
    companion object {
        private fun createMmkv(): MMKV {
            return ProcessStorage.getInstance().getMmkv("mmkv_name_kyc_flow_data")
        }

    }

    /**
     * The store is opened on first use, not when the object is built.
     */
    private val mmkvDelegate = lazy { createMmkv() }
    private val mmkv: MMKV get() = mmkvDelegate.value

    override fun saveFlowData(flowId: String, flowDataWrapper: FlowDataWrapper) {
        mmkv.encode(flowId, JsonUtils.toJson(flowDataWrapper))
    }

    override fun loadFlowData(flowId: String): FlowDataWrapper? {
        // A missing entry, or any failure to read or parse it, gives null.
        return runCatching {
            val dataType = object : TypeToken<FlowDataWrapper>() {}.type
            val js = mmkv.decodeString(flowId)
            js?.let { JsonUtils.fromJson<FlowDataWrapper>(it, dataType!!) }
        }.getOrNull()
    }

    fun removeFlowData(flowId: String) {
        mmkv.remove(flowId)
    }
}
