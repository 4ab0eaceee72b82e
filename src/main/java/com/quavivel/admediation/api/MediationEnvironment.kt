/*
 * Names the two mediation environments: staging and production.
 */
package com.quavivel.admediation.api

/** Mediation environment. */
public enum class MediationEnvironment {
    STAGING,
    PRODUCTION,
}
