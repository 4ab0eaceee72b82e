package provider

/** The offline-package switches the app reads at run time. */
interface OfflineConfig {
    /** True when pages are served by the offline-package engine rather than the legacy loader. */
    fun isNewOfflineEnabled(): Boolean
}
