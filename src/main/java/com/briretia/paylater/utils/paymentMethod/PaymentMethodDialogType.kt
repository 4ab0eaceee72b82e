package com.briretia.paylater.utils.paymentMethod

/** Which page opens the payment-method sheet: the order confirm page or the overdue repayment page. */
enum class PaymentMethodDialogType {
    ORDER_CONFIRM,
    OVERDUE_REPAYMENT,
}
