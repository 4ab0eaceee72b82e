/*
 * Stand-in for DSBridge-Android's (wendu.dsbridge, not served by any registry) CompletionHandler:
 * how an asynchronous @JavascriptInterface method answers the page.
 */
package wendu.dsbridge

interface CompletionHandler<T> {
    /** Answers the page's call with [retValue] and ends it. */
    fun complete(retValue: T?)

    /** Ends the page's call with no value. */
    fun complete()
}
