package flowstorage

import com.briretia.flowenginelib.FlowDataWrapper

/** Keeps each running flow's state by its flow id, so a page opened later (or after a restart) finds it. */
interface FlowDataStorage {
    fun saveFlowData(flowId: String, flowDataWrapper: FlowDataWrapper)

    fun loadFlowData(flowId: String): FlowDataWrapper?
}
