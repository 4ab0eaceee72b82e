/*
 * Holds the outcomes a payment process can report, currently only a failed 3DS step.
 */
package com.briretia.paylater.moudle.paymentService

enum class ProcessStatus {
    THREE_DS_FAILED,
}
