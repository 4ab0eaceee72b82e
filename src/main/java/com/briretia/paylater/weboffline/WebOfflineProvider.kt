/*
 * Dependency entry point that exposes the offline repository and the user repository. The
 * companion getters look the entry point up from the application on every access and return
 * whatever instances it provides.
 */
package com.briretia.paylater.weboffline

import com.briretia.commonbiz.user.UserRepo
import com.blankj.utilcode.util.Utils
import di.EntryPointLookup

interface WebOfflineProvider {

    companion object {
        val webOfflineRepo: WebOfflineRepo
            get() = EntryPointLookup.get(
                Utils.getApp(),
                WebOfflineProvider::class.java,
            ).webOfflineRepo

        val userRepo: UserRepo
            get() = EntryPointLookup.get(
                Utils.getApp(),
                WebOfflineProvider::class.java,
            ).userRepo
    }

    val webOfflineRepo: WebOfflineRepo

    val userRepo: UserRepo
}
