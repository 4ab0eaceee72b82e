package com.briretia.paylater

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * What an Android process gives every app before it starts and Robolectric's JVM does not: a
 * default handler for uncaught exceptions (the app's CrashHandler wraps it). Call before the
 * application is created, from a test class's @BeforeClass.
 */
object AndroidHost {
    fun prepare() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                System.err.println("uncaught exception in ${thread.name}")
                throwable.printStackTrace()
            }
        }
    }


    /**
     * Runs the main looper until [condition] holds, giving the backend calls on other threads
     * time to answer; fails after [timeoutMs]. Each step moves the looper's clock by 50 ms, so a
     * wait on the app's own delays (the tracker holds an upload 5 s: 100 steps) takes seconds.
     */
    fun <T : Any> idleUntil(timeoutMs: Long = 30_000, condition: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            condition()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting")
    }
}
