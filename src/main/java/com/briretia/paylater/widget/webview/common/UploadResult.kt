/*
 * What WebViewUploadFileDelegate made of a page's transferFile: the backend took the file
 * (Success, with its answer) or not (Failure); [nativeCode] is the page's code for it.
 */
package com.briretia.paylater.widget.webview.common

sealed class UploadResult(val nativeCode: String) {
    class Success(val resultJson: Any?) : UploadResult("SUCCESS")

    class Failure : UploadResult("FAILED")
}
