/*
 * Shows the photo at a uri passed in its arguments. On confirm it hands that same uri back through
 * the fragment result API before closing. The uri is read from the arguments at each use, so it
 * survives the dialog being recreated.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.briretia.commonbiz.R
import app.image.loadInto
import com.briretia.core.utils.clickWithDebounce

/**
 * The OCR gallery's look at a picked photo before it is used: confirm sends its "file_uri" to the
 * fragment manager it was shown on (key "ocr_fragment_request_gallery"); cancel just closes it.
 */
class OcrPhotoPreviewFragment : DialogFragment() {

    /**
     * API 33 and up use the typed getParcelable, older releases the deprecated untyped one. It is
     * null when the bundle has no uri, and it throws if there are no arguments at all.
     */
    private val uri: Uri?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("file_uri", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            requireArguments().getParcelable("file_uri")
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_ocr_photo_preview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.iv_preview).loadInto(uri, android.R.color.transparent)
        view.findViewById<View>(R.id.btn_cancel).clickWithDebounce { dismiss() }
        view.findViewById<View>(R.id.btn_confirm).clickWithDebounce {
            // The result is set before dismiss. The listener for this key on the same manager gets
            // it, and the uri inside may be null.
            parentFragmentManager.setFragmentResult("ocr_fragment_request_gallery", bundleOf("file_uri" to uri))
            dismiss()
        }
    }

    companion object {
        /**
         * The arguments bundle is the only place the uri is kept.
         */
        fun newInstance(uri: Uri) = OcrPhotoPreviewFragment().apply { arguments = bundleOf("file_uri" to uri) }
    }
}
