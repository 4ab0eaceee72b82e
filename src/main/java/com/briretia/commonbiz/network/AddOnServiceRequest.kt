/*
 * A fieldless element type for the add-on service lists in ConfirmOrderRequest and
 * ConfirmPaymentReq.
 */
package com.briretia.commonbiz.network

class AddOnServiceRequest
