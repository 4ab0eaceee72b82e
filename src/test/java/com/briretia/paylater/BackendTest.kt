package com.briretia.paylater

import com.briretia.commonbiz.utils.flows.BackPointMKManager
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment

/** A test class that runs the app against the backend stand-in, one server for the whole class. */
abstract class BackendTest {
    /**
     * ARouter is initialised once per JVM and navigates without a context from the first test's
     * application; each test routes from its own, the one the app runs in now.
     */
    @Before
    fun routeFromThisApplication() {
        Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext")
            .apply { isAccessible = true }.set(null, RuntimeEnvironment.getApplication())
    }

    /**
     * The five back points are app-wide (an object) and a test's flow screens are never destroyed;
     * each test starts with all of them free, as the app does.
     */
    @Before
    fun freeBackPoints() = BackPointMKManager.BackPointMode.values().forEach { BackPointMKManager.release(BackPointMKManager.Session(it)) }

    companion object {
        lateinit var backend: BackendStandIn

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            AndroidHost.prepare()
            backend = BackendStandIn()
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend.close()
        }
    }
}
