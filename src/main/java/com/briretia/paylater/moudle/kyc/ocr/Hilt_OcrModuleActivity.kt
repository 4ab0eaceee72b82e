package com.briretia.paylater.moudle.kyc.ocr

import databinding.ActivityOcrModuleBinding

/** What Hilt generates for [OcrModuleActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_OcrModuleActivity : BaseOcrModuleActivity<ActivityOcrModuleBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as OcrModuleActivity_GeneratedInjector).injectOcrModuleActivity(this as OcrModuleActivity)
            }
        }
    }
}

interface OcrModuleActivity_GeneratedInjector {
    fun injectOcrModuleActivity(ocrModuleActivity: OcrModuleActivity)
}
