package com.briretia.paylater.analytics

import android.app.PendingIntent
import android.content.Intent
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import database.SqliteEventDao
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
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

    /** What the stand-in took: each package's events of this test's errors. */
    private fun uploaded(): List<List<EventOuterClass.Event>> {
        val packages = backend.state().getJSONArray("event_packages")
        return (0 until packages.length()).mapNotNull { packages.getJSONObject(it).optString("hex").takeIf { h -> h.isNotEmpty() } }
            .map { hex -> EventOuterClass.EventPackage.parseFrom(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) }
            .map { p -> p.eventsList.filter { it.extraMap["WaErrorReceiver"]?.contains("_KEY") == true } }
            .filter { it.isNotEmpty() }
    }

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
}
