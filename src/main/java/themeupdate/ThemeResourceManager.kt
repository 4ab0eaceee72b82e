/*
 * Keeps theme resource packages under the app's files directory in step with a ThemeConfig.
 * updateTheme checks the config and calls loadTheme. loadTheme stops early when an extracted
 * package's checklist still matches the cached checklist JSON, or when a job for the same hash is
 * working. Otherwise it queues an unzip, preceded by a download unless a zip with a matching hash
 * is already on disk. Jobs are queued in WorkerManager with the resource hash as key and then
 * started for that key, and the hash also names both the zip and the extraction directory.
 */
package themeupdate

import com.briretia.commonbiz.cache.CommonCache
import com.briretia.commonbiz.network.ThemeConfig
import com.briretia.paylater.utils.calculateFileHash
import com.briretia.paylater.work.WorkData
import com.briretia.paylater.work.WorkerExecuteStrategy
import com.briretia.paylater.work.WorkerManager
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import timber.log.Timber

class ThemeResourceManager {

    companion object {
        private const val THEME_RESOURCE_DIR = "theme_resource"

        private const val CHECKLIST_JSON_FILE_NAME = "checklist.json"
    }

    /**
     * Queues a DownloadWorker under the hash key with a 1000 ms delay. The same hash is passed as
     * the expected file hash that the worker verifies.
     */
    private fun enqueueDownload(url: String, fileHash: String, path: String){
        val taskBuilder = DownloadWorker.DownloadWorkerBuilder()
        val workDataBuilder = WorkData.Builder()
        workDataBuilder.put(DownloadWorker.KEY_DOWNLOAD_URL, url)
        workDataBuilder.put(DownloadWorker.KEY_FILE_HASH, fileHash)
        workDataBuilder.put(DownloadWorker.KEY_SAVE_DIR, path)
        val workData = workDataBuilder.build()
        val task = taskBuilder
            .setInputData(workData)
            .withDefaults()
            .setDelayMillis(1000)
            .build()
        WorkerManager.instance.enqueue(fileHash, task)
    }

    /**
     * Queues the unzip worker under the same key. The root-directory and checklist values passed
     * are bare names, not absolute paths.
     */
    private fun enqueueUnzip(fileHash: String, zipFilePath: String, unzipPath: String) {
        val taskBuilder = ThemeUnzipWorker.ThemeUnzipWorkerBuilder()
        val workDataBuilder = WorkData.Builder()
        workDataBuilder.put("KEY_ZIP_FILE_PATH", zipFilePath)
        workDataBuilder.put("KEY_UNZIP_FILE_PATH", unzipPath)
        workDataBuilder.put("KEY_THEME_RESOURCE_ROOT_PATH", THEME_RESOURCE_DIR)
        workDataBuilder.put("KEY_CHECKLIST_JSON_LOCAL_PATH", CHECKLIST_JSON_FILE_NAME)
        val workData = workDataBuilder.build()
        val task = taskBuilder
            .setInputData(workData)
            .withDefaults()
            .build()
        WorkerManager.instance.enqueue(fileHash, task)
    }

    /**
     * Compare two json struct, this function will consider attributes of newJson which are missing
     * in oldJson as wrong and ignore oldJson which has more attributes
     */
    private fun isSameJsonStructure(newJson: JsonObject, oldJson: JsonObject): Boolean {
        // Every key of newJson must exist in oldJson. An empty newJson passes this and the loop
        // below, so it matches any oldJson.
        if (newJson.keySet().isNotEmpty()) {
            newJson.keySet().forEach {
                if (!oldJson.keySet().contains(it)) return false
            }
        }
        newJson.keySet().forEach {
            val newElement = newJson.get(it)
            val oldElement = oldJson.get(it)
            // Nested objects recurse, so extra keys in old objects are ignored at every depth. For
            // example, new {a:{b:1}} against old {a:{b:1,c:2}} gives true.
            if (newElement.isJsonObject && oldElement.isJsonObject) {
                if (!isSameJsonStructure(newElement.asJsonObject, oldElement.asJsonObject)) {
                    return false
                }
            } else if (newElement.isJsonArray && oldElement.isJsonArray)  {
                val newArray = newElement.asJsonArray
                val oldArray = oldElement.asJsonArray
                // Arrays must have equal length and are compared position by position: object
                // pairs recurse and any other pair must be equal. So [1,2] against [1] or against
                // [2,1] gives false.
                if (newArray.size() != oldArray.size()) return false
                val arraySize = newArray.size()
                for (i in 0 until arraySize) {
                    val newArrayElement = newArray.get(i)
                    val oldArrayElement = oldArray.get(i)
                    if (newArrayElement.isJsonObject && oldArrayElement.isJsonObject) {
                        if (!isSameJsonStructure(newArrayElement.asJsonObject, oldArrayElement.asJsonObject)) {
                            return false
                        }
                    } else if (newArrayElement != oldArrayElement) return false
                }
            } else if (newElement.isJsonPrimitive || oldElement.isJsonPrimitive) {
                if (newElement != oldElement) return false
            } else {
                if (newElement != oldElement) return false
            }
        }
        return true
    }

    private fun loadTheme(resourceUrl: String, resourceHash: String) {
        // 1.Find resource in local
        val theme_resource_root_dir = Utils.getApp().applicationContext.filesDir.path + File.separator + THEME_RESOURCE_DIR
        // The root directory is created up front so that the later zip download has a parent
        // directory.
        FileUtils.createOrExistsDir(theme_resource_root_dir)
        // For example, hash abc gives extraction dir <filesDir>/theme_resource/abc, zip
        // <filesDir>/theme_resource/abc.zip and expected checklist
        // <filesDir>/theme_resource/abc/theme_resource/checklist.json.
        val specificResourcePath = theme_resource_root_dir + File.separator + resourceHash

        if (FileUtils.isFileExists(specificResourcePath)) {
            val localThemeResourcePath = File(specificResourcePath + File.separator + THEME_RESOURCE_DIR + File.separator + CHECKLIST_JSON_FILE_NAME)
            if (localThemeResourcePath.exists()) {

                // With no cached checklist JSON this check is skipped and the package is fetched
                // or extracted again. JSON that cannot be parsed on either side also falls
                // through.
                CommonCache.instance.getChecklistJson()?.let { checklistJson ->
                    val checklistJsonStr = localThemeResourcePath.inputStream().bufferedReader().use { it.readText() }
                    val checklistJsonLocalJObject = runCatching { JsonParser.parseString(checklistJsonStr).asJsonObject }.getOrNull()
                    val newChecklistJObject = runCatching { JsonParser.parseString(checklistJson).asJsonObject }.getOrNull()
                    // If checklist of the specific resource still the latest, just return is enough.
                    if (newChecklistJObject != null && checklistJsonLocalJObject != null && isSameJsonStructure(newChecklistJObject, checklistJsonLocalJObject)) return
                }
            }
        }

        // 2. Find resource in work manager
        val scheduler = WorkerManager.instance
        val workerState = scheduler.workState(resourceHash)
        // A job already working for this hash is left alone, so the same tasks are not queued
        // twice.
        if (workerState == "working") return

        // 3.Load resource by work manager
        val path = theme_resource_root_dir + File.separator + resourceHash + ".zip"
        // A zip whose content hash matches is reused and only extracted. A stale or corrupt zip
        // falls through to a new download, which deletes it first.
        if (FileUtils.isFileExists(path)) {
            val file = File(path)
            if (calculateFileHash(file) == resourceHash) {
                enqueueUnzip(resourceHash, path, specificResourcePath)
                WorkerManager.instance.execute(resourceHash, WorkerExecuteStrategy.EXECUTE_CURRENT_ONLY)
                return
            }
        }

        // The download is queued before the unzip under the same key, and then execution starts
        // for that key.
        enqueueDownload(resourceUrl, resourceHash, path)
        enqueueUnzip(resourceHash, path, specificResourcePath)
        WorkerManager.instance.execute(resourceHash, WorkerExecuteStrategy.EXECUTE_CURRENT_ONLY)
    }

    fun updateTheme(themeConfig: ThemeConfig?) {
        val resourceUrl = themeConfig?.resourceUrl
        val resourceHash = themeConfig?.resourceHash
        // A missing URL or hash clears the cached checklist JSON, so a later loadTheme cannot stop
        // early on an old package.
        if (resourceUrl.isNullOrEmpty() || resourceHash.isNullOrEmpty()) {
            CommonCache.instance.setChecklistJson(null)
        } else {
            try {
                loadTheme(resourceUrl, resourceHash)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }
}
