/*
 * A class with no properties, so its instances carry no token or other data.
 */
package com.briretia.commonbiz.network

class DeviceTokenRequest
