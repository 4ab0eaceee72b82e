/*
 * The screen area (in dp) a user guide points at.
 */
package com.briretia.commonbiz.network

data class GuideArea(val left: Float = 0f, val top: Float = 0f, val width: Float = 0f, val height: Float = 0f)
