package auth

import com.briretia.paylater.quavivel.bean.QuaviVelLoginResult

/**
 * The app's sign-in as the mini-app asks for it: a third-party authorization of the signed-in user
 * for the mini-app, bound to the PKCE challenge [identifier] made with the method [number] ("S256").
 */
interface JoliBoxAuth {
    suspend fun requestAuthCallback(identifier: String, number: String): QuaviVelLoginResult
}
