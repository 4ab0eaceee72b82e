package com.briretia.core.exception

/** An offline-package update failed; [extra] tells the crash report where (scene, action, version). */
class OfflineException(
    message: String?,
    cause: Throwable?,
    val extra: Map<String, Any?>,
) : Exception(message, cause)
