/*
 * A fieldless type carried as the extra info of order confirmations and payment confirmations.
 */
package com.briretia.commonbiz.network

class ContractExtraInfo
