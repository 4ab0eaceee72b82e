/*
 * The styles of the style web page: each names the page that shows a web flow in its own look.
 */
package com.briretia.paylater.moudle.stylewebview

enum class StyleType(val styleName: String) {
    /** The PPOB bill-payment page (PpobWebViewFragment). */
    PpobStyle("ppob"),
}
