/*
 * Wraps one lazily built Retrofit that every service from this creator shares, and whose OkHttp
 * client stamps the same User-Agent on each request. The agent string is fixed when the creator is
 * constructed. The client, base URL and converters are only fixed on the first create call.
 */
package com.briretia.core.analytics

import android.content.Context
import com.briretia.core.utils.AppEnv
import com.briretia.core.utils.DeviceInfoUtils
import com.google.protobuf.MessageLite
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Builds the tracking services (EventApi) on AppEnv.getBaseUrl(). Protobuf messages are sent as
 * their bytes, String bodies as JSON text, and String replies are read as text.
 */
class ServiceCreator(context: Context) {

    /**
     * Example: package "com.x", app version "2.1" and OS "13" give "com.x/2.1 (Android 13)"; the
     * values are read once, at construction.
     */
    private val userAgent = "${context.packageName}/${DeviceInfoUtils.getAppVersion(context)} " +
        "(Android ${DeviceInfoUtils.getOsVersion()})"

    private val retrofit: Retrofit by lazy {
        // header() replaces any User-Agent the request already carries rather than adding a second
        // one.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
            }
            .build()
        // AppEnv.getBaseUrl() is read only on the first create call, so a later change to it does
        // not reach services made by this creator.
        Retrofit.Builder()
            .baseUrl(AppEnv.getBaseUrl())
            .client(client)
            .addConverterFactory(TrackingBodyConverters)
            .build()
    }

    /**
     * Retrofit builds a new proxy on each call; only the Retrofit itself is shared.
     */
    fun <T> create(service: Class<T>): T = retrofit.create(service)

    private object TrackingBodyConverters : Converter.Factory() {
        private val protobuf = "application/x-protobuf".toMediaType()
        private val json = "application/json; charset=UTF-8".toMediaType()

        override fun requestBodyConverter(
            type: Type,
            parameterAnnotations: Array<out Annotation>,
            methodAnnotations: Array<out Annotation>,
            retrofit: Retrofit,
        ): Converter<*, RequestBody>? = when {
            // Generated protobuf messages implement MessageLite, so any message class matches. A
            // parameterized type is not a Class and falls through to null.
            type is Class<*> && MessageLite::class.java.isAssignableFrom(type) ->
                Converter<MessageLite, RequestBody> { it.toByteArray().toRequestBody(protobuf) }
            // Only exactly String matches, and its text is sent unchanged, so it must already be
            // JSON. Returning null lets Retrofit try another factory; with none registered, a
            // service using that type cannot be created.
            type == String::class.java -> Converter<String, RequestBody> { it.toRequestBody(json) }
            else -> null
        }

        // string() reads the whole reply into memory and closes the body.
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit,
        ): Converter<ResponseBody, *>? =
            if (type == String::class.java) Converter<ResponseBody, String> { it.string() } else null
    }
}
