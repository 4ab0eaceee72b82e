/*
 * Serializable but declares no fields, so serializing it writes no field values of its own.
 */
package com.briretia.commonbiz.network

import java.io.Serializable

class Banner : Serializable
