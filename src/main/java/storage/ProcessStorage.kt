package storage

import com.tencent.mmkv.MMKV

/** The app's MMKV stores, one per id. */
class ProcessStorage private constructor() {
    fun getMmkv(id: String): MMKV = MMKV.mmkvWithID(id)

    companion object {
        private val instance = ProcessStorage()

        @JvmStatic
        fun getInstance(): ProcessStorage = instance
    }
}
