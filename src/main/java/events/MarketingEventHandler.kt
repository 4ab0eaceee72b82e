package events

import com.briretia.paylater.share.executor.ShareTargetType
import com.google.gson.JsonObject

/** Receives a share sheet's channel tap with the marketing context's event params. */
fun interface MarketingEventHandler {
    operator fun invoke(params: JsonObject?, channelCode: String, targetType: ShareTargetType)
}
