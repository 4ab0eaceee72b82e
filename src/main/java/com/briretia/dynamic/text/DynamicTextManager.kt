package com.briretia.dynamic.text

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Central coordinator for custom-language APK text.
 *
 * The manager validates and loads a dynamic APK, stores the text that differs from the app's
 * own string resources, and serves lookups from that cache.
 */
object DynamicTextManager {

    // Coroutine-level mutual exclusion, not a process-wide thread block.
    private val mutex = Mutex()

    /**
     * Relative paths are joined to the canonical files directory and absolute paths are used as
     * given; both are made canonical before the containment check, so a path such as
     * "../other.apk" resolves outside the directory and fails it. Both require calls throw
     * IllegalArgumentException, which loadApkSafely turns into a failed Result.
     */
    private fun resolveApkFile(context: Context, path: String): File {
        val filesDir = context.filesDir.canonicalFile
        val requestedFile = File(path)
        val apkFile = if (requestedFile.isAbsolute) {
            requestedFile.canonicalFile
        } else {
            File(filesDir, requestedFile.path).canonicalFile
        }

        require(isInsideDirectory(filesDir, apkFile)) {
            "Dynamic APK must be inside ${filesDir.path}"
        }
        require(apkFile.isFile) { "Dynamic APK does not exist: ${apkFile.absolutePath}" }
        return apkFile
    }

    /**
     * Appending the separator before the prefix test stops a sibling directory from matching: with
     * a directory "/a/files", the target "/a/files2/x.apk" does not start with "/a/files/" and is
     * rejected. A target equal to the directory itself is accepted.
     */
    private fun isInsideDirectory(directory: File, target: File): Boolean {
        return target.path == directory.path ||
                target.path.startsWith(directory.path + File.separator)
    }

    private fun getAppPackageName(context: Context): String = context.packageName

    /**
     * All state-changing calls run through here on the dispatcher from Dispatchers.b(). The mutex
     * serializes them, so two locale or APK changes never rebuild the cache at once. Mutex is not
     * reentrant, so a block passed here must not call runUpdate again or it would suspend forever.
     */
    private suspend fun <T> runUpdate(block: suspend () -> T): T = withContext(Dispatchers.b()) {
        mutex.withLock { block() }
    }

    // Resolves and loads the APK, logging any failure.
    private fun loadApkSafely(context: Context, path: String): Result<DynamicApkInfo> {
        return runCatching {
            buildDynamicTextMap(context, resolveApkFile(context, path).absolutePath)
        }.onFailure {
            Log.d(LOG_TAG, "set Dynamic Apk Error: ${it.localizedMessage}")
        }
    }

    // Keeps only the APK text that differs from the resource defaults and passes validation.
    private fun buildDynamicTextMap(context: Context, path: String): DynamicApkInfo {
        // Only keys the app defines as string resources are requested from the APK, so extra APK
        // strings are ignored.
        val textEntries = ResourceTextEntries.read(context)
        val keys = textEntries.map { it.key }
        val loaded = ApkLoader.load(
            context = context,
            apkFilePath = path,
            keys = keys,
        )
        // For example, a default of "Pay" with APK text "Pay" is dropped as unchanged. APK text
        // "Bayar" is kept only if TextValidator.isSafe accepts it. A key absent from the APK
        // yields null and is skipped.
        val dynamicText = textEntries
            .mapNotNull { entry ->
                loaded.translations[entry.key]
                    ?.takeIf { it != entry.defaultText }
                    ?.takeIf { TextValidator.isSafe(entry.defaultText, it) }
                    ?.let { entry.key to it }
            }
            .toMap()

        // The cache is tagged with the APK package time and the current locale tag, and the
        // returned info reports the same entry count that was written.
        val localeTag = PropertiesTextDiffStore.getLocaleTag(context)
        val cacheFile = PropertiesTextDiffStore.writeCache(
            context = context,
            packageTime = loaded.packageTime,
            locale = localeTag,
            overrides = dynamicText,
        )
        Log.d(
            LOG_TAG,
            "set Dynamic Apk Success. locale = $localeTag dynamic size = ${dynamicText.size}"
        )
        return DynamicApkInfo(
            dynamicTextCount = dynamicText.size,
            resourcesPackageTime = loaded.packageTime,
            cacheFile = cacheFile,
        )
    }

    /**
     * Builds a complete map over every resource key on each call, so callers see APK text where it
     * differs and the built-in text everywhere else.
     */
    fun getDynamicTextMap(context: Context): Map<String, String> {
        val overrides = PropertiesTextDiffStore.readOverrides(context)
        // The cache holds only differing text; other keys fall back to the resource defaults.
        return ResourceTextEntries.read(context)
            .associate { entry -> entry.key to (overrides[entry.key] ?: entry.defaultText) }
    }

    suspend fun refreshIfLocaleChanged(context: Context): Result<DynamicApkInfo?> = runUpdate {
        Log.d(LOG_TAG, "refreshIfLocaleChanged")
        runCatching {
            // A fresh cache, or no recorded APK path, ends here with a successful null meaning
            // nothing was reloaded.
            if (PropertiesTextDiffStore.isCacheFresh(context)) return@runCatching null

            val apkPath = AnimationOffsets.getAppliedApkPath(context) ?: return@runCatching null
            PropertiesTextDiffStore.clearCache()
            // getOrThrow rethrows a load failure so the outer runCatching reports it as this
            // call's failure.
            loadApkSafely(context, apkPath).getOrThrow()
        }.onFailure {
            Log.d(LOG_TAG, "refresh If Locale Changed: ${it.localizedMessage}")
        }
    }

    fun getLocalizedResourceText(context: Context, id: Int): CharSequence? {
        // getResourceTypeName throws for unknown ids; runCatching turns that into null. Non-string
        // resources and resources from other packages also give null.
        val key = runCatching {
            val resources = context.resources
            if (resources.getResourceTypeName(id) != "string") return@runCatching null
            if (resources.getResourcePackageName(id) != getAppPackageName(context)) {
                return@runCatching null
            }
            resources.getResourceEntryName(id)
        }.getOrNull() ?: return null
        // Returns null when the key has no override, leaving the caller to use the normal resource
        // text.
        return PropertiesTextDiffStore.readOverrides(context)[key]
    }

    suspend fun setCurrentLocale(context: Context, locale: Locale): Result<DynamicApkInfo> = runUpdate {
        Log.d(LOG_TAG, "setCurrentLocale")
        runCatching {
            // Load with a context configured for the target locale.
            val localeConfiguration = Configuration(context.resources.configuration)
            localeConfiguration.setLocale(locale)
            val localeContext = context.createConfigurationContext(localeConfiguration)

            // The path is read through the locale context, and a missing path fails the call
            // instead of returning null.
            val apkPath = AnimationOffsets.getAppliedApkPath(localeContext)
                ?: throw IllegalStateException("No dynamic APK has been applied")
            PropertiesTextDiffStore.clearCache()
            loadApkSafely(localeContext, apkPath).getOrThrow()
        }
    }.onFailure {
        Log.d(LOG_TAG, "set Current Locale: ${it.localizedMessage}")
    }

    // The caller must pass a path inside the application's files directory.
    // Paths outside it are rejected by resolveApkFile.
    suspend fun setDynamicApkFromAsset(
        context: Context,
        apkRelativePath: String,
    ): Result<DynamicApkInfo> = runUpdate {
        Log.d(LOG_TAG, "setDynamicApkFromAsset")
        // loadApkSafely already logs a failure, so a failed load is logged twice.
        val result = loadApkSafely(context, apkRelativePath)
            .onFailure {
                Log.d(LOG_TAG, "set Dynamic Apk From Apk: ${it.localizedMessage}")
            }
        if (result.isSuccess) {
            // The path is stored as passed, not as resolved, and only after a successful load.
            // Later refreshes resolve it again against the files directory.
            AnimationOffsets.saveAppliedApkPath(context, apkRelativePath)
        }
        result
    }

    private const val LOG_TAG = "dynamic-resource"
}
