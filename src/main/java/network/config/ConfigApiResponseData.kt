/*
 * Wraps the raw config response string in an inline value class, which gives it a distinct type.
 */
package network.config

@JvmInline
internal value class ConfigApiResponseData(val data: String)
