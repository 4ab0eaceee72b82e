/*
 * Builds on the given base request and adds the config payload to send.
 */
package network.config

import request.BaseRequest

internal class ConfigApiRequest(
    baseRequest: BaseRequest,
    val payload: ConfigPayload
) : BaseRequest(baseRequest)
