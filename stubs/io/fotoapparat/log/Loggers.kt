/* Stand-in for Fotoapparat's loggers (see io.fotoapparat.Fotoapparat). */
@file:JvmName("LoggersKt")
package io.fotoapparat.log

import android.content.Context
import android.util.Log
import java.io.File

fun interface Logger {
    fun log(message: String)
}

fun none(): Logger = Logger { }

fun logcat(): Logger = Logger { Log.d("Fotoapparat", it) }

fun fileLogger(context: Context): Logger = Logger { File(context.filesDir, "fotoapparat.log").appendText(it + "\n") }

fun loggers(vararg loggers: Logger): Logger = Logger { message -> loggers.forEach { it.log(message) } }
