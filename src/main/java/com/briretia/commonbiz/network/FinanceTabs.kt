/*
 * A bare class with no declared properties or methods.
 */
package com.briretia.commonbiz.network

class FinanceTabs
