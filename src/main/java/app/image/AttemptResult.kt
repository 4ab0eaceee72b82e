/*
 * Pairs an outcome value with an error; either may be null.
 */
package app.image

data class AttemptResult(val value: Any?, val error: Throwable?)
