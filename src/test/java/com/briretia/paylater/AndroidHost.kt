package com.briretia.paylater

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
}
