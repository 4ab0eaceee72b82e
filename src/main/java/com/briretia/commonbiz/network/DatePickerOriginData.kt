/*
 * A year the backend offers in a date picker, shown by its name.
 */
package com.briretia.commonbiz.network

import androidx.annotation.Keep

@Keep
data class DatePickerOriginData(val yearName: Int)
