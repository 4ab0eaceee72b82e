/*
 * Drives the MyInfo view model and its activity under Robolectric against the backend. An account
 * is signed in and Authorize is sent. The consent URL carried by the success effect is fetched to
 * record the user's consent, and Resume then starts the polling whose result the test waits for.
 * Each view model comes from the app's generated component, and a coroutine in its own scope
 * appends every UiEvent it emits to the shared events list. Every assertion reads the newest entry
 * of that list.
 */
package com.briretia.paylater.moudle.kyc

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.myinfo.EnhancedKycActivity
import com.briretia.paylater.moudle.kyc.myinfo.EnhancedKycAction
import com.briretia.paylater.moudle.kyc.myinfo.EnhancedKycEffect
import com.briretia.paylater.moudle.kyc.myinfo.EnhancedKycViewModel
import com.briretia.paylater.moudle.main.signedInMain
import java.net.URL
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import viewmodelsupport.ViewModelFactories

/** The MyInfo entry's view model against the stand-in: authorize, the user's consent in the browser, polling. */
@RunWith(RobolectricTestRunner::class)
class MyInfoAuthorizationTest : BackendTest() {
    /**
     * Shared by every view model a test creates. In the last test the signed-out failure stays in
     * the list until newer events arrive, which is why the checks only look at lastOrNull.
     */
    private val events = mutableListOf<UiEvent>()

    private fun viewModel(): EnhancedKycViewModel {
        // The view model is looked up through the component's provider map, keyed by class, with a
        // fresh SavedStateHandle for each call.
        val component = (RuntimeEnvironment.getApplication() as PaylaterApp).generatedComponent() as ViewModelFactories.Provider
        val vm = component.viewModelProviders(SavedStateHandle())[EnhancedKycViewModel::class.java]!!.get() as EnhancedKycViewModel
        // Collection starts before any action is sent, so no effect emitted later is missed. It
        // runs in viewModelScope and lasts as long as the view model.
        vm.viewModelScope.launch { vm.container.events.collect { events += it } }
        return vm
    }

    /**
     * Returns the last path segment of the consent URL, which the polling test expects back in
     * DataLoaded. For example, a URL ending in /__myinfo/consent/abc gives abc.
     */
    private fun authorizeAndConsent(vm: EnhancedKycViewModel): String {
        vm.sendAction(EnhancedKycAction.Authorize())
        // If the newest event is anything other than AuthorizationSuccess, the safe cast yields
        // null and the wait goes on.
        val url = idleUntil { (events.lastOrNull() as? EnhancedKycEffect.AuthorizationSuccess)?.url }
        // The Custom Tab: the user agrees on the Singpass page, then comes back to the app.
        assertEquals("CONSENTED", JSONObject(URL(url).readText()).getString("result"))
        // Resume is sent only after the consent fetch, so the authorization it polls is already
        // consented.
        vm.sendAction(EnhancedKycAction.Resume)
        return url.substringAfterLast('/')
    }

    @Test
    fun theMyInfoPageOpensTheConsentPageInTheBrowserOnceTheSwitchIsConfirmed() {
        backend.signedInMain("81300000103", JSONObject("""{"myInfo":{"fullName":"Tan Ah Kow"}}"""))
        val app = RuntimeEnvironment.getApplication()
        val page = Robolectric.buildActivity(EnhancedKycActivity::class.java, Intent(app, EnhancedKycActivity::class.java)).setup().get()
        page.findViewById<View>(R.id.singpass_button).performClick()
        // The Singpass button first raises a confirmation dialog. Only its positive button leads
        // on to the browser.
        idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val browser = idleUntil { shadowOf(page).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.contains("/__myinfo/consent/"))
    }

    @Test
    fun aConsentedAuthorizationIsPolledUntilTheDataIsThereAndKeptAsThePersonalInfo() {
        backend.signedInMain("81300000101", JSONObject("""{"myInfo":{"fullName":"Tan Ah Kow","icNumber":"S1234567D"}}"""))
        val state = authorizeAndConsent(viewModel())
        assertEquals(EnhancedKycEffect.DataLoaded(state), idleUntil { events.lastOrNull() as? EnhancedKycEffect.DataLoaded })
        // The backend keys users by the +62-prefixed number, so the signed-in number is looked up
        // here with that prefix.
        val user = backend.state().getJSONObject("users").getJSONObject("+6281300000101")
        assertEquals("Tan Ah Kow", user.getJSONObject("personalInfo").getString("fullName"))
    }

    @Test
    fun noRecordAtMyInfoEndsInDataNotFoundAndASignedOutUserIsRefused() {
        // Sent before any sign-in, so the view model answers with the login failure message
        // instead of a consent URL.
        viewModel().sendAction(EnhancedKycAction.Authorize())
        assertEquals(EnhancedKycEffect.AuthorizationFailure("Please log in"), idleUntil { events.lastOrNull() })

        // An empty account JSON has no myInfo record, so polling after consent ends in
        // DataNotFound.
        backend.signedInMain("81300000102", JSONObject())
        authorizeAndConsent(viewModel())
        // takeIf turns any other last event into null, so the wait ends only when the newest event
        // is exactly DataNotFound.
        idleUntil { events.lastOrNull()?.takeIf { it == EnhancedKycEffect.DataNotFound } }
    }
}
