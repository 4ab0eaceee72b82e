/*
 * Posts a merchant with three products to the backend, shows its SkuListFragment in a bare
 * FragmentActivity, and checks the grid's order for the default sort, the popular sort, and price
 * sorted one way and then the other.
 */
package com.briretia.paylater.moudle.merchant

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import adapter.SkuAdapter
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.moudle.merchant.ui.SkuListFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkuListTest : BackendTest() {
    @Test
    fun theProductTabListsTheStandInsProductsInEachSortOrder() {
        // The values give a distinct order for each sort: by sold the order is Sandals 9, Boots 5,
        // Sneakers 1; by price it is Sandals 10, Sneakers 20, Boots 30; only Sneakers is marked
        // updated.
        backend.post(
            "__stub/merchants",
            """{"id": "shoes", "displayName": "Shoes", "skus": [
                {"id": "a", "name": "Boots", "price": "30", "sold": 5},
                {"id": "b", "name": "Sandals", "price": "10", "sold": 9},
                {"id": "c", "name": "Sneakers", "price": "20", "sold": 1, "updated": true}]}""",
        )
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val tab = SkuListFragment.newInstance("shoes")
        // commitNow attaches the fragment synchronously, so requireView works right after this
        // line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        // The merchant page loads the tab in its default order when it shows it.
        tab.loadDefaultSort()
        val grid = tab.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Holds until the adapter's names equal the given list exactly and in order.
        fun shown(vararg names: String) = idleUntil {
            (grid.adapter as SkuAdapter).data.map { it.name }.takeIf { it == names.toList() }
        }
        // In the default order the product marked updated comes first, ahead of the two products
        // that sold more.
        shown("Sneakers", "Sandals", "Boots")
        assertEquals(View.VISIBLE, grid.visibility)

        tab.requireView().findViewById<View>(R.id.tv_popular).performClick()
        shown("Sandals", "Boots", "Sneakers")
        // The first tap on price sorts ascending (10, 20, 30) and the second tap sorts descending
        // (30, 20, 10).
        tab.requireView().findViewById<View>(R.id.ll_price).performClick()
        shown("Sandals", "Sneakers", "Boots")
        tab.requireView().findViewById<View>(R.id.ll_price).performClick()
        shown("Boots", "Sneakers", "Sandals")
    }
}
