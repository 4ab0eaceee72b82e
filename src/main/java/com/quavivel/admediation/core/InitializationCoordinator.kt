/*
 * Runs one initialization state machine guarded by the instance monitor: requestInitialization
 * tells each caller what to do, and the caller that got START later reports markReady or
 * markFailed. Phase and identity change together under @Synchronized, so concurrent callers always
 * see a consistent pair. If neither mark method is called after START, the phase stays
 * INITIALIZING and every later request gets JOIN or CONFLICT.
 */
package com.quavivel.admediation.core

/**
 * Keeps SDK bootstrap monotonic: one identity is initialized, identical callers
 * join the in-flight attempt, conflicting identities fail fast, and failure
 * clears the attempt so a later request can retry.
 */
internal class InitializationCoordinator {
    /**
     * Outcome returned to a caller; only START hands it the attempt to run.
     */
    enum class Decision { START, JOIN, ALREADY_READY, CONFLICT }

    private enum class Phase { UNINITIALIZED, INITIALIZING, READY, FAILED }

    private var phase: Phase = Phase.UNINITIALIZED
    private var identity: InitKey? = null

    @Synchronized
    fun requestInitialization(requestedIdentity: InitKey): Decision =
        when (phase) {
            Phase.READY -> {
                if (identity == requestedIdentity) {
                    Decision.ALREADY_READY
                } else {
                    Decision.CONFLICT
                }
            }
            Phase.INITIALIZING -> {
                if (identity == requestedIdentity) {
                    Decision.JOIN
                } else {
                    Decision.CONFLICT
                }
            }
            // FAILED acts like UNINITIALIZED, so after markFailed the next request, with any
            // identity, claims the slot and gets START.
            Phase.UNINITIALIZED,
            Phase.FAILED,
            -> {
                phase = Phase.INITIALIZING
                identity = requestedIdentity
                Decision.START
            }
        }

    @Synchronized
    fun isReady(): Boolean = phase == Phase.READY

    /**
     * Unlike isReady, this also requires the ready identity to equal the requested one.
     */
    @Synchronized
    fun isReadyFor(requestedIdentity: InitKey): Boolean =
        phase == Phase.READY && identity == requestedIdentity

    @Synchronized
    fun markFailed() {
        phase = Phase.FAILED
        identity = null
    }

    /**
     * A stale identity is ignored: if markFailed cleared it or another identity took over, the
     * phase stays unchanged.
     */
    @Synchronized
    fun markReady(requestedIdentity: InitKey) {
        if (identity == requestedIdentity) {
            phase = Phase.READY
        }
    }
}
