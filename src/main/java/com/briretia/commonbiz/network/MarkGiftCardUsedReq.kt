/*
 * Declares a class with no fields, so its instances carry no data.
 */
package com.briretia.commonbiz.network

class MarkGiftCardUsedReq
