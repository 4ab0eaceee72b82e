package com.briretia.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The step bar over a form of several pages; each [Step] is one page, [Step.weight] parts wide. */
class ImproveInfoProgressIndicator(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    data class Step(val weight: Int)
}
