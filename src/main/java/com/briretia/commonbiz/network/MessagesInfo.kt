/*
 * An empty class with no fields, so its instances hold no data.
 */
package com.briretia.commonbiz.network

class MessagesInfo
