/*
 * Extends a base request with headers and a click-tracking payload, passing the base to the
 * superclass constructor.
 */
package moengage.ulink

import network.BaseRequest

internal class UniversalLinkTrackRequest(
    baseRequest: BaseRequest,
    val headers: Map<String, String>,
    val payload: UniversalClickTrackPayload
) : BaseRequest(baseRequest) {

}
