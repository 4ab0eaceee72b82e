/*
 * Robolectric test of how main handles a deep link. entryLink Base64-encodes a JSON entry with a
 * type and a LOGIN scenario query, using NO_WRAP, and puts it in the q parameter. openMain builds
 * main with that link as its deepLink extra. The test checks that a known type opens the matching
 * web page and that an unknown type brings up the unsupported prompt.
 */
package com.briretia.paylater.moudle.main

import android.content.Intent
import android.util.Base64
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.widget.webview2.Argument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The "deepLink" extra the splash hands to main. */
@RunWith(RobolectricTestRunner::class)
class MainDeepLinkTest : BackendTest() {
    private fun entryLink(type: String) = "paylater://app/entry?q=" +
        Base64.encodeToString("""{"type":"$type","query":{"scenario":"LOGIN"}}""".toByteArray(), Base64.NO_WRAP)

    private fun openMain(link: String) = Robolectric.buildActivity(
        MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("deepLink", link)
    ).setup().get()

    @Test
    fun mainFollowsAKnownLinkAndPromptsForAnUnknownOne() {
        // The query's scenario is appended to the change-phone page URL.
        openMain(entryLink("CHANGE_PHONE_NUMBER"))
        val page = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(AppEnv.getBaseUrl() + "change-phone-number?scenario=LOGIN", (page.getSerializableExtra("arguments") as Argument).loadURL)

        val main = openMain(entryLink("NOT_IN_THIS_VERSION"))
        val prompt = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals(main.getString(R.string.deep_link_unsupported), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Besides showing the prompt, an unknown type must start no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
