package di

import android.content.Context
import dagger.hilt.android.EntryPointAccessors

/** Looks up a Hilt entry point on the application component. */
object EntryPointLookup {
    fun <T : Any> get(context: Context, entryPoint: Class<T>): T =
        EntryPointAccessors.fromApplication(context.applicationContext, entryPoint)
}
