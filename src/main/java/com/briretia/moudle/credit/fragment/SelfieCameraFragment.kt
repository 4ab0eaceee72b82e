package com.briretia.moudle.credit.fragment

/** The camera step of the selfie holding the KTP: the front camera first, photos of type "KTPHolding". */
class SelfieCameraFragment : BaseCameraFragment() {
    override fun getDocumentType() = "KTPHolding"
}
