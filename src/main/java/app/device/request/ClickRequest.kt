/*
 * Extends a given BaseRequest with a request id and a payload.
 */
package app.device.request

import network.BaseRequest

class ClickRequest(
    baseRequest: BaseRequest,
    val requestId: String,
    val payload: RequestPayload,
) : BaseRequest(baseRequest)
