package com.briretia.commonbiz.widget

/**
 * Which location access a LocationPermissionExtra asks for.
 */
enum class LocationType {
    FINE,
    COARSE,
    FINE_AND_COARSE
}
