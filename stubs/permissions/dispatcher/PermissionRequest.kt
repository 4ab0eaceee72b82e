/* Stand-in for PermissionsDispatcher's PermissionRequest (permissions.dispatcher, not served by the
 * registry): what a rationale hands the page, to go on to the system prompt or give up. */
package permissions.dispatcher

interface PermissionRequest {
    fun proceed()

    fun cancel()
}
