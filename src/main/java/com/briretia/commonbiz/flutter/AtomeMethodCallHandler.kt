package com.briretia.commonbiz.flutter

/**
 * Answers the app's Flutter method-channel calls for the screens that host Flutter pages; one for
 * the whole app, injected into each such screen.
 */
class AtomeMethodCallHandler
