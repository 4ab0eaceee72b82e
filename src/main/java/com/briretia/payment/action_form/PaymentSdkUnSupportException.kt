/*
 * Exception whose only content is the message passed in at construction.
 */
package com.briretia.payment.action_form

class PaymentSdkUnSupportException(msg: String) : Exception(msg)
