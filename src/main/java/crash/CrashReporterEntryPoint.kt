package crash

import com.briretia.core.service.IMobileService
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Reaches the crash reporting (the mobile services' reportException) from code that is not injected. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface CrashReporterEntryPoint {
    fun crashReporter(): IMobileService
}
