/*
 * Checks how asFlowResource turns a flow of ApiResponse into resources: a RUNNING resource first,
 * then one SUCCESS, FAILED or INTERCEPT resource carrying the data, or the error code and message.
 * Each test collects the whole flow with runBlocking, so its assertions read a finished list.
 * Every test instance registers on the default EventBus and records each UserExceptionStatusEvent
 * it receives, so a test can check which error codes post an event and which the caller's bypass
 * list keeps quiet. The host is prepared once per class, before Robolectric creates the
 * application.
 */
package com.briretia.core.network.vo

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.AppEvent
import com.briretia.core.analytics.events.UserExceptionStatusEvent
import com.briretia.core.network.ApiFactory
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.data.ResponseMeta
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.paylater.AndroidHost
import com.briretia.paylater.BackendStandIn
import id.co.shopintar.R
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceFlowsTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test; the
     * assertions read it right after collecting, so they expect the event to have arrived by then.
     */
    private val statusEvents = mutableListOf<String?>()

    @Subscribe
    fun onStatus(event: UserExceptionStatusEvent) {
        statusEvents += event.exceptionStatus
    }

    @Before
    fun listen() = EventBus.getDefault().register(this)

    @After
    fun stopListening() = EventBus.getDefault().unregister(this)

    /**
     * The codes given here go to asFlowResource as the ones the caller handles itself; with none,
     * an empty array is passed.
     */
    private fun <T> Flow<ApiResponse<T>>.resources(vararg bypassed: String) =
        runBlocking { asFlowResource(arrayOf(*bypassed)).toList() }

    /**
     * The exception is thrown when the flow is collected, so asFlowResource meets it as an
     * upstream failure rather than as a response.
     */
    private fun failing(e: Throwable) = flow<ApiResponse<String>> { throw e }

    @Test
    fun aBusinessErrorFromTheBackendBecomesAFailedResourceWithItsCode() {
        BackendStandIn().use {
            val api = ApiFactory(it.baseUrl).create(ApiService::class.java)
            // The event leaves out eventCode; the server answers with its error envelope rather
            // than an HTTP failure, and the test expects that envelope's code and message on the
            // last resource.
            val resources = flow { emit(api.postAppEvent(AppEvent(eventApp = "ANDROID"))) }.resources()
            assertEquals(listOf(Status.RUNNING, Status.FAILED), resources.map { r -> r.status })
            assertEquals("INVALID_PARAM", resources.last().code)
            assertEquals("eventCode is required", resources.last().message)
        }
    }

    @Test
    fun aSuccessEnvelopeCarriesItsData() {
        val resources = flow { emit(ApiResponse.success("limit")) }.resources()
        assertEquals(listOf(Status.RUNNING, Status.SUCCESS), resources.map { it.status })
        assertEquals("limit", resources.last().data)
    }

    @Test
    fun userExceptionCodesPostTheirEventUnlessTheCallerHandlesThem() {
        val unauthorized = AtomeHttpException(ResponseMeta("UNAUTHORIZED", "session expired", null))
        assertEquals(Status.FAILED, failing(unauthorized).resources().last().status)
        assertEquals(listOf("UNAUTHORIZED"), statusEvents)

        // The same UNAUTHORIZED failure with that code bypassed still ends FAILED but posts
        // nothing, so the list keeps its single entry.
        assertEquals(Status.FAILED, failing(unauthorized).resources("UNAUTHORIZED").last().status)
        assertEquals(listOf("UNAUTHORIZED"), statusEvents)

        // KYC_ENTRANCE ends as INTERCEPT instead of FAILED, and it still posts its event after the
        // earlier one.
        val kyc = failing(AtomeHttpException(ResponseMeta("KYC_ENTRANCE", "verify first", null))).resources()
        assertEquals(Status.INTERCEPT, kyc.last().status)
        assertEquals(listOf("UNAUTHORIZED", "KYC_ENTRANCE"), statusEvents)
    }

    @Test
    fun aNetworkFailureShowsTheNoInternetMessage() {
        // An IOException carries no code, and the message becomes the app's no-internet text, read
        // from resources.
        val last = failing(IOException("connection refused")).resources().last()
        assertEquals(Status.FAILED, last.status)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_toast), last.message)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun prepareHost() = AndroidHost.prepare()
    }
}
