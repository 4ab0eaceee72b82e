/* Stand-in for the integrity client's answer (see PayIntegrity): a [token], or the [error] that kept it from coming. */
package integrity

class TokenResult(val token: String?, val error: Throwable?)
