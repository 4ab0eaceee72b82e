/*
 * Shows the notification-permission sheet over a signed-in main screen. Its title and its confirm
 * action depend on whether POST_NOTIFICATIONS is granted. With permission, confirming sets
 * PROMOTION in the backend's user record and shows a toast; without it, confirming opens the
 * message settings page. promotion reads that record, keyed by "+62" and the phone number, and
 * yields null while no preference is stored.
 */
package com.briretia.paylater.widget

import android.Manifest
import android.widget.TextView
import com.briretia.commonbiz.application.BaseApplication
import com.briretia.commonbiz.widget.NotificationPermissionDialog
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.moudle.main.signedInMain
import flutterroute.FlutterPages
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The notification-permission sheet (no first-commit line shows it; a screen calls its show) on the
 * signed-in main screen: its mode comes from the device permission and the promotion preference.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationPermissionDialogTest : BackendTest() {
    private fun promotion(phone: String) =
        backend.state().getJSONObject("users").getJSONObject("+62$phone").optJSONObject("notificationPreferences")

    @Test
    fun acceptTurnsPromotionOnAtTheBackendOncePerCategory() {
        // Each test signs in a different number, so their backend records stay apart.
        val main = backend.signedInMain("81277001301", JSONObject())
        // The permission is granted before show, so the sheet opens in its permission-held mode.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationPermissionDialog.show(main, "Deals and bills", "HOME", false, null)
        val sheet = idleUntil { main.supportFragmentManager.findFragmentByTag("NotificationPermissionDialog") as? NotificationPermissionDialog }
        // Runs the main looper so the sheet's view is bound before its title is read.
        ShadowLooper.idleMainLooper()
        val view = sheet.requireView()
        assertEquals("Get instant updates on deals", view.findViewById<TextView>(R.id.tv_title).text.toString())
        view.findViewById<TextView>(R.id.tv_allow).performClick()
        // The preference is saved off the main thread, so the test waits until the backend record
        // holds true.
        assertEquals(true, idleUntil { promotion("81277001301")?.optBoolean("PROMOTION") })
        idleUntil { ShadowToast.showedToast("Notifications turned on").takeIf { it } }
        // The category was shown once: a second show does nothing.
        ShadowLooper.idleMainLooper()
        // The looper was idled first, so the first sheet's dismissal has run before the second
        // show is checked.
        NotificationPermissionDialog.show(main, "Deals and bills", "HOME", false, null)
        ShadowLooper.idleMainLooper()
        assertNull(main.supportFragmentManager.findFragmentByTag("NotificationPermissionDialog"))
    }

    @Test
    fun withoutPermissionConfirmOpensSettingsAndAnEndedSessionIsRefused() {
        val main = backend.signedInMain("81277001302", JSONObject())
        // No permission, promotion off: confirm opens the message settings page.
        NotificationPermissionDialog.show(main, "", "BILLS", false, null)
        val sheet = idleUntil { main.supportFragmentManager.findFragmentByTag("NotificationPermissionDialog") as? NotificationPermissionDialog }
        ShadowLooper.idleMainLooper()
        assertEquals("Your notifications are off", sheet.requireView().findViewById<TextView>(R.id.tv_title).text.toString())
        sheet.requireView().findViewById<TextView>(R.id.tv_allow).performClick()
        // With no permission, confirming opens the settings page and sends no preference to the
        // backend.
        assertEquals("/path/message/setting_page", FlutterPages.opened.last().path)
        ShadowLooper.idleMainLooper()

        // Permission held but the session ended: the backend refuses the preference, no toast.
        (main.application as BaseApplication).apiFactory.clearCookies()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Resetting the toasts makes the count below reflect only this show.
        ShadowToast.reset()
        NotificationPermissionDialog.show(main, "", "PAYMENT", false, null)
        val second = idleUntil { main.supportFragmentManager.findFragmentByTag("NotificationPermissionDialog") as? NotificationPermissionDialog }
        ShadowLooper.idleMainLooper()
        second.requireView().findViewById<TextView>(R.id.tv_allow).performClick()
        // Sleeps half a second so the request made off the main looper can finish before its
        // result is handled.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        // The record still has no preferences, since the refused request stored nothing.
        assertNull(promotion("81277001302"))
        assertFalse(ShadowToast.shownToastCount() > 0)
    }
}
