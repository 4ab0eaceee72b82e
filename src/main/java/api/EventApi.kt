package api

import proto.EventOuterClass
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The tracking endpoints, built by ServiceCreator on AppEnv.getBaseUrl().
 */
interface EventApi {

    /** Uploads one package of stored events, sent as protobuf bytes (application/x-protobuf). */
    @POST("api/events")
    suspend fun uploadEventPackage(@Body eventPackage: EventOuterClass.EventPackage): Response<Unit>

    /**
     * Sends a tracking request built by the web side: [data] is posted as JSON text to [url]
     * with the given [headers], and the raw reply text is handed back.
     */
    @POST
    suspend fun proxyRequest(
        @Url url: String,
        @Body data: String,
        @HeaderMap headers: Map<String, String>,
    ): Response<String>
}
