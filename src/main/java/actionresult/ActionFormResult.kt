package actionresult

/** How an action form ended when it did not go through: an [Error] (with its cause) or [Cancelled] by the user or the bank. */
sealed class ActionFormResult {
    class Error(val message: String?, val cause: Throwable? = null) : ActionFormResult()
    class Cancelled(val message: String? = null) : ActionFormResult()
}
