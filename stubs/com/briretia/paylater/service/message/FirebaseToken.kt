/*
 * Stand-in for the app's Firebase Cloud Messaging token handling: push messaging is a Google
 * service that is not to be had here, so there is no token to refresh, report or sync.
 */
package com.briretia.paylater.service.message

class FirebaseToken {
    fun refresh() {
    }

    fun report() {
    }

    fun syncToken() {
    }
}
