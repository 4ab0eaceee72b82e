/*
 * Inflates its own layout into itself and exposes each part through show and set methods, which
 * the merchant screen calls from its view state. Vouchers and promotions share one button and one
 * count view, so whichever count is set last is what shows. The voucher and card buttons become
 * visible on their first set, and nothing in this class hides them again.
 */
package com.briretia.paylater.moudle.web

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.briretia.paylater.R
import com.briretia.core.utils.visibleOrGone

/**
 * The merchant page's bottom bar: save the page (selected while it is saved), the vouchers or
 * promotions button with its count, the merchant menu with its dot, and the card button.
 */
class WebViewBottomBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val saveView: ImageView
    private val voucherView: View
    private val voucherIcon: ImageView
    private val voucherCount: TextView
    private val menuView: View
    private val menuDot: View
    private val cardButton: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // With attachToRoot true, the layout's views become children of this LinearLayout, so the
        // findViewById calls below can only find them after this line.
        LayoutInflater.from(context).inflate(R.layout.layout_web_view_bottom_bar, this, true)
        saveView = findViewById(R.id.merchant_bar_save)
        voucherView = findViewById(R.id.merchant_bar_voucher)
        voucherIcon = findViewById(R.id.merchant_bar_voucher_icon)
        voucherCount = findViewById(R.id.merchant_bar_voucher_count)
        menuView = findViewById(R.id.merchant_bar_menu)
        menuDot = findViewById(R.id.merchant_bar_menu_dot)
        cardButton = findViewById(R.id.merchant_bar_card)
    }

    fun showSaveButton(show: Boolean) = saveView.visibleOrGone(show)

    fun showMenuButton(show: Boolean) = menuView.visibleOrGone(show)

    /**
     * Shows the button and writes the count as plain text: 3 shows "3", and 0 still shows the
     * button with "0".
     */
    fun setVoucherCount(count: Int) {
        voucherView.visibleOrGone(true)
        voucherCount.text = count.toString()
    }

    /**
     * Promotions reuse the voucher button, so the two cannot be shown side by side.
     */
    fun setPromotionCount(count: Int) = setVoucherCount(count)

    fun setVoucherClickListener(listener: () -> Unit) = voucherView.setOnClickListener { listener() }

    fun getVoucherImageView(): View = voucherIcon

    fun setMenuDotVisible(visible: Boolean) = menuDot.visibleOrGone(visible)

    /**
     * Each call replaces both the text and the click listener.
     */
    fun showCardButton(text: String, onClick: () -> Unit) {
        cardButton.visibleOrGone(true)
        cardButton.text = text
        cardButton.setOnClickListener { onClick() }
    }

    /**
     * Only the selected flag changes; the view's visibility is left alone.
     */
    fun setSaveState(saved: Boolean) {
        saveView.isSelected = saved
    }

    fun setSaveClickListener(listener: (View) -> Unit) = saveView.setOnClickListener(listener)

    fun setMenuClickListener(listener: (View) -> Unit) = menuView.setOnClickListener(listener)
}
