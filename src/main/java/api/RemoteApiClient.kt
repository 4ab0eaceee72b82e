/*
 * Implements ApiClient by passing each request to the injected ApiManager and turning its network
 * result into the type each caller expects. A log request counts as successful only when the
 * result is a NetworkSuccess. Config, device and report results are all interpreted by one shared
 * ResponseMapper.
 */
package api

import network.config.ConfigApiRequest
import z8.LogRequest
import model.ConfigResponse
import report.ConditionLogger
import app.device.request.ClickRequest
import app.device.request.ReportAddRequest
import response.ResponseMapper
import app.rest.NetworkSuccess

internal class RemoteApiClient(private val apiManager: ApiManager) : ApiClient {

    private val responseMapper = ResponseMapper()

    override fun isLogRequestSuccessful(logRequest: LogRequest): Boolean {
        val networkResult = apiManager.sendLogRequest(logRequest)
        // Every result that is not a NetworkSuccess yields false, whatever its kind.
        return networkResult is NetworkSuccess
    }

    override fun fetchConfig(configApiRequest: ConfigApiRequest): ConfigResponse? {
        val networkResult = apiManager.fetchConfigData(configApiRequest)
        return responseMapper.toConfigResponse(networkResult)
    }

    override fun addDevice(deviceAddRequest: ClickRequest): Boolean {
        val networkResult = apiManager.sendDeviceRequest(deviceAddRequest)
        return responseMapper.isDeviceAdded(networkResult)
    }

    override fun addReport(reportAddRequest: ReportAddRequest): ConditionLogger {
        val networkReport = apiManager.sendReportRequest(reportAddRequest)
        return responseMapper.toReportResult(networkReport)
    }
}
