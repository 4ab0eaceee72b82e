package model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.briretia.paylater.moudle.main.data.data.HINT_TYPE
import com.briretia.paylater.moudle.main.data.data.ME_TYPE

/**
 * One row of the Me page's menu: its icon and title, whether a gap opens a new group above it,
 * the count its hint shows and how ([hintType]), and what it opens ([type]).
 */
data class MenuItem(
    @DrawableRes val icon: Int,
    @StringRes val title: Int,
    val groupStart: Boolean,
    val count: Int,
    val hintType: HINT_TYPE,
    val type: ME_TYPE,
)
