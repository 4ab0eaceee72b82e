package com.briretia.bsdiff

import io.sigpipe.jbsdiff.Patch
import java.io.File

/**
 * Applies a bsdiff patch (BSDIFF40, bzip2 blocks) to an old file, writing the new one. A damaged
 * patch throws, and no new file is left behind.
 */
class PatchUtils {
    fun patch(oldFilePath: String, newFilePath: String, patchFilePath: String) {
        val newFile = File(newFilePath)
        try {
            newFile.outputStream().use { out ->
                Patch.patch(File(oldFilePath).readBytes(), File(patchFilePath).readBytes(), out)
            }
        } catch (e: Throwable) {
            newFile.delete()
            throw e
        }
    }
}
