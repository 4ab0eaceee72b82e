/*
 * A class with no declared properties, so its instances hold nothing.
 */
package com.briretia.commonbiz.network

class CardBinResp
