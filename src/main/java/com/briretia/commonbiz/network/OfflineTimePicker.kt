/*
 * A page's request for a date picker (showPicker): the form field it fills, the page's JS function
 * that gets the picker back ([callback], "listenPickerResult" when the page names none) and
 * [params], whose value is the field's date, which the pick replaces.
 */
package com.briretia.commonbiz.network

data class OfflineTimePicker(
    val fieldName: String? = null,
    val callback: String? = null,
    val params: Params? = Params(),
) {
    data class Params(var value: String? = null)
}
