/*
 * Copies an image behind a content URI into the device's public Pictures collection and reports
 * the outcome as a SaveResult value instead of throwing. The entry points first check that the
 * fragment and activity are still alive. On Android Q and later they write straight through
 * MediaStore. On older versions they first suspend on a storage permission request through
 * AtomePermission, whose answer resumes them; if the caller is cancelled, a later answer is
 * dropped. The copy itself runs on the IO dispatcher, after the MIME type and file extension have
 * been resolved.
 */
package com.briretia.paylater.share.ui

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.briretia.commonbiz.permission.AtomePermission
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber

class ShareImageGallerySaver {
    /**
     * Internal outcome of the permission step; save maps each value to SUCCESS after saving,
     * PERMISSION_DENIED or PERMISSION_REQUEST_FAILED.
     */
    internal enum class PermissionResult { GRANTED, DENIED, REQUEST_FAILED }

    /**
     * NOT_IMAGE means no image MIME type could be found for the source, either from the resolver
     * or from decoding the header.
     */
    enum class SaveResult { SUCCESS, NOT_IMAGE, FAILED, PERMISSION_DENIED, PERMISSION_REQUEST_FAILED }

    companion object {
        /**
         * Keys are lowercase, so lookups must lowercase the MIME type first.
         */
        private val mimeToExtension = mapOf(
            "image/jpeg" to "jpg",
            "image/png" to "png",
            "image/webp" to "webp",
            "image/gif" to "gif",
            "image/heic" to "heic",
            "image/heif" to "heif",
            "image/bmp" to "bmp"
        )

        /**
         * Takes the first non-empty answer from three sources in turn: the fixed map, the platform
         * MimeTypeMap, then the text after the last dot of the path segment. It falls back to jpg.
         * For example, image/PNG gives png from the map. For image/x-foo with segment photo.JPEG,
         * if MimeTypeMap has no entry, the result is jpeg. With a null segment it is jpg.
         */
        fun getFileExtension(lastPathSegment: String?, mimeType: String): String {
            return mimeToExtension[mimeType.lowercase(Locale.US)]
                ?: runCatching { MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?.lowercase(Locale.US)
                ?: lastPathSegment.orEmpty()
                    .substringAfterLast('.', missingDelimiterValue = "")
                    .takeIf { it.isNotEmpty() }
                    ?.lowercase(Locale.US)
                ?: "jpg"
        }
    }

    /**
     * Resolves the MIME type of the URI, falling back to decoding the image bounds.
     * Only image MIME types are returned.
     **/
    private fun resolveImageMimeType(context: Context, uri: Uri): String? {
        val contentResolver = context.contentResolver
        // getType can return null or a non-image type; both cases fall through to decoding the
        // stream.
        val mimeType = contentResolver.getType(uri)
        if (!mimeType.isNullOrBlank() && mimeType.startsWith("image/")) {
            return mimeType
        }
        return runCatching {
            // Decode only the bounds to detect the image type
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A null stream leaves outMimeType unset, so the result is null. Any exception is
            // swallowed by runCatching and also gives null, which saveImage reports as NOT_IMAGE.
            contentResolver.openInputStream(uri)?.use {
                // With inJustDecodeBounds set, only the header is read to fill outMimeType and no
                // pixels are decoded.
                BitmapFactory.decodeStream(it, null, options)
            }
            options.outMimeType?.takeIf { it.startsWith("image/") }
        }.getOrNull()
    }

    // Check if the activeness is appropriate before performing async operations.
    private fun isActivityAlive(activity: FragmentActivity): Boolean {
        // All three must hold; a finishing or destroyed activity, or one below CREATED, makes the
        // callers return FAILED.
        return !activity.isFinishing &&
            !activity.isDestroyed &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)
    }

    private fun isFragmentAlive(fragment: Fragment): Boolean {
        // isAdded is false once the fragment is detached, so a fragment removed while the caller
        // was suspended returns FAILED before its activity is read.
        return fragment.isAdded && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)
    }

    suspend fun saveFromFragment(fragment: Fragment, uri: Uri): SaveResult {
        if (!isFragmentAlive(fragment)) return SaveResult.FAILED

        // A detached fragment has no activity, which also maps to FAILED.
        val activity = fragment.activity ?: return SaveResult.FAILED
        if (!isActivityAlive(activity)) return SaveResult.FAILED

        // The fragment is passed as the lifecycle owner, so the permission observer is tied to the
        // fragment's lifecycle rather than the activity's.
        return save(fragment, activity, uri)
    }

    suspend fun save(
        lifecycleOwner: LifecycleOwner,
        activity: FragmentActivity,
        uri: Uri,
        fileName: String? = null,
    ): SaveResult {
        if (!isActivityAlive(activity)) return SaveResult.FAILED
        // Only the application context is passed on, so the background copy keeps no reference to
        // the activity.
        val applicationContext = activity.applicationContext ?: return SaveResult.FAILED

        // From Q on, inserting into MediaStore needs no storage permission, so the request is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveImageToGallery(applicationContext, uri, fileName)
        }

        return when (requestPhotoPermission(lifecycleOwner, activity, applicationContext)) {
            PermissionResult.GRANTED -> saveImageToGallery(applicationContext, uri, fileName)
            PermissionResult.DENIED -> SaveResult.PERMISSION_DENIED
            PermissionResult.REQUEST_FAILED -> SaveResult.PERMISSION_REQUEST_FAILED
        }
    }

    // Suspends until AtomePermission answers the storage permission request
    @Suppress("TooGenericExceptionCaught")
    private suspend fun requestPhotoPermission(
        lifecycleOwner: LifecycleOwner,
        activity: FragmentActivity,
        applicationContext: Context
    ): PermissionResult {
        // A finishing or destroyed activity yields REQUEST_FAILED, not DENIED, since no request
        // could be shown.
        if (activity.isFinishing || activity.isDestroyed) {
            return PermissionResult.REQUEST_FAILED
        }

        // AtomePermission asks on behalf of a fragment, so the lifecycle owner must be one.
        val fragment = lifecycleOwner as? Fragment ?: return PermissionResult.REQUEST_FAILED
        return suspendCancellableCoroutine { continuation ->
            // Each answer resumes the request once; one that arrives after cancellation is dropped.
            val answer: (PermissionResult) -> Unit = { if (continuation.isActive) continuation.resume(it) }
            AtomePermission.request(
                fragment,
                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                onDenied = { answer(PermissionResult.DENIED) },
                onPermanentlyDenied = { answer(PermissionResult.DENIED) },
                onGranted = { answer(PermissionResult.GRANTED) },
            )
        }
    }

    private suspend fun saveImageToGallery(context: Context, uri: Uri, fileName: String?): SaveResult {
        // Stream copying and file work block, so they run on the IO dispatcher instead of the
        // caller's.
        return withContext(Dispatchers.IO) {
            saveImage(context, uri, fileName)
        }
    }

    private fun saveImage(context: Context, uri: Uri, name: String?): SaveResult {
        // Non-image sources stop here, before anything is created in storage.
        val mimeType = resolveImageMimeType(context, uri) ?: return SaveResult.NOT_IMAGE
        val fileExtension = getFileExtension(uri.lastPathSegment, mimeType)
        // The millisecond timestamp gives names like atome_share_<millis>.png that differ between
        // saves made in different milliseconds. A caller's own name (a web page's) is kept as given.
        val fileName = name ?: "atome_share_${System.currentTimeMillis()}.$fileExtension"

        // Anything thrown by either writer, including during setup outside their own try blocks,
        // is logged and turned into FAILED.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveViaMediaStore(context, uri, fileName, mimeType)
            } else {
                saveToPublicPictures(context, uri, fileName, mimeType)
            }
        }.getOrElse { throwable ->
            Timber.d(throwable, "Failed to save image to gallery. uri=$uri")
            SaveResult.FAILED
        }
    }

    @Suppress("ReturnCount")
    private fun saveViaMediaStore(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String,
    ): SaveResult {
        val contentResolver = context.contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // IS_PENDING set to 1 hides the new row from other apps until the copy is done and
                // the flag is cleared below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        // A null result means no row was created, so there is nothing to clean up.
        val insertedUri = contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        ) ?: return SaveResult.FAILED

        return try {
            // If either stream fails to open, an exception is thrown, which reaches the catch and
            // removes the row.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                contentResolver.openOutputStream(insertedUri)?.use { outputStream ->
                    inputStream.copyTo(outputStream)
                } ?: throw IOException("Failed to open output stream for target URI: $insertedUri")
            } ?: throw IOException("Failed to open input stream for source URI: $uri")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val publishedValues = ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                // Clearing IS_PENDING makes the finished image visible in the gallery.
                contentResolver.update(insertedUri, publishedValues, null, null)
            }
            SaveResult.SUCCESS
        } catch (exception: Exception) {
            // Deleting the inserted row removes the partly written or empty entry so it does not
            // stay in the collection.
            contentResolver.delete(insertedUri, null, null)
            Timber.d(exception, "Failed to copy image stream to MediaStore.")
            SaveResult.FAILED
        }
    }

    @Suppress("ReturnCount")
    private fun saveToPublicPictures(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String,
    ): SaveResult {
        // Before Q this writes directly to the shared Pictures directory, which relies on the
        // permission granted in save.
        val picturesDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        // If the directory is missing and cannot be created, the save ends before any file exists.
        if (!picturesDir.exists() && !picturesDir.mkdirs()) {
            return SaveResult.FAILED
        }

        // Only the name's last part is used, so a name with path parts stays inside Pictures.
        val outputFile = File(picturesDir, File(fileName).name)
        return try {
            // A null input stream returns FAILED from inside the try before the output file is
            // opened, so no file is created. The output goes through Sentry's file stream factory,
            // which instruments the write.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                SentryFileOutputStream.Factory.create(FileOutputStream(outputFile), outputFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                    outputStream.flush()
                }
            } ?: return SaveResult.FAILED

            // Asks the media scanner to index the new file so it shows in the gallery. No
            // completion callback is given, so SUCCESS is returned without waiting for the scan.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(outputFile.absolutePath),
                arrayOf(mimeType),
                null
            )
            SaveResult.SUCCESS
        } catch (exception: Exception) {
            // Removes a partly written file. A failed delete is ignored so the original exception
            // is still logged.
            runCatching { outputFile.delete() }
            Timber.d(
                exception,
                "Failed to save image into public pictures. file=${outputFile.absolutePath}"
            )
            SaveResult.FAILED
        }
    }
}
