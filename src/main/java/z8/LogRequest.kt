/*
 * Wraps an existing base request together with the log payload it carries.
 */
package z8

import v8.BaseRequest

internal class LogRequest(
    request: BaseRequest,
    val payload: LogRequestPayload
): BaseRequest(request) {
}
