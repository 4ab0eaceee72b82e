/*
 * What the share sheet shows and shares: the content, the text/link channel rows, the image-mode
 * channel row and the analytics params the page gave. Parcelable, since the sheet carries it in its
 * arguments.
 */
package sharemodel

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/** One share target: [code] (e.g. WHATSAPP, COPY_LINK, SHARE_IMAGE, SAVE_IMAGE), its label and icon URL. */
data class ShareChannel(val code: String, val name: String, val icon: String?)

/** The text and link shared, the page's title, and the share image when the page assembled one. */
data class ShareContent(val text: String?, val url: String, val title: String?, val imageUri: Uri?)

data class ShareConfig(
    val content: ShareContent,
    val channelGroups: List<List<ShareChannel>>,
    val imageChannels: List<ShareChannel>,
    val params: Map<String, String>,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(content.text)
        dest.writeString(content.url)
        dest.writeString(content.title)
        Uri.writeToParcel(dest, content.imageUri)
        dest.writeInt(channelGroups.size)
        channelGroups.forEach { writeChannels(dest, it) }
        writeChannels(dest, imageChannels)
        dest.writeBundle(Bundle().apply { params.forEach { (k, v) -> putString(k, v) } })
    }

    companion object {
        private fun writeChannels(dest: Parcel, channels: List<ShareChannel>) {
            dest.writeInt(channels.size)
            channels.forEach { dest.writeString(it.code); dest.writeString(it.name); dest.writeString(it.icon) }
        }

        private fun readChannels(parcel: Parcel): List<ShareChannel> =
            List(parcel.readInt()) { ShareChannel(parcel.readString()!!, parcel.readString()!!, parcel.readString()) }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ShareConfig> {
            override fun createFromParcel(parcel: Parcel): ShareConfig {
                val content = ShareContent(
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString(),
                    Uri.CREATOR.createFromParcel(parcel) as Uri?,
                )
                val groups = List(parcel.readInt()) { readChannels(parcel) }
                val imageChannels = readChannels(parcel)
                val bundle = parcel.readBundle(ShareConfig::class.java.classLoader) ?: Bundle()
                val params = bundle.keySet().associateWith { bundle.getString(it).orEmpty() }
                return ShareConfig(content, groups, imageChannels, params)
            }

            override fun newArray(size: Int): Array<ShareConfig?> = arrayOfNulls(size)
        }
    }
}
