package auth

/**
 * Gets an authorization code for a PKCE challenge and its method: the result code ("SUCCESS" or an
 * error code), its message and the code.
 */
typealias AuthCodeProvider = suspend (challenge: String, method: String) -> Triple<String, String?, String?>
