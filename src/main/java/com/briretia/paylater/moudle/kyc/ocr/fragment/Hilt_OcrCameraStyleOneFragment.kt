/*
 * Injects the style-one camera page from its host activity's component when the page is first
 * attached. The host must be a ComponentOwner whose component implements the injector below, or
 * the casts throw.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import android.content.Context
import componentsupport.ComponentOwner
import databinding.VerifyIdentityBinding

/** What Hilt generates for [OcrCameraStyleOneFragment]: its host's component injects it when it is attached. */
abstract class Hilt_OcrCameraStyleOneFragment : BaseBindingFragment2<VerifyIdentityBinding>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A fragment can be attached again after a detach; this flag keeps injection to once per
        // instance.
        if (injected) return
        injected = true
        ((requireActivity() as ComponentOwner).generatedComponent() as OcrCameraStyleOneFragment_GeneratedInjector)
            .injectOcrCameraStyleOneFragment(this as OcrCameraStyleOneFragment)
    }
}

interface OcrCameraStyleOneFragment_GeneratedInjector {
    fun injectOcrCameraStyleOneFragment(ocrCameraStyleOneFragment: OcrCameraStyleOneFragment)
}
