/*
 * A class with no properties, so each instance carries no data.
 */
package com.briretia.commonbiz.network

class AddBankCardReq
