package auth

import com.briretia.commonbiz.network.ActionForm

/**
 * How an action-form step (a bank or card authorisation) ended: [Success] with the step's [id]
 * (its form type) and the form it finished, or [Failure] with the backend's code and message and
 * the error behind it.
 */
sealed class AuthResult {
    class Success(private val id: String?) : AuthResult() {
        var form: ActionForm? = null
            private set

        fun id(): String? = id

        fun attachForm(form: ActionForm) {
            this.form = form
        }
    }

    class Failure(private val code: String?, private val message: String?, private val error: Throwable?) : AuthResult() {
        fun code(): String? = code

        fun message(): String? = message

        fun error(): Throwable? = error
    }
}
