package payments

/**
 * Tells a payment screen whether an error needs its own message: the codes the network layer
 * already handles for every screen (the user-exception statuses it posts, see postStatusEvent)
 * are taken there.
 */
class PaymentErrorChecker {
    /** True when [code] was handled in common, so the screen shows nothing more for it. */
    fun handleCommonError(code: String?, message: String?): Boolean = code in COMMON_CODES

    private companion object {
        val COMMON_CODES = setOf(
            "UNAUTHORIZED", "INACTIVE_USER", "BANNED_USER", "FORCE_UPGRADE", "STOP_SERVICE", "NEED_SET_SECURE_PASSCODE"
        )
    }
}
