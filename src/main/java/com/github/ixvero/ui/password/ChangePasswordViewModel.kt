/*
 * Holds the validation state and the network outcome for the password change screen as LiveData,
 * exposed read-only to the fragment. passwordDataChanged checks the fields in a fixed order and
 * publishes at most one error. changePassword hashes both passwords with Strings.md5, sends them
 * to the API and publishes a ChangePasswordResult.
 */
package com.github.ixvero.ui.password

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.github.ixvero.R
import com.github.ixvero.api.ApiClient
import com.github.ixvero.api.ChangePasswordBody
import com.github.ixvero.util.Strings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException

class ChangePasswordViewModel : ViewModel() {

    private val _changePasswordForm = MutableLiveData<ChangePasswordFormState>()
    val changePasswordForm: LiveData<ChangePasswordFormState> = _changePasswordForm

    private val _changePasswordResult = MutableLiveData<ChangePasswordResult>()
    val changePasswordResult: LiveData<ChangePasswordResult> = _changePasswordResult

    fun changePassword(oldPassword: String, newPassword: String): Job {
        // Running on Dispatchers.Main allows the LiveData to be assigned directly through value.
        // The returned Job lets a caller wait on or cancel the request.
        return viewModelScope.launch(Dispatchers.Main) {
            val oldPasswordMD5 = Strings.md5(oldPassword)
            val newPasswordMD5 = Strings.md5(newPassword)
            val body = ChangePasswordBody(
                oldPassword = oldPasswordMD5,
                password = newPasswordMD5
            )
            // Only IOException is caught here. If its message is null, the result carries neither
            // a flag nor an error.
            val response = try {
                ApiClient.service.changePassword(body)
            } catch (e: IOException) {
                _changePasswordResult.value = ChangePasswordResult(error = e.message)
                return@launch
            }

            // Success needs both an HTTP success status and the body's own success flag; the body
            // is asserted non-null on a successful response.
            if (response.isSuccessful && response.body()!!.isSuccess) {
                _changePasswordResult.value = ChangePasswordResult(success = true)
            } else {
                // Prefers the server's errorMessage and falls back to the HTTP status message.
                val message = response.body()?.errorMessage ?: response.message()
                _changePasswordResult.value = ChangePasswordResult(error = message)
            }
        }
    }

    /**
     * The first failing check wins. For example, an old password of "abc12" reports only the
     * old-password error, even if the new passwords differ.
     */
    fun passwordDataChanged(oldPassword: String, newPassword: String, newPasswordAgain: String) {
        if (!isPasswordValid(oldPassword)) {
            _changePasswordForm.value =
                ChangePasswordFormState(oldPasswordError = R.string.invalid_password)
        } else if (!isPasswordValid(newPassword)) {
            _changePasswordForm.value =
                ChangePasswordFormState(newPasswordError = R.string.invalid_password)
        } else if (newPassword != newPasswordAgain) {
            _changePasswordForm.value =
                ChangePasswordFormState(newPasswordAgainError = R.string.invalid_password_repeat)
        } else {
            _changePasswordForm.value =
                ChangePasswordFormState(isDataValid = true)
        }
    }

    /**
     * Requires more than five characters: "12345" fails and "123456" passes.
     */
    private fun isPasswordValid(password: String): Boolean {
        return password.length > 5
    }
}
