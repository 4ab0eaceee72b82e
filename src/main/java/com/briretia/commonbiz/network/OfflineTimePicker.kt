/*
 * A page's request for a date/time picker: the form field it fills and its current value.
 */
package com.briretia.commonbiz.network

data class OfflineTimePicker(val fieldName: String? = null, val value: String? = null)
