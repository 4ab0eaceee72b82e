/*
 * A plain class without fields, so its instances store no values.
 */
package com.briretia.commonbiz.network

class BankAccount
