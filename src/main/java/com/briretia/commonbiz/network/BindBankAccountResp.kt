/*
 * An empty class with no properties, so its instances hold no data.
 */
package com.briretia.commonbiz.network

class BindBankAccountResp
