/*
 * Bundles a base request with headers, payload, a test-server flag and report metadata, handing
 * reportAddMeta.endPoint to the BaseRequest constructor.
 */
package app.device.request

import report.ReportAddMeta
import request.BaseRequest

internal data class ReportAddRequest(
    private val baseRequest: BaseRequest,
    val headers: Map<String, String>,
    val reportAddPayload: ReportAddPayload,
    val shouldSendRequestToTestServer: Boolean,
    val reportAddMeta: ReportAddMeta
) : BaseRequest(baseRequest, reportAddMeta.endPoint)
