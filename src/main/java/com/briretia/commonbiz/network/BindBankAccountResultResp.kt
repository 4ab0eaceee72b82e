/*
 * Declared without any properties or body, so its instances are empty.
 */
package com.briretia.commonbiz.network

class BindBankAccountResultResp
