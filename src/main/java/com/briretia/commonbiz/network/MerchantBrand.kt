package com.briretia.commonbiz.network

data class MerchantBrand(
    val id: String? = null,
    val displayName: String? = null,
    val actionUrl: String? = null,
    var isFavorite: Boolean? = null,
    val opsCategories: List<String>? = null,
    val promoString: String? = null,
    val hasOfflineMerchant: Boolean? = null,
    val isToWebShow: Boolean? = null,
    val locationOpsCategoryId: String? = null,
    val modelExtras: ModelExtras? = null,
    /** The brand's products shown under it in a search result. */
    val skus: List<Sku>? = null
) {
    /** Position in the list it is shown in, set by the list; -1 until then. */
    var dataIndex: Int = -1
}
