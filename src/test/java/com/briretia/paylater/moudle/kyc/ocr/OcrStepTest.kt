package com.briretia.paylater.moudle.kyc.ocr

import android.Manifest
import android.app.Activity
import com.briretia.paylater.BackendTest
import com.briretia.paylater.LostRoutes
import com.briretia.paylater.PaylaterApp
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A test of the KYC flow's OCR step: the camera is granted, and the back point screens its flows started on are closed after it. */
abstract class OcrStepTest : BackendTest() {
    protected val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    /** The back point screens a test's flows started on: closed after it, which frees their back points for later flows. */
    protected val opened = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        LostRoutes.install()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun closeBackPoints() {
        opened.forEach { runCatching { it.get().finish(); it.pause().stop().destroy() } }
    }
}
