package com.briretia.moudle.credit.fragment

/** The camera step of the KTP capture: the card frame, the back camera first, photos of type "KTP". */
class KtpCameraFragment : BaseCameraFragment() {
    override fun getDocumentType() = "KTP"
}
