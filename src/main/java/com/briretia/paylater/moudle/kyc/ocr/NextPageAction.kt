package com.briretia.paylater.moudle.kyc.ocr

// Moves the process on to its next step.
internal class NextPageAction(private val activity: VerifyIdentityActivity) : () -> Unit {

    override fun invoke() {
        // Reads the step's flow data at call time, not at construction.
        activity.nextProcess(activity.getProcessData())
    }
}
