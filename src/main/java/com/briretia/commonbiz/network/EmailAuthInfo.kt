/*
 * A class declared with no fields or methods.
 */
package com.briretia.commonbiz.network

class EmailAuthInfo
