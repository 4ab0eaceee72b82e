package com.briretia.paylater.moudle.merchant.data

import com.briretia.commonbiz.network.MerchantBrand

/** A merchant brand as a row of a merchant list. */
data class MerchantData(val merchantBrand: MerchantBrand? = null)
