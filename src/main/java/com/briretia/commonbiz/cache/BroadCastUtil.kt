package com.briretia.commonbiz.cache

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.Broadcast
import com.briretia.core.network.ApiFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The announcements (broadcasts) the backend shows on a page, by the page's key: [fetchBroadcast]
 * gets the page's current one, [handleAction] runs its button, [removeBroadcast] forgets it when
 * the page closes.
 */
class BroadCastUtil(private val apiFactory: ApiFactory) {
    private val shown = HashMap<String, Broadcast>()

    /** Hands the page's announcement (null when there is none or it cannot be had) to [callback] on the main thread. */
    suspend fun fetchBroadcast(key: String, callback: (Broadcast?) -> Unit) {
        val broadcast = withContext(Dispatchers.IO) {
            runCatching { apiFactory.create(ApiService::class.java).getBroadcasts(key).data?.broadcasts?.firstOrNull() }.getOrNull()
        }
        synchronized(shown) { if (broadcast != null) shown[key] = broadcast else shown.remove(key) }
        withContext(Dispatchers.Main) { callback(broadcast) }
    }

    /** The button of [broadcast] was tapped: [onAction] gets what it does (DISMISS, URL) and its URL. */
    fun handleAction(key: String, broadcast: Broadcast, onAction: (String?, String?) -> Unit) {
        if (broadcast.cta.type == "DISMISS") synchronized(shown) { shown.remove(key) }
        onAction(broadcast.cta.type, broadcast.cta.url)
    }

    fun removeBroadcast(key: String) {
        synchronized(shown) { shown.remove(key) }
    }

    companion object {
        /** The key of the bank-account page's announcements. */
        fun key(): String = "BANK_ACCOUNT"
    }
}
