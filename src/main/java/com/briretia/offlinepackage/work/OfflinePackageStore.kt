package com.briretia.offlinepackage.work

import com.briretia.offlinepackage.OffLineMode
import com.briretia.offlinepackage.exception.OfflineDownloadDataException
import com.briretia.offlinepackage.exception.OfflineUnzipException
import com.briretia.paylater.weboffline.WebOfflineVersion
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * The packages on disk: `<root>/<mode key>/<version>/` holds one unpacked version; a folder or
 * zip ending in "_temp" is work in progress and never counts as a version.
 */
internal class OfflinePackageStore(private val root: File) {

    fun modeDir(mode: OffLineMode): File = File(root, mode.key).apply { mkdirs() }

    fun versionDir(mode: OffLineMode, version: String): File = File(modeDir(mode), version)

    /** Complete versions on disk, a non-empty folder each. */
    fun versions(mode: OffLineMode): List<String> =
        modeDir(mode).listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.endsWith(TEMP) && !it.list().isNullOrEmpty() }
            .map { it.name }

    /** The newest complete version on disk, null when there is none. */
    fun newestVersion(mode: OffLineMode): String? =
        versions(mode).fold(null as String?) { best, v ->
            if (best == null || newer(v, best)) v else best
        }

    /** Downloads [url] into `<version>_temp.zip` and returns that file. */
    fun download(mode: OffLineMode, version: String, url: String): File {
        val target = File(modeDir(mode), "$version$TEMP.zip")
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            throw OfflineDownloadDataException("cannot open $url: ${e.message}", e)
        }
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            val status = connection.responseCode
            if (status !in 200..299) {
                throw OfflineDownloadDataException("download of $url answered HTTP $status")
            }
            val expected = connection.contentLengthLong
            connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            // A short body is a broken transfer, not a package.
            if (expected >= 0 && target.length() != expected) {
                target.delete()
                throw OfflineDownloadDataException("download of $url stopped at ${target.length()} of $expected bytes")
            }
            if (target.length() == 0L) {
                target.delete()
                throw OfflineDownloadDataException("download of $url is empty")
            }
            return target
        } catch (e: IOException) {
            target.delete()
            throw OfflineDownloadDataException("download of $url failed: ${e.message}", e)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Unpacks [zip] into `<version>_temp/`, then renames that to `<version>/`. Reading every entry
     * to its end checks each entry's CRC, so a damaged zip fails here and leaves nothing behind.
     * Entries that would land outside the folder are refused.
     */
    fun install(mode: OffLineMode, version: String, zip: InputStream): File {
        val temp = File(modeDir(mode), "$version$TEMP")
        temp.deleteRecursively()
        temp.mkdirs()
        var files = 0
        try {
            ZipInputStream(zip.buffered()).use { input ->
                while (true) {
                    val entry = input.nextEntry ?: break
                    val out = File(temp, entry.name)
                    if (!out.canonicalPath.startsWith(temp.canonicalPath + File.separator)) {
                        throw OfflineUnzipException("entry ${entry.name} leaves the package folder")
                    }
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { input.copyTo(it) }
                        files++
                    }
                }
            }
        } catch (e: OfflineUnzipException) {
            temp.deleteRecursively()
            throw e
        } catch (e: Exception) {
            temp.deleteRecursively()
            throw OfflineUnzipException("unzip of ${mode.key} $version failed: ${e.message}", e)
        }
        if (files == 0) {
            temp.deleteRecursively()
            throw OfflineUnzipException("package ${mode.key} $version holds no files")
        }
        val target = versionDir(mode, version)
        target.deleteRecursively()
        if (!temp.renameTo(target)) {
            temp.deleteRecursively()
            throw OfflineUnzipException("cannot move ${temp.path} to ${target.path}")
        }
        return target
    }

    /** Deletes every version folder and leftover of [mode] except [keep]. */
    fun prune(mode: OffLineMode, keep: String) {
        modeDir(mode).listFiles().orEmpty()
            .filter { it.name != keep }
            .forEach { it.deleteRecursively() }
    }

    companion object {
        private const val TEMP = "_temp"
        private const val TIMEOUT_MILLIS = 30_000

        /** True when [a] is a newer version than [b]; a version that does not parse is never newer. */
        fun newer(a: String?, b: String?): Boolean =
            !a.isNullOrEmpty() && runCatching { WebOfflineVersion.isNewerVersion(a, b.orEmpty()) }.getOrDefault(false)
    }
}
