package com.briretia.paylater.moudle.login_new

import kotlinx.coroutines.Job

/** The sign-in that is running; [reset] stops it before another one starts. */
class LoginManager {
    var running: Job? = null

    fun reset() {
        running?.cancel()
        running = null
    }
}
