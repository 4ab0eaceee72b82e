package com.briretia.paylater.weboffline

import com.briretia.paylater.work.BaseWorker
import com.briretia.paylater.work.WorkData
import com.briretia.paylater.work.WorkErrors
import com.blankj.utilcode.util.FileUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import workresult.WorkFailure
import workresult.WorkResult
import workresult.WorkSuccess
import java.io.File

/**
 * The legacy update's download step: fetches "key_down_load_url" into the version's temp folder
 * ("key_file_path_temp"), under the URL's last segment, and fails when the file's MD5 differs from
 * "key_file_md5" (when one is given), so the patch and unzip steps after it never run.
 */
class DownloadWorker(builder: Builder) : BaseWorker(builder) {

    class Builder : BaseWorker.Builder() {
        override fun build(): BaseWorker = DownloadWorker(this)
    }

    override suspend fun doWork(): WorkResult {
        val url = inputData.getString("key_down_load_url").orEmpty()
        val dir = File(inputData.getString("key_file_path_temp").orEmpty())
        val md5 = inputData.getString("key_file_md5").orEmpty()
        val target = File(dir, url.substringAfterLast('/').substringBefore('?'))
        return try {
            dir.mkdirs()
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) error("download answered HTTP ${response.code}")
                target.outputStream().use { body.byteStream().copyTo(it) }
            }
            if (md5.isNotEmpty() && !FileUtils.getFileMD5ToString(target).equals(md5, ignoreCase = true)) {
                error("md5 of ${target.name} does not match")
            }
            WorkSuccess(WorkData.Builder().put("key_download_file_path", target.path).build())
        } catch (e: Exception) {
            Timber.tag("DownloadWorker").e(e, "%s", url)
            target.delete()
            WorkFailure(WorkData.Builder().putAll(WorkErrors.errorData(e.message ?: "download error")).build())
        }
    }
}
