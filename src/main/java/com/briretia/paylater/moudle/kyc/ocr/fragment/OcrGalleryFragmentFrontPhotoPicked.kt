/*
 * Takes the URI of a front-side photo picked from the gallery and runs its compression, face check
 * and upload on the IO dispatcher in the fragment's lifecycle scope.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import android.net.Uri
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OcrGalleryFragmentFrontPhotoPicked(private val fragment: OcrGalleryFragment): (Uri) -> Unit  {
    override operator fun invoke(uri: Uri) {
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            OcrGalleryFragmentUploadFront.execute(fragment, uri)
        }
    }
}
