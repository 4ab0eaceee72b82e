/*
 * Stand-in for the bank's 3DS / authorisation page, a host the app cannot reach here: instead of
 * showing the page, it asks the page's address (the backend stand-in serves it) whether the bank
 * approves, as the page would report after the user confirms there.
 */
package bankpage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object BankAuthPage {
    private val client by lazy { OkHttpClient() }

    /** True when the bank page at [url] answers that the payment is approved. */
    suspend fun authenticate(url: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                JSONObject(resp.body?.string().orEmpty()).optString("result") == "APPROVED"
            }
        }.getOrDefault(false)
    }
}
