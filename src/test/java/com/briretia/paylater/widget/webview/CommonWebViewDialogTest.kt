/*
 * Opens CommonWebViewDialogActivity through the router and checks the DefaultWebViewDialogFragment
 * it shows. The tests cover the URL it loads, which chrome it hides, how the back key and sliding
 * close behave, and that the host finishes without a URL. openedPage takes the intent the router
 * started, and open runs the activity's full lifecycle. sheet then waits for the fragment's view,
 * since DialogWebViewBinding is built from that view.
 */
package com.briretia.paylater.widget.webview

import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.deeplink.DeepLinkInfo
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.moudle.web.DefaultWebViewDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import databinding.DialogWebViewBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonWebViewDialogTest : BackendTest() {
    private fun openedPage(): Intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }

    private fun open(intent: Intent) = Robolectric.buildActivity(CommonWebViewDialogActivity::class.java, intent).setup().get()

    /**
     * Takes the first fragment of that type, and only once its view has been created.
     */
    private fun CommonWebViewDialogActivity.sheet() =
        idleUntil { supportFragmentManager.fragments.filterIsInstance<DefaultWebViewDialogFragment>().firstOrNull()?.takeIf { it.view != null } }

    private fun backKey(sheet: DefaultWebViewDialogFragment) =
        sheet.requireDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

    @Test
    fun theHostShowsThePageInASheetAndClosesWithIt() {
        val url = AppEnv.getBaseUrl() + "help"
        ARouter.getInstance().build("/path/CommonWebViewDialogActivity").withString("initialUrl", url).navigation()
        val host = open(openedPage())
        val sheet = host.sheet()
        val page = DialogWebViewBinding(sheet.requireView())
        // A shadow of the inner web view, so its loaded URL and its back navigation can be
        // checked.
        val webView = shadowOf(page.webView.webView!!)
        assertEquals(url, webView.lastLoadedUrl)
        // Without options, both the title bar and the drag strip are hidden.
        assertEquals(View.GONE, page.webView.titleBar.visibility)
        assertEquals(View.GONE, page.dragArea.visibility)

        // Back goes back in the page's history first, then closes the sheet, and the host with it.
        webView.setCanGoBack(true)
        backKey(sheet)
        // While the page can go back, the back key goes back once and leaves the host open.
        assertEquals(1, webView.goBackInvocations)
        assertFalse(host.isFinishing)
        webView.setCanGoBack(false)
        backKey(sheet)
        // Once the page cannot go back, the host starts finishing after the sheet closes.
        idleUntil { host.isFinishing.takeIf { it } }
    }

    @Test
    fun slidingCloseShowsTheDragStripWhichHoldsTheSheetWhileTouched() {
        ARouter.getInstance().build("/path/CommonWebViewDialogActivity")
            .withString("initialUrl", AppEnv.getBaseUrl() + "help")
            .withSerializable("deepLinkInfo", DeepLinkInfo("WEB", "", "", mapOf("enableSlidingClose" to true)))
            .navigation()
        val sheet = open(openedPage()).sheet()
        val strip = DialogWebViewBinding(sheet.requireView()).dragArea
        assertEquals(View.VISIBLE, strip.visibility)
        // The behavior is the one attached to the Material design_bottom_sheet view inside the
        // dialog.
        val behavior = BottomSheetBehavior.from(sheet.requireDialog().findViewById<View>(com.google.android.material.R.id.design_bottom_sheet))
        assertTrue(behavior.isDraggable)
        // ACTION_DOWN on the strip turns dragging off, and ACTION_UP turns it back on.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertFalse(behavior.isDraggable)
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertTrue(behavior.isDraggable)
    }

    @Test
    fun aHostWithoutUrlCloses() {
        ARouter.getInstance().build("/path/CommonWebViewDialogActivity").navigation()
        val host = open(openedPage())
        // With no initialUrl, the host finishes without adding the sheet fragment.
        assertTrue(host.isFinishing)
        assertTrue(host.supportFragmentManager.fragments.filterIsInstance<DefaultWebViewDialogFragment>().isEmpty())
    }
}
