package com.briretia.commonbiz.widget

/**
 * Extra options that travel with a permission request; RequestPermissionsFragment checks them by
 * their concrete type (location, storage).
 */
interface PermissionExtra
