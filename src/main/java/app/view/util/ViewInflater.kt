/*
 * Inflates a layout with the group's context and layout params without attaching it, so the caller
 * adds the view itself.
 */
package app.view.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object ViewInflater {

    @JvmStatic
    fun ViewGroup.inflate2(layoutResId: Int): View {
        return LayoutInflater.from(context).inflate(layoutResId, this, false)
    }
}
