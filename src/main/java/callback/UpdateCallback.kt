package callback

import com.briretia.paylater.work.WorkData

/** How a key's queue stands: [state] "working", "success" or "failure", and the last step's output. */
class UpdateCallback(val state: String, val outputData: WorkData)
