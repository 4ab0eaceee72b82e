package com.briretia.paylater.moudle.scan.newScan

import databinding.ActivityDefaultQrCaptureBinding

/** What Hilt generates for [QRCaptureActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_QRCaptureActivity : BaseScanActivity<ActivityDefaultQrCaptureBinding, QrEvent, QrViewModel>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as QRCaptureActivity_GeneratedInjector).injectQRCaptureActivity(this as QRCaptureActivity)
            }
        }
    }
}

interface QRCaptureActivity_GeneratedInjector {
    fun injectQRCaptureActivity(qrCaptureActivity: QRCaptureActivity)
}
