package com.github.ixvero.ui.password

/**
 * Data validation state of the change password form.
 */
data class ChangePasswordFormState(
	val oldPasswordError: Int? = null,
	val newPasswordError: Int? = null,
	val newPasswordAgainError: Int? = null,
	val isDataValid: Boolean = false
)
