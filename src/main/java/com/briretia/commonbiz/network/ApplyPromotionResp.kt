/*
 * Declares a class with no properties, so its instances hold no data.
 */
package com.briretia.commonbiz.network

class ApplyPromotionResp
