/*
 * Exception type that carries only the message supplied by the caller.
 */
package com.briretia.payment.action_form

class PaymentOperationUnSupportException(msg: String) : Exception(msg)
