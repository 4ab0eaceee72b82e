package com.briretia.paylater.work

/** Which queues [WorkerManager.execute] runs. */
enum class WorkerExecuteStrategy {
    /** Only the queue of the key given. */
    EXECUTE_CURRENT_ONLY,
}
