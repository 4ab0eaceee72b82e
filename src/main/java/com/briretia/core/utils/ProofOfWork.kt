package com.briretia.core.utils

import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The proof of work an OTP request carries: the smallest nonce n >= 0 for which SHA-256 of
 * [source] followed by n (in decimal) begins with [level] zero hex digits. Runs off the main
 * thread and stops when its caller is cancelled; -1 for a level outside 0..64 (a hash has 64 digits).
 */
suspend fun computePowNonce(source: String, level: Int): Long = withContext(Dispatchers.Default) {
    if (level !in 0..64) return@withContext -1L
    val digest = MessageDigest.getInstance("SHA-256")
    val prefix = source.toByteArray()
    var nonce = 0L
    while (true) {
        digest.update(prefix)
        if (leadingZeroHexDigits(digest.digest(nonce.toString().toByteArray())) >= level) break
        if (++nonce % 4096 == 0L) ensureActive()
    }
    nonce
}

private fun leadingZeroHexDigits(hash: ByteArray): Int {
    var zeros = 0
    for (byte in hash) {
        val value = byte.toInt() and 0xFF
        if (value == 0) zeros += 2 else return if (value < 0x10) zeros + 1 else zeros
    }
    return zeros
}
