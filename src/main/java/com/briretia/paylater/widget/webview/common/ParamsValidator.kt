/*
 * The check a page's bridge call passes before its method runs: the call's params are decoded
 * against the method's schema, and a failure is described by a ValidationError.
 */
package com.briretia.paylater.widget.webview.common

object ParamsValidator {
    /**
     * Why a call's params were refused: [code] is INVALID_JSON (not a JSON value), MISSING_FIELD
     * (a required field is absent) or INVALID_VALUE (a field of the wrong type or value).
     */
    data class ValidationError(val code: String, val message: String)
}
