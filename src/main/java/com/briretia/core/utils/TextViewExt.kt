package com.briretia.core.utils

import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.TouchDelegate
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The text after each change, as long as the flow is collected. */
fun TextView.textChanges(): Flow<CharSequence> = callbackFlow {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            trySend(s?.toString().orEmpty())
        }
        override fun afterTextChanged(s: Editable?) {}
    }
    addTextChangedListener(watcher)
    awaitClose { removeTextChangedListener(watcher) }
}

/** Widens the view's tap area by [extraDp] on each side, through its parent's touch delegate. */
fun View.updatePosition(extraDp: Int) {
    val parentView = parent as? View ?: return
    parentView.post {
        val area = Rect()
        getHitRect(area)
        area.inset(-extraDp.dp, -extraDp.dp)
        parentView.touchDelegate = TouchDelegate(area, this)
    }
}

/** "bold" sets a bold face, anything else the regular one. */
fun TextView.setFontWeight(weight: String) {
    typeface = if (weight == "bold") android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
}
