package com.briretia.paylater.moudle.search

import android.content.Intent

/**
 * What the caller of /path/search asks of it, from the Intent extras of the same names: where the
 * search is made from ([source], sent as the search location), and which parts it shows. Each
 * part is on unless the caller turns it off.
 */
data class SearchArgs(
    val source: String = "",
    val showTitle: Boolean = true,
    val showFollow: Boolean = true,
    val showHotWords: Boolean = true,
    val enableHistory: Boolean = true,
) {
    companion object {
        fun fromIntent(intent: Intent) = SearchArgs(
            source = intent.getStringExtra("source").orEmpty(),
            showTitle = intent.getBooleanExtra("showTitle", true),
            showFollow = intent.getBooleanExtra("showFollow", true),
            showHotWords = intent.getBooleanExtra("showHotWords", true),
            enableHistory = intent.getBooleanExtra("enableHistory", true),
        )
    }
}
