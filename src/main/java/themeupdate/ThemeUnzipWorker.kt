package themeupdate

import com.briretia.paylater.work.BaseWorker
import com.briretia.paylater.work.WorkData
import com.briretia.paylater.work.WorkErrors
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ZipUtils
import java.io.File
import timber.log.Timber
import workresult.WorkFailure
import workresult.WorkResult
import workresult.WorkSuccess

/**
 * The theme pack's unzip step, run after [DownloadWorker] under the same key: unpacks
 * "KEY_ZIP_FILE_PATH" into "KEY_UNZIP_FILE_PATH" and fails (removing the half-written folder) unless
 * the pack holds its checklist at <root>/<checklist> ("KEY_THEME_RESOURCE_ROOT_PATH",
 * "KEY_CHECKLIST_JSON_LOCAL_PATH"), the file [ThemeResourceManager] checks next time.
 */
class ThemeUnzipWorker(builder: ThemeUnzipWorkerBuilder) : BaseWorker(builder) {

    override suspend fun doWork(): WorkResult {
        val zipPath = inputData.getString("KEY_ZIP_FILE_PATH")
        val unzipPath = inputData.getString("KEY_UNZIP_FILE_PATH")
        if (zipPath == null || unzipPath == null) return failure("input params is null")
        return try {
            FileUtils.delete(unzipPath)
            ZipUtils.unzipFile(zipPath, unzipPath)
            val checklist = File(
                unzipPath + File.separator + inputData.getString("KEY_THEME_RESOURCE_ROOT_PATH") +
                    File.separator + inputData.getString("KEY_CHECKLIST_JSON_LOCAL_PATH")
            )
            if (!checklist.isFile) error("checklist missing in ${File(zipPath).name}")
            WorkSuccess()
        } catch (e: Exception) {
            Timber.e(e)
            FileUtils.delete(unzipPath)
            failure("Unzip theme failed. message = ${e.message}")
        }
    }

    private fun failure(message: String) = WorkFailure(WorkData.Builder().putAll(WorkErrors.errorData(message)).build())

    class ThemeUnzipWorkerBuilder : BaseWorker.Builder() {
        override fun build(): BaseWorker = ThemeUnzipWorker(this)
    }
}
