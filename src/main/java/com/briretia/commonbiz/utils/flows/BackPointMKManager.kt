/*
 * The back points of the flows the user is in: the pages a flow returns to, newest last.
 */
package com.briretia.commonbiz.utils.flows

object BackPointMKManager {
    private val backPoints = mutableListOf<String>()

    fun getBackPoints(): List<String> = synchronized(backPoints) { backPoints.toList() }
}
