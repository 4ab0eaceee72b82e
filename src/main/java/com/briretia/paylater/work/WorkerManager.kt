package com.briretia.paylater.work

import callback.UpdateCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import workresult.WorkFailure
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs queued steps by key (one key per offline package type): [enqueue] adds a step to the
 * key's queue, [execute] runs the queue in order in the background and stops at the first step
 * that fails, so the steps after it (the unzip after a failed download) never run. [workState]
 * tells whether a key's queue is "working", or how it last ended ("success", "failure").
 */
class WorkerManager private constructor() {

    private val queues = ConcurrentHashMap<String, MutableList<WorkRequest>>()
    private val states = ConcurrentHashMap<String, UpdateCallback>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun enqueue(key: String, request: WorkRequest) {
        request.keys.add(key)
        synchronized(queues) { queues.getOrPut(key) { mutableListOf() }.add(request) }
    }

    fun workState(key: String): String? = states[key]?.state

    /** Runs (and empties) the queue of [key]; returns the job that runs it. */
    fun execute(key: String, strategy: WorkerExecuteStrategy): Job {
        val steps = synchronized(queues) { queues.remove(key).orEmpty() }
        states[key] = UpdateCallback("working", WorkData.EMPTY)
        return scope.launch {
            var last = UpdateCallback("success", WorkData.EMPTY)
            for (step in steps) {
                if (step.delayMillis > 0) delay(step.delayMillis)
                val result = runCatching { step.doWork() }
                    .onFailure { Timber.tag("WorkerManager").e(it, "%s failed", key) }
                    .getOrElse { WorkFailure(WorkData.Builder().putAll(WorkErrors.errorData("${it.message}")).build()) }
                if (result is WorkFailure) {
                    last = UpdateCallback("failure", result.outputData)
                    break
                }
                last = UpdateCallback("success", result.outputData)
            }
            states[key] = last
        }
    }

    companion object {
        val instance: WorkerManager by lazy { WorkerManager() }
    }
}
