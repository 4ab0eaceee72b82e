package appconfig

import java.util.Locale

/** Path segments of the app's web pages: a region's pages sit under its lower-case code ("id/..."). */
object UrlSegments {
    fun toSegment(regionCode: String): String = regionCode.lowercase(Locale.ROOT)
}
