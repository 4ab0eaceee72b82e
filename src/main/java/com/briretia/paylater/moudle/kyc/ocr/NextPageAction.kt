package com.briretia.paylater.moudle.kyc.ocr

// Moves the process on to its next step.
internal class NextPageAction(private val activity: VerifyIdentityActivity) : () -> Unit {

    override fun invoke() {
        // Reads the activity's process source at call time, not at construction.
        activity.goToNextStep(source = activity.processSource)
    }
}
