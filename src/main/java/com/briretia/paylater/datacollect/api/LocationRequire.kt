/*
 * Holds a timeOut value and an isFlavor flag, false by default, as a DataRequire.
 */
package com.briretia.paylater.datacollect.api

class LocationRequire(val timeOut: Long,
                      val isFlavor:Boolean = false
) : DataRequire
