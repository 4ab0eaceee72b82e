/*
 * Declares a bare class, so its instances carry no properties.
 */
package com.briretia.commonbiz.network

class Category
