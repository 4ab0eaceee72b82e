package com.briretia.paylater.widget.webview.ui

import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.Utils
import java.io.File

/**
 * Picks files for a web page's file input; photos taken for it are kept under the app's cache.
 */
class FileChooserFragment : Fragment() {
    companion object {
        private fun captureDir() = File(Utils.getApp().cacheDir, "file_chooser")

        /** Deletes the photos left over from earlier file choices. */
        fun cleanUp() {
            captureDir().deleteRecursively()
        }
    }
}
