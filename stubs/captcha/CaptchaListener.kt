/*
 * Stand-in for the slide-captcha SDK's listener (the vendor SDK is not to be had): what a
 * CaptchaView reports to the page that shows it.
 */
package captcha

interface CaptchaListener {
    /** The puzzle is shown and can be slid. */
    fun onReady()

    /** A slide ended: [rid] names this attempt, [pass] says whether it solved the puzzle. */
    fun onSuccess(rid: CharSequence, pass: Boolean)

    /** The captcha could not be shown; [code] says why. */
    fun onError(code: Int)

    /** The user closed the captcha. */
    fun onClose()
}
