/*
 * Callback for OCR analysis errors whose body is empty, so invoking it does nothing.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

object HandleOcrAnalysisErrorAction : () -> Unit {
    override fun invoke() {
    }
}
