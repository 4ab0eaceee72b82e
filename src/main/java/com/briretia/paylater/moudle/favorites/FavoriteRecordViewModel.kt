package com.briretia.paylater.moudle.favorites

import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.FavoriteMerchantBrandReq
import com.briretia.commonbiz.network.FavoriteMerchantBrandResult
import com.briretia.commonbiz.network.MerchantBrand
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onSuccess
import com.briretia.paylater.moudle.merchant.data.MerchantRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A list of merchant brands the user can follow: [followMerchantBrand] sends ADD or REMOVE,
 * applies the answer to the brand, hands the new state to the row's callback (on the main thread)
 * and tells every other list through [MerchantRepo.favoriteUpdateEvent]. A refused request
 * changes nothing.
 */
abstract class FavoriteRecordViewModel(private val favoriteRepo: FavoriteRepo) : BaseViewModel() {

    fun followMerchantBrand(merchantBrand: MerchantBrand, onResult: (Boolean) -> Unit, follow: Boolean) {
        val id = merchantBrand.id ?: return
        viewModelScope.launch(Dispatchers.IO) {
            favoriteRepo.getFavoriteResult(FavoriteMerchantBrandReq(id, if (follow) "ADD" else "REMOVE"))
                .asFlowResource()
                .onSuccess { result ->
                    applyFavoriteResult(result, merchantBrand)
                    result?.isFavorite?.let {
                        withContext(Dispatchers.Main) { onResult(it) }
                        MerchantRepo.postFavoriteUpdate(id, it)
                    }
                }
                .collect()
        }
    }

    /** Sets the brand's follow flag from the answer. */
    open fun applyFavoriteResult(result: FavoriteMerchantBrandResult?, merchantBrand: MerchantBrand) {
        merchantBrand.isFavorite = result?.isFavorite ?: merchantBrand.isFavorite
    }
}
