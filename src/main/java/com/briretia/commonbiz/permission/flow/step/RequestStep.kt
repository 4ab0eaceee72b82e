package com.briretia.commonbiz.permission.flow.step

import java.io.Serializable

/**
 * A step of a permission request's flow; a [com.briretia.commonbiz.permission.Result] names the
 * step that ended the request (null when the system answer ended it).
 */
interface RequestStep : Serializable
