/*
 * Stand-in for the app's Google Ads (conversion tracking) integration: an ad service that is not
 * rebuilt here, so initializing it does nothing.
 */
package com.briretia.commonbiz.service

import android.content.Context

class GoogleAds {
    fun init(context: Context) {
    }
}
