/*
 * Checks that MessagesRepo's read, delete and read-all calls each update unreadCount with the
 * count the backend answers, and that the backend's message list changes to match.
 */
package com.briretia.paylater.moudle.me

import com.briretia.core.network.ApiFactory
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.moudle.me.message.MessagesRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesRepoTest : BackendTest() {
    private fun inbox() = backend.state().getJSONArray("messages")

    @Test
    fun readDeleteAndReadAllSetTheUnreadCountTheStandInAnswers() {
        // Posts three unread messages; the inbox lists the newest first, so m3 ends up ahead of m1
        // after m2 is deleted.
        listOf("m1", "m2", "m3").forEach { backend.post("__stub/messages", """{"id": "$it", "title": "Promo $it"}""") }
        val repo = MessagesRepo(ApiFactory(AppEnv.getBaseUrl()))
        val counts = mutableListOf<Int>()
        // Records every emitted value, so the final assertion sees the whole sequence 2, 1, 0 and
        // catches any extra emission.
        repo.unreadCount.observeForever { counts += it }

        // The returned LiveData gets an empty observer only to keep it active; the count is read
        // from unreadCount instead.
        repo.readMessage("m1").observeForever {}
        idleUntil { counts.lastOrNull()?.takeIf { it == 2 } }
        repo.deleteMessage("m2").observeForever {}
        idleUntil { counts.lastOrNull()?.takeIf { it == 1 } }
        assertEquals(listOf("m3", "m1"), (0 until inbox().length()).map { inbox().getJSONObject(it).getString("id") })

        repo.readAllMessage().observeForever {}
        idleUntil { counts.lastOrNull()?.takeIf { it == 0 } }
        assertFalse((0 until inbox().length()).any { !inbox().getJSONObject(it).getBoolean("read") })
        assertEquals(listOf(2, 1, 0), counts)
    }
}
