package workresult

import com.briretia.paylater.work.WorkData

/** How a step of a queued job ended, with the values it leaves for the caller. */
sealed class WorkResult(val outputData: WorkData)

class WorkSuccess(outputData: WorkData = WorkData.EMPTY) : WorkResult(outputData)

class WorkFailure(outputData: WorkData = WorkData.EMPTY) : WorkResult(outputData)
