/*
 * A Java-serializable merchant record whose fields default to null or 0. Because favoritePages is
 * a MutableList, holders of this object can edit that list in place.
 */
package com.briretia.commonbiz.network

import com.briretia.commonbiz.user.Address
import java.io.Serializable

data class OnlineMerchantInfo(
    val id: String? = null,
    val afMerchantPlatform: String? = null,
    val totalPromoCount: Int = 0,
    val banners: List<Banner>? = null,
    val favoritePages: MutableList<FavoritePage>? = null,
    val guidanceInfo: GuidanceInfo? = null,
    val offlineMerchants: List<OfflineOutlet>? = null,
    val address: Address? = null,
) : Serializable
