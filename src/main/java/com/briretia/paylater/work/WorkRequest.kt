package com.briretia.paylater.work

/** What a queue holds: a built step. */
typealias WorkRequest = BaseWorker
