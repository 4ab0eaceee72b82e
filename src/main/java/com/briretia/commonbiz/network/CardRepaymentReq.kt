/*
 * An empty class with no constructor parameters, fields or methods.
 */
package com.briretia.commonbiz.network

class CardRepaymentReq
