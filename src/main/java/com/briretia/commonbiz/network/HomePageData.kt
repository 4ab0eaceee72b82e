/*
 * Wraps the home page's optional TopConfig, which is null when absent.
 */
package com.briretia.commonbiz.network

data class HomePageData(
    val topConfig: TopConfig? = null
)
