/*
 * Runs a fresh select on each pass, rebuilding the clauses every time, and ends the loop once the
 * chosen clause yields false.
 */
package kotlinx.coroutines.selects

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
public suspend inline fun whileSelect(crossinline builder: SelectBuilder<Boolean>.() -> Unit) {
    // Repeats the select while the selected clause returns true.
    while (true) {
        val instance = SelectImplementation<Boolean>(coroutineContext)
        builder(instance)
        if (!instance.doSelect()) {
            break
        }
    }
}
