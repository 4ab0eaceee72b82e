package com.briretia.paylater.moudle.login.ui

/** Posted on the event bus when a sign-in has completed, so the sign-in screens close. */
class LoginEvent
