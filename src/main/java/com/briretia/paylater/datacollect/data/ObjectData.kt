package com.briretia.paylater.datacollect.data

import android.content.Context

/**
 * One piece of collected device data: its type name and a suspending read of its current value,
 * which may be null when the device cannot provide it.
 */
abstract class ObjectData {

    abstract fun getTypeName(): String

    abstract suspend fun generateData(context: Context): Any?
}
