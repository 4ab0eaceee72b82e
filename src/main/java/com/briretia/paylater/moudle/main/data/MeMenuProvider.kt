/*
 * Builds the rows of the "me" menu once and keeps them in a mutable list, so later calls return
 * the same rows without reading the configuration again. The global config's showMerchants flag
 * decides whether the favorites and address rows appear. The build type decides whether the debug
 * row appears.
 */
package com.briretia.paylater.moudle.main.data

import model.MenuItem
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.core.utils.AppConfig
import com.briretia.paylater.moudle.main.data.data.HINT_TYPE
import com.briretia.paylater.moudle.main.data.data.ME_TYPE

class MeMenuProvider(
    private val globalConfigUtil: GlobalConfigUtil,
) {
    /**
     * Filled by getMenuItems and never cleared, so the config read on the first call fixes the
     * menu for the life of this provider.
     */
    private val menuItems = mutableListOf<MenuItem>()

    fun getMenuItems(): List<MenuItem> {
        if (menuItems.isEmpty()) {
            val configs = globalConfigUtil.getGlobalConfig()
            // A null config counts as false, which hides this row; the address check below applies
            // the same condition, so the two rows appear or disappear together.
            if (configs?.showMerchants == true) {
                menuItems.add(MenuItem(R.drawable.ic_me_favorites, R.string.me_favorites, true, 0, HINT_TYPE.PER_TEXT, ME_TYPE.Favorites))
            }
            if (globalConfigUtil.getGlobalConfig()?.showMerchants == true) {
                menuItems.add(MenuItem(R.drawable.ic_me_location, R.string.me_address, false, 0, HINT_TYPE.RED_POINT, ME_TYPE.Address))
            }
            menuItems.add(MenuItem(R.drawable.ic_me_payment, R.string.payment_method, true, 0, HINT_TYPE.RED_POINT_ONLY, ME_TYPE.Payment))

            menuItems.add(MenuItem(R.drawable.ic_me_faq, R.string.me_faq, false, 0, HINT_TYPE.RED_POINT, ME_TYPE.Faq))
            menuItems.add(MenuItem(R.drawable.ic_me_contact, R.string.contact_us, false, 0, HINT_TYPE.RED_POINT, ME_TYPE.ContactUs))
            menuItems.add(MenuItem(R.drawable.ic_me_qrcode, R.string.refer_a_friend, false, 0, HINT_TYPE.RED_POINT, ME_TYPE.ReferAFriend))
            // The debug row is added only when the build is not a release build.
            if (!AppConfig.isRelease()) {
                menuItems.add(MenuItem(R.drawable.ic_me_debug, R.string.debug, false, 0, HINT_TYPE.RED_POINT, ME_TYPE.Debug))
            }
        }
        // The cached backing list is returned itself, not a copy.
        return menuItems
    }
}
