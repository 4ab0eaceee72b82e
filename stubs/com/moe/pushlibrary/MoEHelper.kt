/*
 * Stand-in for MoEngage's MoEHelper (a marketing-engagement service that the registry does not serve
 * and that is not rebuilt here): the user's id and attributes are kept in memory.
 */
package com.moe.pushlibrary

import android.content.Context

class MoEHelper private constructor() {
    var uniqueId: String? = null
        private set

    val userAttributes = mutableMapOf<String, Any?>()

    fun setUniqueId(id: String) {
        uniqueId = id
    }

    fun setUserAttribute(name: String, value: Any?) {
        userAttributes[name] = value
    }

    companion object {
        private val instance = MoEHelper()

        @JvmStatic
        fun getInstance(context: Context): MoEHelper = instance
    }
}
