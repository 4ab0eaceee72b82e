/*
 * A class with no properties or methods of its own.
 */
package com.briretia.commonbiz.network

class MerchantBrandV3
