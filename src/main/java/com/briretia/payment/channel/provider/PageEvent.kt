/*
 * Enumerates page open/leave events and auth page load and finish events.
 */
package com.briretia.payment.channel.provider

enum class PageEvent {
    OPEN_PAGE, LEAVE_PAGE, AuthPageLoaded, AuthPageFinished
}
