package com.briretia.paylater.analytics

import android.app.PendingIntent
import android.content.Intent
import com.briretia.core.analytics.EventTracker
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.moudle.main.signedInMain
import database.SqliteEventDao
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import proto.ActionOuterClass
import proto.EventOuterClass

/**
 * The events the app tracks are stored and uploaded in packages to api/events; a refused upload
 * leaves them stored, and the next upload sends them along.
 */
@RunWith(RobolectricTestRunner::class)
class EventUploadTest : BackendTest() {

    /** The tracker's store outlives a test in the JVM: other tests' events (other users' packages) are dropped. */
    @Before
    fun dropOtherTestsEvents() = runBlocking { EventTracker.getInstance().eventRepository.let { it.delete(it.getAll()) } }

    /** The packages the stand-in took. */
    private fun packages(): List<EventOuterClass.EventPackage> {
        val packages = backend.state().getJSONArray("event_packages")
        return (0 until packages.length()).mapNotNull { packages.getJSONObject(it).optString("hex").takeIf { h -> h.isNotEmpty() } }
            .map { hex -> EventOuterClass.EventPackage.parseFrom(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) }
    }

    /** What the stand-in took: each package's events of this test's errors. */
    private fun uploaded(): List<List<EventOuterClass.Event>> =
        packages().map { p -> p.eventsList.filter { it.extraMap["WaErrorReceiver"]?.contains("_KEY") == true } }
            .filter { it.isNotEmpty() }

    /** An error WhatsApp reports to the app (WaErrorReceiver records each as a debug event). */
    private fun whatsAppError(key: String) {
        val app = RuntimeEnvironment.getApplication()
        val identity = PendingIntent.getActivity(app, 3, Intent(), PendingIntent.FLAG_IMMUTABLE)
        shadowOf(identity).setCreatorPackage("com.whatsapp")
        app.sendBroadcast(
            Intent("com.whatsapp.OTP_ERROR").setPackage(app.packageName).putExtra("_ci_", identity)
                .putExtra("error", key).putExtra("error_message", "failed")
        )
    }

    @Test
    fun aRefusedUploadKeepsTheEventsAndTheNextUploadSendsThemInOnePackage() {
        backend.post("__stub/events", """{"refuse":1}""")
        whatsAppError("FIRST_KEY")
        idleUntil { backend.state().getInt("events_refused").takeIf { it == 1 } }
        assertEquals(emptyList<Any>(), uploaded())

        whatsAppError("SECOND_KEY")
        val sent = idleUntil { uploaded().takeIf { it.isNotEmpty() } }
        assertEquals(1, sent.size)
        assertEquals(
            listOf("otpErrorKey: FIRST_KEY otpErrorMessage: failed", "otpErrorKey: SECOND_KEY otpErrorMessage: failed"),
            sent.single().map { it.extraMap["WaErrorReceiver"] },
        )
        assertEquals(ActionOuterClass.Action.ATOME_APP_DEBUG, sent.single().first().action)
        // Sent events leave the store, so no later upload sends them again.
        val stored = runBlocking { SqliteEventDao(RuntimeEnvironment.getApplication()).getAll() }
        assertEquals(emptyList<Any>(), stored.filter { it.event.extraMap["WaErrorReceiver"]?.contains("_KEY") == true })
    }

    @Test
    fun aSignedInUsersEventsGoInPackagesOfThatUser() {
        backend.signedInMain("81300000091", JSONObject())
        val userId = idleUntil { (RuntimeEnvironment.getApplication() as PaylaterApp).userRepo.getUserInfo()?.userId }
        // The tracker sends nothing within 15 s of an upload (the sign-in's): an error past that sends the stored ones too.
        var reported = 0L
        val sent = idleUntil(60_000) {
            if (System.currentTimeMillis() - reported > 16_000) reported = System.currentTimeMillis().also { whatsAppError("SIGNED_IN") }
            packages().firstOrNull { p -> p.eventsList.any { it.extraMap["WaErrorReceiver"]?.contains("SIGNED_IN") == true } }
        }
        assertEquals(userId, sent.device.userId)
    }
}
