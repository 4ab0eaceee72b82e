package com.briretia.core.bridge.bean

/**
 * A scan guide: what the backend says about a code it refused ([code], [message]) and the line
 * ([biz]) it was scanned for; an empty [code] is the plain "how to scan" guide.
 */
data class QrScanGuideData(
    var code: String? = null,
    val message: QrScanGuideMessage? = null,
    var biz: QrScanBiz? = null,
)

/** The guide's title, text and buttons. */
data class QrScanGuideMessage(
    val title: String? = null,
    val body: String? = null,
    val buttons: List<QrScanGuideButton>? = null,
)

/** A guide button: its [text], and the link it opens ([actionUrl]; none closes the guide). */
data class QrScanGuideButton(
    val text: String? = null,
    val actionUrl: String? = null,
)

/** One line of a guide's list. */
data class QrScanGuideBody(val body: String? = null)
