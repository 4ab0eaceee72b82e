/*
 * Checks where the splash screen sends a user at launch and what the backend records. A logged-out
 * user goes to the guide and no OPEN_APP event is added. A logged-in user goes to the main screen
 * and exactly one OPEN_APP event arrives. Each test counts OPEN_APP events first, drives the
 * splash through startApp, checks the routing with assertRoutedTo, then compares the count. Work
 * done off the main thread is awaited with wall-clock deadlines.
 */
package com.briretia.paylater

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.briretia.commonbiz.user.UserRepo
import com.briretia.paylater.moudle.guide.NewHomeGuideActivity
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.moudle.splash.SplashActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : BackendTest() {
    private fun openAppEvents(): Int {
        // Counts the OPEN_APP entries in the backend's app_events list; tests compare a count
        // before and after, so events left by earlier tests do not matter.
        val events = backend.state().getJSONArray("app_events")
        return (0 until events.length()).count { events.getJSONObject(it).getString("eventCode") == "OPEN_APP" }
    }

    /** Opens the launcher as the system would and lets it run until it opens the next screen. */
    private fun startApp(): Pair<Activity, Intent> {
        val splash = Robolectric.buildActivity(
            SplashActivity::class.java,
            Intent().putExtra("deepLink", "paylater://bills").putExtra("EntrySourcePageName", "Push"),
        ).setup().get()
        // The main looper only runs when told to: each pass advances it by 100 ms of scheduled
        // time, then sleeps 20 ms of real time so other threads can progress; after 10 s of real
        // time the launch counts as stuck.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(splash).nextStartedActivity?.let { return splash to it }
            Thread.sleep(20)
        }
        throw AssertionError("the splash opened no screen")
    }

    private fun assertRoutedTo(expected: Class<*>, started: Pair<Activity, Intent>) {
        val (splash, next) = started
        assertEquals(expected.name, next.component?.className)
        // The deep link and entry source given to the splash must reach the next screen unchanged,
        // and the splash must be closing.
        assertEquals("paylater://bills", next.getStringExtra("deepLink"))
        assertEquals("Push", next.getStringExtra("EntrySourcePageName"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun loggedOutUserIsSentToTheGuideAndNoOpenAppEventIsSent() {
        val before = openAppEvents()
        assertRoutedTo(NewHomeGuideActivity::class.java, startApp())
        assertEquals(before, openAppEvents())
        // Entering the foreground also fetches the global config, for every user.
        val app = RuntimeEnvironment.getApplication() as PaylaterApp
        val deadline = System.currentTimeMillis() + 5_000
        // The config arrives off the main thread, so this polls for up to 5 s; 10 is the
        // locationFetchTimeout the backend is expected to serve.
        while (app.globalConfigUtil.getGlobalConfig() == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(10, app.globalConfigUtil.getGlobalConfig()?.locationFetchTimeout)
    }

    @Test
    fun loggedInUserIsSentToMainAndTheBackendHearsOpenApp() {
        // commit writes synchronously, so the splash already finds a stored user when it starts.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences(UserRepo.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(UserRepo.KEY_USER_INFO, """{"userId":"u-1"}""").commit()
        val before = openAppEvents()
        assertRoutedTo(MainActivity::class.java, startApp())
        val deadline = System.currentTimeMillis() + 5_000
        while (openAppEvents() == before && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(before + 1, openAppEvents())
    }
}
