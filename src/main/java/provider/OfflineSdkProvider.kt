package provider

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Reaches the offline-package settings from code that is not injected. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface OfflineSdkProvider {
    fun offlineConfig(): OfflineConfig
}
