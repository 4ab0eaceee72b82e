package com.briretia.paylater.widget.webview.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.Utils
import java.io.File

/**
 * Picks files for a web page's file input: a headless fragment that opens the system chooser for
 * the input's types and hands the picked files (null when none) to the page's callback; photos
 * taken for it are kept under the app's cache.
 */
class FileChooserFragment : Fragment() {
    private var callback: ValueCallback<Array<Uri>>? = null
    private var params: WebChromeClient.FileChooserParams? = null

    private val chooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        callback?.also { callback = null }?.onReceiveValue(pickedFiles(result.resultCode, result.data))
    }

    /** The files a chooser answered with (several for a multiple input), null when none was picked. */
    private fun pickedFiles(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || data == null) return null
        val clip = data.clipData
        val files = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        return files.filterNotNull().takeIf { it.isNotEmpty() }?.toTypedArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made again by the system after the page is gone: there is no page to answer.
        if (callback == null) {
            remove(activity)
            return
        }
        if (savedInstanceState != null) return
        val intent = params?.createIntent()
            ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        if (params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        chooser.launch(Intent.createChooser(intent, params?.title))
    }

    companion object {
        private const val TAG = "FileChooserFragment"

        private fun captureDir() = File(Utils.getApp().cacheDir, "file_chooser")

        /** Deletes the photos left over from earlier file choices. */
        fun cleanUp() {
            captureDir().deleteRecursively()
        }

        /** Opens the chooser for [params] on [activity]; [callback] gets the files picked. */
        fun show(activity: FragmentActivity, callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams?) {
            remove(activity)
            val fragment = FileChooserFragment().also {
                it.callback = callback
                it.params = params
            }
            activity.supportFragmentManager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss()
        }

        fun remove(activity: FragmentActivity?) {
            val manager = activity?.supportFragmentManager ?: return
            val fragment = manager.findFragmentByTag(TAG) ?: return
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }
}
