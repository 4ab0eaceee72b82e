/*
 * Takes the URI of a back-side photo picked from the gallery and starts its compression and upload
 * on the IO dispatcher, inside the fragment's lifecycle scope.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import android.net.Uri
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OcrGalleryFragmentBackPhotoPicked(private val fragment: OcrGalleryFragment): (Uri) -> Unit  {
    override operator fun invoke(uri: Uri) {
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            OcrGalleryFragmentUploadBack.execute(fragment, uri)
        }
    }
}
