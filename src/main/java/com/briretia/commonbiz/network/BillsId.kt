/*
 * Declares no members, so an instance carries no identifier or other data.
 */
package com.briretia.commonbiz.network

class BillsId
