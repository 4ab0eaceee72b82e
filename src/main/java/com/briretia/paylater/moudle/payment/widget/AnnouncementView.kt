/*
 * Shows one broadcast in a banner whose title, text and button views come from the
 * item_announcement layout, which bind expects to be present already. bind fills those views and
 * wires the button, and setOnButtonClickListener supplies the handler.
 */
package com.briretia.paylater.moudle.payment.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.briretia.commonbiz.network.Broadcast
import com.briretia.paylater.R

/** An announcement banner (layout item_announcement): the broadcast's title and text, and its button. */
class AnnouncementView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var broadcast: Broadcast? = null
    private var onButtonClick: ((Broadcast) -> Unit)? = null

    fun bind(broadcast: Broadcast) {
        this.broadcast = broadcast
        findViewById<TextView>(R.id.announcement_title).text = broadcast.title
        findViewById<TextView>(R.id.announcement_content).text = broadcast.content
        findViewById<TextView>(R.id.announcement_button).apply {
            text = broadcast.cta.content
            // The tap reads the stored broadcast and listener at click time, so a later bind or
            // listener change takes effect; with no listener set, a tap does nothing.
            setOnClickListener { this@AnnouncementView.broadcast?.let { onButtonClick?.invoke(it) } }
        }
    }

    fun setOnButtonClickListener(listener: (Broadcast) -> Unit) {
        onButtonClick = listener
    }
}
