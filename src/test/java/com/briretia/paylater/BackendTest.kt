package com.briretia.paylater

import org.junit.AfterClass
import org.junit.BeforeClass

/** A test class that runs the app against the backend stand-in, one server for the whole class. */
abstract class BackendTest {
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
