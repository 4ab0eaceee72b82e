/*
 * Pairs six web event constants with content strings identical to their names, so the constant
 * name and its content can serve as the same key.
 */
package com.briretia.paylater.widget.webview2.config

internal enum class WebDataQueryEnum(val content: String) {
    onPageStatusChanged("onPageStatusChanged"),
    onReceivedError("onReceivedError"),
    doUpdateVisitedHistory("doUpdateVisitedHistory"),
    onTitleChanged("onTitleChanged"),
    onProgressChanged("onProgressChanged"),
    updateOperationBtn("updateOperationBtn"),
}
