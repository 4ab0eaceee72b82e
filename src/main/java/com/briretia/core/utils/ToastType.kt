package com.briretia.core.utils

/**
 * The outcome a toast reports: success or failure. It picks the toast's icon colour.
 */
enum class ToastType {
    SUC,
    FAIL
}
