/*
 * Keeps per-locale text overrides in a properties file under the app's files directory, with an
 * in-memory copy in an atomic reference. writeCache stores the overrides together with two
 * metadata keys, package-time and cache-locale. It writes them to a temporary file and renames
 * that file over the cache. readOverrides returns the memory copy when its locale matches the
 * device's first locale. Otherwise it reloads the file and accepts it only if its package-time is
 * greater than the one in the bundled package.properties asset and its locale matches. clearCache
 * drops only the memory copy, so the next read goes back to the file.
 */
package com.briretia.dynamic.text

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Properties
import java.util.concurrent.atomic.AtomicReference

object PropertiesTextDiffStore {

    private data class CachedOverrides(
        val locale: String,
        val values: Map<String, String>
    )

    /**
     * Null until the first read or write; keeping the locale with the values lets a locale change
     * force a reload.
     */
    private val cachedOverrides = AtomicReference<CachedOverrides?>()

    fun getCacheFile(context: Context): File {
        return File(File(context.filesDir, "Cache"), "cache.properties")
    }

    fun clearCache() {
        cachedOverrides.set(null)
    }

    fun getLocaleTag(context: Context): String {
        // Only the first locale of the configuration is used, for example "en-US"; reading and
        // validation both compare against this tag.
        return context.resources.configuration.locales[0].toLanguageTag()
    }

    fun isCacheFresh(context: Context): Boolean {
        val file = getCacheFile(context)
        if (!file.isFile) return false
        val properties = runCatching {
            Properties().apply {
                file.inputStream().use(::load)
            }
        }.getOrNull() ?: return false
        return isCacheValid(context, properties)
    }

    fun getPackageName(context: Context): String? {
        return runCatching {
            Properties().apply {
                context.assets.open("package.properties")
                    .reader(StandardCharsets.UTF_8)
                    .use(::load)
            }.getProperty("package-name")
        }.getOrNull()
    }

    fun readOverrides(context: Context): Map<String, String> {
        val locale = getLocaleTag(context)
        val previous = cachedOverrides.get()
        // Fast path that returns without touching the disk.
        previous?.takeIf { it.locale == locale }?.let { return it.values }

        val file = getCacheFile(context)
        val values = if (!file.isFile) {
            emptyMap()
        } else {
            val properties = runCatching {
                Properties().apply {
                    file.inputStream().use(::load)
                }
            }.getOrNull()
            // A missing, unreadable or stale file yields an empty map, which is still cached for
            // this locale.
            if (properties == null || !isCacheValid(context, properties)) {
                emptyMap()
            } else {
                // Metadata keys and empty values are skipped, so only text overrides are returned.
                properties.stringPropertyNames()
                    .asSequence()
                    .filterNot(::isMetadataKey)
                    .mapNotNull { key -> readOverride(properties, key) }
                    .toMap()
            }
        }
        val candidate = CachedOverrides(locale, values)
        // Another thread may have replaced the cache meanwhile; prefer its values if the locale matches.
        if (cachedOverrides.compareAndSet(previous, candidate)) {
            return values
        }
        return cachedOverrides.get()?.takeIf { it.locale == locale }?.values ?: values
    }

    @Throws(IOException::class)
    fun writeCache(
        context: Context,
        packageTime: Long,
        locale: String,
        overrides: Map<String, String>
    ): File {
        val hostPackageTime = readPackageTime(context)
            ?: throw IllegalArgumentException("Host APK is missing a valid assets/package.properties package-time")
        // With a host package-time of 100, this accepts 101 but rejects 100 or 99, the same rule
        // isCacheValid applies when reading.
        require(packageTime > hostPackageTime) {
            "Dynamic package-time $packageTime does not match host package-time $hostPackageTime"
        }
        val cacheFile = getCacheFile(context)
        // Empty values are dropped here just as readOverride drops them when reading, so the file
        // and the memory copy agree.
        val cleanOverrides = overrides
            .filterValues { it.isNotEmpty() }
            .toMap(linkedMapOf())

        cacheFile.parentFile?.mkdirs()
        val dynamicProperties = Properties().apply {
            setProperty("package-time", packageTime.toString())
            setProperty("cache-locale", locale)
            cleanOverrides.forEach { (key, value) -> setProperty(key, value) }
        }
        val tmpFile = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
        tmpFile.outputStream().use { out ->
            dynamicProperties.store(out, "Dynamic text diff")
            // Forces the bytes to the storage device before the rename, so the data is on disk
            // before it replaces the cache.
            out.fd.sync()
        }
        if (!tmpFile.renameTo(cacheFile)) {
            tmpFile.delete()
            throw IllegalStateException("Unable to replace dynamic text cache")
        }
        // This runs only after the rename succeeds; readOverrides returns this copy only while the
        // given locale equals the device locale.
        cachedOverrides.set(CachedOverrides(locale, cleanOverrides))
        return cacheFile
    }

    private fun readPackageTime(context: Context): Long? {
        return runCatching {
            val hostProperties = Properties().apply {
                context.assets.open("package.properties")
                    .reader(StandardCharsets.UTF_8)
                    .use(::load)
            }
            hostProperties.getProperty("package-time")?.toLongOrNull()
        }.getOrNull()
    }

    private fun isCacheValid(context: Context, properties: Properties?): Boolean {
        // A missing or non-numeric time on either side makes the cache invalid.
        val packageTime = properties?.getProperty("package-time")?.toLongOrNull() ?: return false
        val hostPackageTime = readPackageTime(context) ?: return false
        return packageTime > hostPackageTime &&
            properties.getProperty("cache-locale") == getLocaleTag(context)
    }

    private fun isMetadataKey(key: String): Boolean {
        return key == "package-time" || key == "cache-locale"
    }

    private fun readOverride(properties: Properties, key: String): Pair<String, String>? {
        return properties.getProperty(key)
            ?.takeIf { it.isNotEmpty() }
            ?.let { key to it }
    }
}
