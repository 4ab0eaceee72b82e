package login

import com.briretia.log_sdk.LogSdk

/** Marks the steps of a sign-in in the app's diagnostic log. */
object LoginHelper {
    fun onNextClick() {
        LogSdk.log(TAG, "next clicked")
    }

    private const val TAG = "Login"
}
