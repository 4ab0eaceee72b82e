/*
 * Declares SimplePaymentIntentReq, a class with no properties, constructor parameters or methods.
 */
package com.briretia.commonbiz.network

class SimplePaymentIntentReq
