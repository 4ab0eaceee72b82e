/*
 * Holds location permission options, which default to coarse access with
 * checkLocationServiceEnable set to true. It turns the chosen type into Android permission names.
 */
package com.briretia.commonbiz.widget

import android.Manifest

data class LocationPermissionExtra(
    val type: LocationType = LocationType.COARSE,
    val checkLocationServiceEnable: Boolean = true
):PermissionExtra {
    fun filterPermissionsByLocationType(): Array<String> {
        return when (type) {
            LocationType.FINE -> {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            LocationType.COARSE -> {
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            // FINE_AND_COARSE asks for both names, fine first. Since this when is an expression,
            // each new LocationType value must get its own branch here.
            LocationType.FINE_AND_COARSE -> {
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }
        }
    }
}
