/*
 * Holds an optional photo source as a Serializable value object.
 */
package com.briretia.commonbiz.user

import java.io.Serializable

data class OCREntity(val photoSource: String?) : Serializable {
}
