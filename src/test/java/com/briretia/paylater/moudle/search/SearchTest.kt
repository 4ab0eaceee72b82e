/*
 * Exercises the search screen against three seeded merchants. Each test opens the screen by route,
 * then drives it through the search EditText and the IME search action, waiting on view visibility
 * and RecyclerView rows. It finally checks the followed brands or visited flags the backend kept,
 * or the result the screen returns.
 */
package com.briretia.paylater.moudle.search

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest : BackendTest() {
    private fun openSearch(): SearchActivity {
        // The first and third merchants are hot and visited, which feeds the hot words and the
        // visited history. The second has neither flag but carries the sku that appears later in
        // its result row.
        listOf(
            """{"id": "zalora", "displayName": "Zalora", "actionUrl": "atome://merchant/zalora", "hot": true, "visited": true}""",
            """{"id": "zara", "displayName": "Zara", "skus": [{"id": "s1", "name": "Linen shirt"}]}""",
            """{"id": "uniqlo", "displayName": "Uniqlo", "hot": true, "visited": true}""",
        ).forEach { backend.post("__stub/merchants", it) }
        ARouter.getInstance().build("/path/search").navigation()
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        return Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
    }

    private fun SearchActivity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Matches on the merchant_name text among laid-out children only, so a row that is not bound
     * yet gives null and callers wait for it.
     */
    private fun RecyclerView.row(name: String): View? =
        children.firstOrNull { it.findViewById<TextView>(R.id.merchant_name)?.text == name }

    private fun SearchActivity.type(text: String) = findViewById<EditText>(R.id.search).setText(text)

    @Test
    fun typingSuggestsTheSearchListsFollowsAndThePickedMerchantReturnsInResultMap() {
        val page = openSearch()
        // Before typing: the hot words and the visited brands, latest first.
        idleUntil { page.list(R.id.empty_hot_words).adapter?.itemCount?.takeIf { it == 2 } }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.nsv_history_hot).visibility)
        val chips = idleUntil { page.findViewById<SearchHistoryLayout>(R.id.flexbox).takeIf { it.getLastFoldedBoxIndex() >= 0 } }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.cl_history).visibility)
        assertEquals(1, chips.getLastFoldedBoxIndex())

        // Typing "za" matches the first two merchants by name but not the third. The suggestion
        // rows are plain TextViews in that order.
        page.type("za")
        val suggestions = page.list(R.id.rv_suggestions)
        idleUntil { suggestions.takeIf { it.visibility == View.VISIBLE && it.childCount == 2 } }
        assertEquals(listOf("Zalora", "Zara"), suggestions.children.map { (it as TextView).text.toString() }.toList())

        page.findViewById<EditText>(R.id.search).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = page.list(R.id.rv_search_result)
        val zara = idleUntil { results.row("Zara") }
        // The results follow the typed query: a merchant matching "za" is listed and the
        // non-matching one is absent.
        assertTrue(results.row("Zalora") != null && results.row("Uniqlo") == null)
        // The title may wrap with a line break, which is removed before comparing.
        assertEquals("Results for \"za\"", page.findViewById<TextView>(R.id.title).text.toString().replace("\n", ""))
        assertEquals("Linen shirt", (zara.findViewById<android.view.ViewGroup>(R.id.sku_list)).getChildAt(0).let { (it as TextView).text })

        // Follow: the stand-in keeps it and the button shows what it answered.
        zara.findViewById<TextView>(R.id.follow_btn).performClick()
        idleUntil { results.row("Zara")?.findViewById<TextView>(R.id.follow_btn)?.text?.takeIf { it == "Following" } }
        // The backend records the followed brand by its id at the head of favorite_brands.
        assertEquals("zara", backend.state().getJSONArray("favorite_brands").getString(0))

        // Picking a result row ends the screen with RESULT_OK and a resultMap carrying the brand's
        // id and display name.
        results.row("Zara")!!.performClick()
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        @Suppress("UNCHECKED_CAST")
        val resultMap = shadowOf(page).resultIntent.getSerializableExtra("resultMap") as Map<String, Any?>
        assertEquals("zara", resultMap["merchantBrandId"])
        assertEquals("Zara", resultMap["merchantBrandName"])
    }

    @Test
    fun noMatchShowsTheEmptyViewClearingTheTextGoesBackAndClearingHistoryForgetsIt() {
        val page = openSearch()
        idleUntil { page.findViewById<View>(R.id.cl_history).takeIf { it.visibility == View.VISIBLE } }
        // A query matching no seeded merchant brings up the empty view instead of result rows.
        page.type("nike")
        page.findViewById<EditText>(R.id.search).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil { page.findViewById<View>(R.id.rv_empty).takeIf { it.visibility == View.VISIBLE } }

        // Clearing the text brings back the history and hot words view.
        page.type("")
        idleUntil { page.findViewById<View>(R.id.nsv_history_hot).takeIf { it.visibility == View.VISIBLE } }
        page.findViewById<View>(R.id.clear_history_btn).performClick()
        idleUntil { page.findViewById<View>(R.id.cl_history).takeIf { it.visibility == View.GONE } }
        // Waits until no brand in the backend's merchant_brands is still flagged visited, which
        // clearing history must reach; the seeded brands themselves remain.
        val brands = idleUntil {
            backend.state().getJSONObject("merchant_brands").takeIf { b -> b.keys().asSequence().none { b.getJSONObject(it).optBoolean("visited") } }
        }
        // The hot words stay visible after the history is cleared.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ll_hot).visibility)
        assertTrue(brands.length() >= 3)
    }
}
