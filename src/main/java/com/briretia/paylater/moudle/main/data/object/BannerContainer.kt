package com.briretia.paylater.moudle.main.data.`object`

import com.briretia.commonbiz.network.Banner

/** A row of banners shown together in a list. */
data class BannerContainer(val banners: List<Banner> = emptyList())
