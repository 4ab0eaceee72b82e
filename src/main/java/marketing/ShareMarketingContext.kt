package marketing

import com.google.gson.JsonObject

/** The marketing campaign a share sheet belongs to; its taps are reported with [eventParams]. */
interface ShareMarketingContext {
    fun eventParams(): JsonObject?
}
