package com.briretia.core.analytics

import android.os.Parcel
import android.os.Parcelable
import proto.Page

/**
 * A page as the tracker sees it: the proto page name plus its string params (pageShowId,
 * pageSessionId, initialUrl ...). It becomes the location or the target of an event, and is
 * Parcelable so a screen can hand its location on through fragment arguments.
 */
data class PageInfo(
    val pageName: Page.PageName = Page.PageName.PageNull,
    val params: Map<String, String>? = null,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(pageName.number)
        // -1 marks null params, so a page without params comes back as null, not as an empty map.
        val map = params
        if (map == null) {
            dest.writeInt(-1)
        } else {
            dest.writeInt(map.size)
            map.forEach { (key, value) ->
                dest.writeString(key)
                dest.writeString(value)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<PageInfo> {
        override fun createFromParcel(source: Parcel): PageInfo {
            // A number this build does not know reads back as PageNull.
            val pageName = Page.PageName.forNumber(source.readInt()) ?: Page.PageName.PageNull
            val size = source.readInt()
            val params = if (size < 0) {
                null
            } else {
                LinkedHashMap<String, String>(size).apply {
                    repeat(size) { put(source.readString().orEmpty(), source.readString().orEmpty()) }
                }
            }
            return PageInfo(pageName, params)
        }

        override fun newArray(size: Int): Array<PageInfo?> = arrayOfNulls(size)
    }
}

/** The page a screen reports for its events. */
typealias AnalyticsPage = PageInfo

/** The page an event happens on (an event's location). */
typealias AnalyticsLocation = PageInfo
