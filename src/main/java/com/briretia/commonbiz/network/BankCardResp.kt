/*
 * A class that declares neither properties nor methods of its own.
 */
package com.briretia.commonbiz.network

class BankCardResp
