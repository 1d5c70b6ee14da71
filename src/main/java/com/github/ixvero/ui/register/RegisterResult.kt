/*
 * Registration outcome read by RegisterFragment; message defaults to null when omitted.
 */
package com.github.ixvero.ui.register

data class RegisterResult (val success: Boolean, val message: String? = null)
