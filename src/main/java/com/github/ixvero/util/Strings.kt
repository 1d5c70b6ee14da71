package com.github.ixvero.util

import java.security.MessageDigest

/**
 * Each of the 16 digest bytes becomes two hex digits, so the result is always 32 characters.
 */
object Strings {
    /**
     * The lower-case hex MD5 of the UTF-8 bytes: passwords are sent to the server only this way.
     */
    fun md5(text: String): String = MessageDigest.getInstance("MD5")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
