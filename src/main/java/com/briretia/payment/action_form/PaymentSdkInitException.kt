/*
 * Exception with a fixed message, built without any arguments.
 */
package com.briretia.payment.action_form

class PaymentSdkInitException : Exception("payment sdk has not init")
