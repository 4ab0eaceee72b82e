package com.briretia.paylater.challenge

/**
 * One state of an identity check, as [IdentityViewModel.verifyResult] hands it to the page: the
 * check is on its way, or it was refused (the failure's throwable, code and message), or it passed
 * (the stage token the backend answered with).
 */
class VerifyExt private constructor(
    private val loading: Boolean,
    private val error: Event<Triple<Throwable?, String?, String?>>? = null,
    private val success: Event<String?>? = null,
) {
    fun isLoading(): Boolean = loading

    fun errorEvent(): Event<Triple<Throwable?, String?, String?>>? = error

    fun successEvent(): Event<String?>? = success

    companion object {
        fun loading() = VerifyExt(true)

        fun error(throwable: Throwable?, code: String?, message: String?) =
            VerifyExt(false, error = Event(Triple(throwable, code, message)))

        fun success(token: String?) = VerifyExt(false, success = Event(token))
    }
}

/**
 * A value that LiveData may deliver more than once (to a new observer, after a rotation) but that
 * should be acted on once: [getContentIfNotHandled] gives it the first time only.
 */
class Event<out T>(private val content: T) {
    private var handled = false

    fun hasBeenHandled(): Boolean = handled

    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }

    /** The value, whether handled or not. */
    fun peekContent(): T = content
}
