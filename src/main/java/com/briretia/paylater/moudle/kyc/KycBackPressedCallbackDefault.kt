package com.briretia.paylater.moudle.kyc

/** Back on a KYC page whose data is not kept: the user leaves the flow at once (cancelled), then the page goes back. */
class KycBackPressedCallbackDefault(args: KycPageOnBackPressedCallbackArgs) : KycPageOnBackPressedCallback(args) {
    override fun handleOnBackPressed() {
        cancel()
        getBackAction()?.invoke()
    }
}
