/*
 * A bare class without properties, methods or a body.
 */
package com.briretia.commonbiz.network

class MyInfo
