/*
 * Rebuilds files that arrive as a sequence of Base64 chunks, each transfer keyed by a uuid and
 * written to cacheDir/baseDir/uuid/fileName. handleMessage drives a transfer from Start, through
 * any number of Processing chunks, to End. End checks an optional MD5 and marks the entry READY so
 * getAssembledFile can return it, while Failed or Cancel drop it. All entries live in one
 * ConcurrentHashMap. removeEntry, clearAll and the lifecycle cleaner remove entries together with
 * their folders on disk.
 */
package com.briretia.paylater.widget.webview.common

import android.util.Base64
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.briretia.paylater.widget.webview2.bridge.FileTransportStatus
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okio.buffer
import okio.sink
import timber.log.Timber
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * baseDir is a folder name under the app cache directory, and every transfer gets its own
 * subfolder inside it.
 */
internal class ChunkFileAssembler(private val baseDir: String = "webview_disk_files") {

    companion object {
    }

    /**
     * The file is fixed when the entry is created. The state moves from PENDING to READY only on a
     * successful End, by replacing the whole entry.
     */
    private data class AssembleEntry(val file: File, val state: AssembleState)
    private enum class AssembleState { PENDING, READY }

    /**
     * Keyed by uuid, so a second Start for the same uuid replaces the existing entry.
     */
    private val entries = ConcurrentHashMap<String, AssembleEntry>()

    fun getAssembledFile(uuid: String): File? {
        // Returns null for unknown uuids, for transfers still in progress, and for completed files
        // that have since been deleted from disk.
        val entry = entries[uuid] ?: return null
        if (entry.state != AssembleState.READY) return null
        return entry.file.takeIf { it.exists() }
    }

    private fun createChunkFile(uuid: String, fileName: String?): File {
        // The file name defaults to "file" when the message carries none.
        val path = Utils.getApp().cacheDir.toString() + File.separator + baseDir + File.separator + uuid + File.separator + (fileName ?: "file")
        val file = File(path)
        val baseFolder = File(Utils.getApp().cacheDir.toString() + File.separator + baseDir)
        val uuidDir = File(baseFolder, uuid)
        // Canonical paths resolve "..", so a uuid or fileName that climbs out of its folder is
        // rejected. For example, fileName "../x" resolves beside the uuid folder and fails. The
        // IllegalArgumentException from require is caught in handleMessage and returned as an
        // Error.
        require(isInside(uuidDir, baseFolder) && isInside(file, uuidDir)) {
            "Invalid chunk file path for uuid: $uuid"
        }
        // Creates any missing parent folders and keeps an existing file as it is; chunks are then
        // appended to that file.
        FileUtils.createOrExistsFile(file)
        return file
    }

    private fun isInside(child: File, parent: File): Boolean {
        // The trailing separator stops a sibling such as "webview_disk_files_x" from counting as
        // inside "webview_disk_files", and also means a folder is not inside itself.
        return child.canonicalPath.startsWith(parent.canonicalPath + File.separator)
    }

    private fun verifyMd5(file: File, md5: String): Boolean {
        // Hashes the whole assembled file after the last chunk is written. The comparison ignores
        // case, so uppercase and lowercase hex both match.
        return FileUtils.getFileMD5ToString(file).equals(md5, ignoreCase = true)
    }

    /**
     * Removes a pending or completed entry and deletes its temporary file from disk.
     * Safe to call for an uuid that is not present in the assembler.
     */
    fun discard(uuid: String) {
        // handleMessage uses this for MD5 mismatches and for Failed or Cancel messages.
        removeEntry(uuid)
    }

    /**
     * Removes a pending or completed entry and deletes its temporary file from disk.
     * Safe to call for an uuid that is not present in the assembler.
     */
    fun removeEntry(uuid: String) {
        // Deletes the file's parent, which is the whole per-uuid folder.
        entries.remove(uuid)?.file?.let { FileUtils.delete(it.parentFile) }
    }

    /**
     * Removes all pending entries and their temporary files from disk.
     */
    fun clearAll() {
        // The map is emptied at once, so getAssembledFile returns null right away. The folder
        // itself is deleted later on an IO thread, in a scope that is not tied to any lifecycle.
        entries.clear()

        CoroutineScope(Dispatchers.IO).launch {
            FileUtils.deleteAllInDir(Utils.getApp().cacheDir.toString() + File.separator + baseDir)
        }

    }

    /**
     * Appends the Base64-decoded [data] to [file] through a buffered Okio sink.
     * Does nothing for null or empty [data].
     */
    private fun writeChunk(file: File, data: String?) {
        if (data.isNullOrEmpty()) return
        // Each chunk opens, appends and closes its own sink, so no stream stays open between
        // messages. Malformed Base64 throws, and handleMessage returns that as an Error.
        file.sink(append = true).buffer().use { sink ->
            sink.write(Base64.decode(data, Base64.DEFAULT))
        }
    }

    /**
     * Processes a single incoming chunk and returns the result.
     *
     * - [FileTransportStatus.Start] Creates a fresh temp file and writes the first chunk.
     * - [FileTransportStatus.Processing] Writes the Base64 bytes to the existing temp file.
     * - [FileTransportStatus.End] Writes the final chunk, verifies MD5 (case-insensitive) if
     *   provided via [ChunkMessage.md5], and marks the entry [AssembleState.READY].
     * - [FileTransportStatus.Failed] / [FileTransportStatus.Cancel] Discards the temp file and
     *   returns [ChunkResult.Cancelled].
     */
    suspend fun handleMessage(message: ChunkMessage): ChunkResult {
        return try {
            when (message.status) {
                FileTransportStatus.Start -> {
                    val file = createChunkFile(message.uuid, message.fileName)
                    // Empties any file left from an earlier transfer for this uuid.
                    file.writeBytes(ByteArray(0))
                    // Registered as PENDING before the first write, so later Processing and End
                    // chunks find this file.
                    entries[message.uuid] = AssembleEntry(file, AssembleState.PENDING)
                    writeChunk(file, message.data)
                    ChunkResult.Ok
                }

                FileTransportStatus.Processing -> {
                    val entry = entries[message.uuid]
                        ?: return ChunkResult.Error(IllegalStateException("No pending entry for uuid: ${message.uuid}"))
                    writeChunk(entry.file, message.data)
                    ChunkResult.Ok
                }

                FileTransportStatus.End -> {
                    val entry = entries[message.uuid]
                    // An End chunk without a preceding Start creates its file here.
                    val file = entry?.file
                        ?: createChunkFile(message.uuid, message.fileName).also { newFile ->
                            entries[message.uuid] = AssembleEntry(newFile, AssembleState.PENDING)
                        }
                    // The final chunk may carry no data; writeChunk then writes nothing and only
                    // the check and state change follow.
                    writeChunk(file, message.data)

                    val md5 = message.md5
                    // A null or empty md5 skips the check. On a mismatch, the folder is deleted
                    // and the entry removed before the error is returned.
                    if (!md5.isNullOrEmpty() && !verifyMd5(file, md5)) {
                        discard(message.uuid)
                        return ChunkResult.Error(IllegalStateException("MD5 mismatch for uuid: ${message.uuid}"))
                    }

                    // Replaces the PENDING entry with a READY one for the same file.
                    entries[message.uuid] = AssembleEntry(file, AssembleState.READY)
                    ChunkResult.Completed(file)
                }

                FileTransportStatus.Failed, FileTransportStatus.Cancel -> {
                    discard(message.uuid)
                    ChunkResult.Cancelled
                }
            }
        } catch (e: Exception) {
            // Any exception, including a rejected path or bad Base64, is logged at debug level and
            // returned rather than thrown.
            Timber.d(e,"ChunkFileAssembler error for uuid=${message.uuid}")
            ChunkResult.Error(e)
        }
    }

    /**
     * Registers an observer on [context] so that all pending temporary files are cleared
     * automatically when it reaches [Lifecycle.State.DESTROYED]. Safe to call multiple
     * times — each call adds one observer.
     */
    fun registerCleaner(context: FragmentActivity) {
        try {
            // Reads the lifecycle state on the main thread. An activity that is already destroyed
            // is cleared at once instead of getting an observer.
            context.lifecycleScope.launch(Dispatchers.Main) {
                if (context.lifecycle.currentState == Lifecycle.State.DESTROYED) {
                    clearAll()
                } else {
                    context.lifecycle.addObserver(CleanupObserver(this@ChunkFileAssembler))
                }
            }
        } catch (e : Exception){
            Timber.e(e)
        }
    }
}
