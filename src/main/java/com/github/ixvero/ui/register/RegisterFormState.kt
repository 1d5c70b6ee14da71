package com.github.ixvero.ui.register

/**
 * Data validation state of the register form.
 */
data class RegisterFormState(
    val usernameError: Int? = null,
    val passwordError: Int? = null,
    val verifyCodeSentResult: Int? = null,
    val verifyCodeError: Int? = null,
    val repeatPasswordError: Int? = null,
    val isDataValid: Boolean = false
)
