/*
 * Stand-in for the app's integrity client (integrity.PayIntegrity), which asks Google Play
 * Integrity for a token bound to a request hash. Play services are not to be had here, so every
 * request is answered the way the client answers on a device without them: a TokenResult with an
 * error and no token.
 */
package integrity

class PayIntegrity(private val prefix: String) {
    /** The prefix the caller puts before each token. */
    fun tokenPrefix(): String = prefix

    /** Hands [callback] the token for [hash]; here always the "no Play services" error. */
    fun requestToken(hash: String, callback: (TokenResult) -> Unit) {
        callback(TokenResult(token = null, error = IllegalStateException("Play Integrity is not available for $hash")))
    }
}
