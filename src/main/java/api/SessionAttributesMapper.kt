/*
 * Encodes an a_2 value to a JSON string with kotlinx.serialization, then parses that string again
 * into an org.json JSONObject.
 */
package api

import com.moengage.core.internal.model.a_2
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal class SessionAttributesMapper {

    fun toJson(inSessionAttributes: a_2): JSONObject {
        val jsonStringEncoded = Json.encodeToString(inSessionAttributes)
        return JSONObject(jsonStringEncoded)
    }
}
