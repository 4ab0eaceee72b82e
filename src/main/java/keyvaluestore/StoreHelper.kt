/*
 * Named key-value stores (one file each) for values pages and screens keep between runs.
 */
package keyvaluestore

import android.content.Context
import com.blankj.utilcode.util.Utils

class StoreHelper private constructor() {
    fun getStore(name: String): Store = Store(name)

    class Store(name: String) {
        private val prefs = Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE)

        fun getString(key: String): String? = prefs.getString(key, null)

        /** True when the value was written. */
        fun putString(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()

        fun remove(key: String) {
            prefs.edit().remove(key).apply()
        }
    }

    companion object {
        private val instance = StoreHelper()

        fun getInstance(): StoreHelper = instance
    }
}
