/*
 * Has no constructor parameters or body, so an instance carries no state.
 */
package com.briretia.commonbiz.network

class AtomeCardPaymentReference
