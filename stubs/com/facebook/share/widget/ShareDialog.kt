// Stand-in for the Facebook share SDK's com.facebook.share.widget.ShareDialog (the SDK is not
// served). AUTOMATIC mode hands the quote and link to the Facebook app; without the app it opens
// Facebook's web share page for the link, as the SDK's web fallback does.
package com.facebook.share.widget

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.facebook.share.model.ShareLinkContent

class ShareDialog(private val fragment: Fragment) {
    enum class Mode { AUTOMATIC }

    fun show(content: ShareLinkContent, mode: Mode) {
        val link = content.contentUrl?.toString().orEmpty()
        val text = listOfNotNull(content.quote?.takeIf { it.isNotEmpty() }, link.takeIf { it.isNotEmpty() }).joinToString(" ")
        try {
            fragment.startActivity(
                Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(FACEBOOK_APP).putExtra(Intent.EXTRA_TEXT, text),
            )
        } catch (e: ActivityNotFoundException) {
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WEB_SHARE).buildUpon().appendQueryParameter("u", link).build()))
        }
    }

    private companion object {
        const val FACEBOOK_APP = "com.facebook.katana"
        const val WEB_SHARE = "https://www.facebook.com/sharer/sharer.php"
    }
}
