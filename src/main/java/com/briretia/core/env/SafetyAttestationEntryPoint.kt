package com.briretia.core.env

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Reaches the [SafetyAttestationService] singleton from code that is not injected. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface SafetyAttestationEntryPoint {
    fun safetyAttestationService(): SafetyAttestationService
}
