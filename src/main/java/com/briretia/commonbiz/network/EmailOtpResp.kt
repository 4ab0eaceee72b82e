/*
 * An empty class that declares no properties, so its instances hold nothing.
 */
package com.briretia.commonbiz.network

class EmailOtpResp
