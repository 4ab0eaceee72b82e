/*
 * Robolectric tests of the bills tab and the bills list, each over orders seeded in the backend
 * for a signed-in user. order builds one seeded order, and all its fields are the same except id,
 * state and merchant. openBillsList starts the list through its route, waits until either the list
 * or the empty view is visible, and returns each row's visible texts. texts walks a row's views
 * depth first, collecting visible TextViews in layout order, so the tests compare rows as they
 * read on screen.
 */
package com.briretia.paylater.moudle.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.moudle.finance.BillsWebViewFragment
import com.briretia.paylater.moudle.order.ui.BillsActivity
import com.briretia.paylater.widget.webview2.WebViewLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The bills tab and the bills list (/path/BNPLListPage) over the orders the backend holds for the user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BillsTest : BackendTest() {
    /**
     * Every order has tenor 3, nextDueSeq 1 and two bills, and its rows read "Instalment 2 of 3".
     * The amount string "100.000" in IDR is shown as Rp100.000.
     */
    private fun order(id: String, state: String, merchant: String) = JSONObject()
        .put("id", id).put("orderState", state).put("status", "ACTIVE").put("currency", "IDR").put("tenor", 3)
        .put("nextDueSeq", 1).put("nextDueAmountString", "100.000").put("nextDueDateTimeString", "12 Jan 2027")
        .put("merchant", JSONObject().put("name", merchant).put("merchantBrandId", "mb-$id"))
        .put("bills", JSONArray().put(JSONObject().put("dueDatetimeString", "12 Dec 2026")).put(JSONObject().put("dueDatetimeString", "12 Jan 2027")))

    /** The bills list as the route opens it; each shown row's visible texts. */
    private fun openBillsList(): List<List<String>> {
        // Routing records the activity start on the application, and that intent is used to build
        // the screen.
        ARouter.getInstance().build("/path/BNPLListPage").navigation()
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        val page = Robolectric.buildActivity(BillsActivity::class.java, intent).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.bills_list)
        // Either view may end up shown: the list when there are orders, the empty view when there
        // are none.
        idleUntil { list.takeIf { it.visibility == View.VISIBLE || page.findViewById<View>(R.id.bills_empty).visibility == View.VISIBLE } }
        // Only rows the RecyclerView has laid out are children, and the tall screen set for this
        // class lets all five rows be laid out.
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /**
     * Hidden views and everything under them are skipped, so rows for different states yield
     * different text lists.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theBillsTabShowsItsPageAndTheBillsListShowsEachOrderAsItsKindOfRow() {
        val orders = JSONArray().put(order("o1", "ONGOING", "Shop A")).put(order("o2", "OVERDUE", "Shop B"))
            .put(order("o3", "REPAID", "Shop C")).put(order("o4", "REFUNDED", "Shop D")).put(order("o5", "PARTIAL_REFUNDED", "Shop E"))
        val main = backend.signedInMain("81300000011", JSONObject().put("orders", orders))

        // The tab bar's children are found by tag, and the fragment shown is found by the same
        // tag.
        main.findViewById<ViewGroup>(R.id.main_tab_bar).findViewWithTag<View>("bills").performClick()
        val tab = main.supportFragmentManager.findFragmentByTag("bills") as BillsWebViewFragment
        assertTrue(tab.isVisible && !main.supportFragmentManager.findFragmentByTag("home")!!.isVisible)
        val web = tab.requireView().findViewById<WebViewLayout>(R.id.web_container).webView!!
        // The bills tab is a web view that loads the base URL with "bills" appended.
        assertEquals(AppEnv.getBaseUrl() + "bills", shadowOf(web).lastLoadedUrl)

        val rows = openBillsList()
        assertEquals(listOf("Shop A", "Instalment 2 of 3", "Due on 12 Jan 2027", "Rp100.000"), rows[0])
        // take(4) compares only the leading texts, so any texts after the due date are left
        // unchecked.
        assertEquals(listOf("Shop B", "Overdue", "Instalment 2 of 3", "Due on 12 Jan 2027"), rows[1].take(4))
        // Repaid and refunded rows show only the merchant and the state, with no instalment or due
        // date.
        assertEquals(listOf("Shop C", "Fully paid"), rows[2])
        assertEquals(listOf("Shop D", "Refunded"), rows[3])
        assertEquals(listOf("Shop E", "Partially refunded", "Instalment 2 of 3", "Due on 12 Jan 2027"), rows[4].take(4))
    }

    @Test
    fun aUserWithNoOrdersSeesTheEmptyList() {
        backend.signedInMain("81300000012", JSONObject())
        // With no orders the empty view is shown and the list has no children.
        assertEquals(emptyList<List<String>>(), openBillsList())
    }
}
