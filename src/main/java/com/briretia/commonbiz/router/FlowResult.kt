/*
 * A flow's outcome told to the screen that started it: a MessageRouter message naming the flow
 * (its flowReferenceId), what happened to it (such as CANCELED) and data for the starter.
 */
package com.briretia.commonbiz.router

import org.json.JSONObject

fun MessageRouter.sendFlowResult(flowReferenceId: String, event: String, extra: Map<String, Any?>) {
    send(JSONObject(mapOf("flowReferenceId" to flowReferenceId, "event" to event, "extra" to JSONObject(extra))).toString())
}
