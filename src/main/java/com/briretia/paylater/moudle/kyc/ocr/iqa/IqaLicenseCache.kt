package com.briretia.paylater.moudle.kyc.ocr.iqa

import com.tencent.mmkv.MMKV

/** The IQA scanner's licence last accepted, kept on the device so it is fetched only when rejected. */
object IqaLicenseCache {
    private const val KEY = "iqa_service_licence"

    fun get(): String? = MMKV.mmkvWithID("ocr").decodeString(KEY)

    fun save(licence: String?) {
        MMKV.mmkvWithID("ocr").encode(KEY, licence)
    }
}
