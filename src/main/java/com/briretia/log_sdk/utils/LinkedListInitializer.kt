/*
 * Supplies a new, empty LinkedList of Log entries on every invocation.
 */
package com.briretia.log_sdk.utils

import com.briretia.log_sdk.Log
import java.util.LinkedList

internal object LinkedListInitializer : () -> LinkedList<Log> {
    override fun invoke(): LinkedList<Log> {
        return LinkedList<Log>()
    }
}
