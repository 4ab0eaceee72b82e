/*
 * Downloads a file for the web bridge, shares it if asked, then reports the result twice on the
 * main thread. The download itself runs in whatever context the caller provides; only sharing and
 * the two reports switch to Dispatchers.Main. The outcome is kept in status, realPath and
 * errorMsg, and both reports read these, so they always agree.
 */
package com.briretia.paylater.widget.webview2.bridge.handler

import androidx.fragment.app.FragmentActivity
import com.briretia.core.utils.FileDownloader
import com.briretia.core.utils.FileShareUtils
import com.briretia.paylater.widget.webview.common.DownloadStatus
import com.briretia.paylater.widget.webview2.bridge.DownloadFileType
import com.briretia.paylater.widget.webview2.bridge.DownloadRequestParams
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber
import wendu.dsbridge.a_2

suspend fun JsCallBackHandler.downloadFileTask(
    requestParams: DownloadRequestParams,
    savedPath: String,
    context: FragmentActivity,
    handler: a_2,
) {
    // Stays null unless the download returns normally, so a failure report carries a null path;
    // errorMsg is only set on failure.
    var realPath: String? = null
    var errorMsg: String? = null

    // Any Throwable from the download becomes failedStatus with its message; nothing is rethrown.
    val status = try {
        FileDownloader.download(requestParams.url, savedPath)
        realPath = savedPath
        Timber.i("downloadFile: download OK url=%s size=%d", requestParams.url, File(savedPath).length())
        DownloadStatus.successStatus
    } catch (e: Throwable) {
        Timber.d(e, "downloadFile: download FAILED url=%s", requestParams.url)
        errorMsg = e.message
        DownloadStatus.failedStatus
    }

    withContext(Dispatchers.Main) {
        // Sharing needs both success and DownloadAndShare; for example, a failed DownloadAndShare
        // skips sharing but is still reported.
        if (status == DownloadStatus.successStatus && requestParams.downloadFileType == DownloadFileType.DownloadAndShare) {
            Timber.i("downloadFile: about to share, file exists=%b", File(savedPath).exists())
            FileShareUtils.shareFile(context, savedPath)
        }

        // Notify the page first, then complete the bridge call
        webView.t(
            "downloadCallback", arrayOf(
                JSONObject(
                    mapOf(
                        "type" to "download",
                        "filePath" to realPath,
                        "url" to requestParams.url,
                        "errorMsg" to errorMsg,
                        "status" to status
                    )
                )
            )
        )

        // Sends the same status and error as the page notification, but under the key path rather
        // than filePath.
        handler.a(
            JSONObject(
                mapOf(
                    "status" to status,
                    "path" to realPath,
                    "errorMsg" to errorMsg
                )
            )
        )
    }
}
