package session

import auth.AuthResult
import com.briretia.commonbiz.network.ActionForm

/** Builds the results of an action-form session. */
object ActionSession {
    fun failure(statusCode: String? = null, message: String? = null, error: Throwable? = null): AuthResult =
        AuthResult.Failure(statusCode, message, error)
}

/** The kind of step this form asks for (REDIRECT to the bank's page, PROCESSING ...). */
fun ActionForm.typeOf(): String? = type
