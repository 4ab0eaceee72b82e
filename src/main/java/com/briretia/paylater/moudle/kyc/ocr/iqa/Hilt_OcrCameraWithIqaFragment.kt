/*
 * Field injection of the IQA camera page runs once per instance, from onAttach, through the host
 * activity's component, which must be a ComponentOwner whose component implements the injector
 * interface below.
 */
package com.briretia.paylater.moudle.kyc.ocr.iqa

import android.content.Context
import componentsupport.ComponentOwner
import databinding.FragmentOcrIqaCameraBinding

/** What Hilt generates for [OcrCameraWithIqaFragment]: its host's component injects it when it is attached. */
abstract class Hilt_OcrCameraWithIqaFragment : BaseIqaFragment<FragmentOcrIqaCameraBinding>() {
    /**
     * Stops a second attach of the same instance from injecting again.
     */
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (injected) return
        injected = true
        ((requireActivity() as ComponentOwner).generatedComponent() as OcrCameraWithIqaFragment_GeneratedInjector)
            .injectOcrCameraWithIqaFragment(this as OcrCameraWithIqaFragment)
    }
}

/**
 * The host's component must implement this, or the cast in onAttach throws ClassCastException.
 */
interface OcrCameraWithIqaFragment_GeneratedInjector {
    fun injectOcrCameraWithIqaFragment(ocrCameraWithIqaFragment: OcrCameraWithIqaFragment)
}
