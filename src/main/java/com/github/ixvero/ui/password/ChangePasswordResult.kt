package com.github.ixvero.ui.password

/**
 * Password change result : success flag or error message.
 */
data class ChangePasswordResult(
    val success: Boolean? = null,
    val error: String? = null
)
