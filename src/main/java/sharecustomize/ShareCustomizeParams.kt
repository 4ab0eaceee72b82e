/*
 * How a page customises the share sheet it asks for: the sheet's title and the channels it keeps.
 */
package sharecustomize

import org.json.JSONObject

data class ShareCustomizeParams(val sheetTitle: String?, val channels: List<String>?) {
    companion object {
        /** Reads the "customize" object of a page's share params; null when it has none. */
        fun fromJson(params: JSONObject): ShareCustomizeParams? {
            val customize = params.optJSONObject("customize") ?: return null
            val channels = customize.optJSONArray("channels")?.let { array ->
                (0 until array.length()).map { array.optString(it) }
            }
            return ShareCustomizeParams(customize.optString("sheetTitle").ifEmpty { null }, channels)
        }
    }
}
