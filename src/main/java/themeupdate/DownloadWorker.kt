/*
 * Background worker that downloads a file over HTTP to a given path and checks it against an
 * expected hash. doWork reads the URL, target path and hash from inputData, removes any old file
 * and fetches through downloadFile. It returns WorkSuccess only when the hash of the written file
 * equals the expected one. Missing inputs or any thrown exception become a WorkFailure that
 * carries a KEY_ERROR_MESSAGE. The nested builder creates instances, and the companion holds the
 * data keys.
 */
package themeupdate

import com.briretia.core.network.exception.HttpException
import com.briretia.paylater.utils.calculateFileHash
import com.briretia.paylater.work.WorkData
import com.briretia.paylater.work.BaseWorker
import com.blankj.utilcode.util.FileUtils
import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import workresult.WorkFailure
import workresult.WorkResult
import workresult.WorkSuccess

class DownloadWorker(workTaskBuilder: DownloadWorkerBuilder) :
    BaseWorker(workTaskBuilder) {
    override suspend fun doWork(): WorkResult {
        val url = inputData.getString(KEY_DOWNLOAD_URL)
        val path = inputData.getString(KEY_SAVE_DIR)
        val hash = inputData.getString(KEY_FILE_HASH)

        // URL and path are checked first; without them there is nothing to fetch, so failure is
        // returned before any file work.
        return if (url == null || path == null) {
            val workDataBuilder = WorkData.Builder()
            workDataBuilder.put(KEY_ERROR_MESSAGE, "input params is null")
            return WorkFailure(workDataBuilder.build())
        } else {
            try {
                // An earlier file at the path is deleted so that the checks below see only freshly
                // downloaded bytes.
                if (FileUtils.isFileExists(path)) {
                    FileUtils.delete(path)
                }
                downloadFile(url, path)
                if (!File(path).exists()) {
                    throw Exception("File hash value not match")
                } else {
                    // A hash mismatch is thrown into the catch below, so every failure after the
                    // input check shares one message format.
                    if (calculateFileHash(File(path)) == hash) {
                        WorkSuccess()
                    } else {
                        throw Exception("File hash value not match")
                    }
                }
            } catch (e: Exception) {
                val workDataBuilder = WorkData.Builder()
                workDataBuilder.put(KEY_ERROR_MESSAGE, "Download file failed. message = ${e.message}")
                WorkFailure(workDataBuilder.build())
            }
        }

    }

    private fun downloadFile(url: String, path: String) {
        val client: OkHttpClient = OkHttpClient()
        val request: Request = Request.Builder().url(url).build()
        // execute blocks inside the suspend doWork. On a non-successful status the response is
        // closed before throwing.
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw HttpException(response.code, response.message)
        }
        // If the body is null, nothing is written, and doWork then finds no file and fails. use
        // closes both streams.
        response.body?.byteStream()?.use { input ->
            FileOutputStream(path).use { output ->
                input.copyTo(output)
            }
        }

    }

    class DownloadWorkerBuilder : BaseWorker.Builder() {
        override fun build(): BaseWorker {
            return DownloadWorker(this)
        }
    }

    companion object DownloadWorkerCompanion {
        const val KEY_DOWNLOAD_URL = "KEY_DOWNLOAD_URL"

        const val KEY_SAVE_DIR = "KEY_SAVE_DIR"

        const val KEY_FILE_HASH = "KEY_FILE_HASH"

        const val KEY_ERROR_MESSAGE = "KEY_ERROR_MESSAGE"
    }
}
