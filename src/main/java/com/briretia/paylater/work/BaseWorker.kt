package com.briretia.paylater.work

import workresult.WorkResult

/**
 * One step of a queued job (download, patch, unzip): built from its [Builder], run once by
 * [WorkerManager] in the order it was enqueued, and answering with a [WorkResult].
 */
abstract class BaseWorker(builder: Builder) {

    /** The values the step was built with. */
    val inputData: WorkData = builder.inputData

    /** How long the manager waits before running the step. */
    val delayMillis: Long = builder.delayMillis

    /** The queue keys the step was enqueued under (set by [WorkerManager.enqueue]). */
    val keys: MutableList<String> = mutableListOf()

    abstract suspend fun doWork(): WorkResult

    abstract class Builder {
        internal var inputData: WorkData = WorkData.EMPTY
        internal var delayMillis: Long = 0L

        fun setInputData(data: WorkData) = apply { inputData = data }

        /** No delay unless [setDelayMillis] follows. */
        fun withDefaults() = apply { delayMillis = 0L }

        fun setDelayMillis(millis: Long) = apply { delayMillis = millis }

        abstract fun build(): BaseWorker
    }
}
