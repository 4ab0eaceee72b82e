package com.briretia.commonbiz.widget

/** What a runtime-permission request through [RequestPermissionsFragment] ended in. */
enum class PermissionStatus {
    /** Every permission is held. */
    authorized,

    /** The system dialog was answered with a denial (or the user was sent to the settings). */
    notAuthorized,

    /** The user turned down the app's own explanation, so the system was not asked. */
    notDetermined,

    /** The permission is unknown, not declared by the app, or could not be checked. */
    notSupported,
}
