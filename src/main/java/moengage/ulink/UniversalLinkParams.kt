/*
 * Wraps the campaign info string in an inline value class for type safety.
 */
package moengage.ulink

@JvmInline
public value class UniversalLinkParams(val campaignInfo: String)
