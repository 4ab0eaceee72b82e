package api

import com.briretia.core.utils.AppEnv
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the app's API services for an OAuth authorization: on the app's client (its session
 * cookies go with the call) but without following redirects, so the caller reads the 302's Location
 * (the code, or the page where the user decides).
 */
class OAuthApiFactory(client: OkHttpClient) {
    private val retrofit = Retrofit.Builder()
        .baseUrl(AppEnv.getBaseUrl())
        .client(client.newBuilder().followRedirects(false).followSslRedirects(false).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun <T> create(service: Class<T>): T = retrofit.create(service)
}

/** Makes an [OAuthApiFactory] on a given client (Dagger's assisted factory). */
fun interface OAuthApiAssistedFactory {
    fun create(client: OkHttpClient): OAuthApiFactory
}
